package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.Date;
import com.zennotec.cp.sys.automation.InTypeConverter;
import com.zennotec.cp.sys.automation.OutTypeConverter;
import com.zennotec.cp.sys.automation.Time;

import java.util.StringTokenizer;

/**
 * Base of the protocol type converters: converts between the Java types of the automation logic
 * (Boolean, Number, String, Time, Date). A null value gives the default of the type (false, 0,
 * "", 00:00:00, 01/01/2000). Every toXxx method returns null for a value of a type it does not
 * know, so that a protocol subclass can convert its own types. Numbers and times convert as
 * seconds of the day, numbers and dates as milliseconds.
 */
public abstract class TypeConverterImpl implements InTypeConverter, OutTypeConverter {

	public void release() {
	}

	public Boolean toBoolean(Object o) {
		if (o == null) {
			return Boolean.FALSE;
		} else if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof Number) {
			// Any non-zero number is true, including 0.5.
			return ((Number) o).doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			// "true", "on" and non-zero number texts are true; any other text, e.g. "yes", is
			// false.
			if ("true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)) {
				return Boolean.TRUE;
			}
			Number n = parseNumber(s);
			return n != null && n.doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
		} else if (o instanceof TimeImpl) {
			// Midnight is false; every Date is true.
			return ((TimeImpl) o).getSecondsOfDay() != 0 ? Boolean.TRUE : Boolean.FALSE;
		} else if (o instanceof Date) {
			return Boolean.TRUE;
		}
		return null;
	}

	public Number toNumber(Object o) {
		if (o == null) {
			return new Long(0);
		} else if (o instanceof Number) {
			return (Number) o;
		} else if (o instanceof Boolean) {
			return new Long(((Boolean) o).booleanValue() ? 1 : 0);
		} else if (o instanceof String) {
			Number n = parseNumber(((String) o).trim());
			// Unparsable text becomes 0, so for a String the result is never null.
			return n != null ? n : new Long(0);
		} else if (o instanceof Time) {
			Time t = (Time) o;
			// For example, 01:30:00 gives 5400.
			return new Long(t.getHour() * 3600 + t.getMinute() * 60 + t.getSecond());
		} else if (o instanceof Date) {
			// The date as milliseconds, taken at the start of that day.
			return new Long(((Date) o).getMillis());
		}
		return null;
	}

	public String toString(Object o) {
		if (o == null) {
			return "";
		} else if (o instanceof String) {
			return (String) o;
		} else if (o instanceof Number || o instanceof Boolean || o instanceof Time || o instanceof Date) {
			return o.toString();
		}
		return null;
	}

	public Time toTime(Object o) {
		if (o == null) {
			return TimeImpl.getDefault();
		} else if (o instanceof Time) {
			return (Time) o;
		} else if (o instanceof Number) {
			long sec = ((Number) o).longValue();
			// For example, 3725 gives 01:02:05 today; 90000 gives hour 25, which is 01:00:00
			// tomorrow.
			return new TimeImpl((int) (sec / 3600), (int) (sec / 60 % 60), (int) (sec % 60));
		} else if (o instanceof Boolean) {
			return TimeImpl.getDefault();
		} else if (o instanceof String) {
			// "HH:mm" or "HH:mm:ss"
			int[] f = parseFields((String) o, ":");
			if (f == null || f.length < 2) {
				return TimeImpl.getDefault();
			}
			// A missing seconds field is 0; a non-numeric field gives the default.
			return new TimeImpl(f[0], f[1], f.length > 2 ? f[2] : 0);
		} else if (o instanceof Date) {
			return new TimeImpl(((Date) o).getMillis());
		}
		return null;
	}

	public Date toDate(Object o) {
		if (o == null) {
			return DateImpl.getDefault();
		} else if (o instanceof Date) {
			return (Date) o;
		} else if (o instanceof Number) {
			return new DateImpl(((Number) o).longValue());
		} else if (o instanceof Boolean) {
			return DateImpl.getDefault();
		} else if (o instanceof String) {
			// "dd/MM/yyyy" or "dd.MM.yyyy"
			String s = (String) o;
			// "/" is used as the separator when present, otherwise ".".
			int[] f = parseFields(s, s.indexOf('/') != -1 ? "/" : ".");
			if (f == null || f.length != 3) {
				return DateImpl.getDefault();
			}
			// The fields are not checked; 31/02/2000 is kept as given until normalize().
			return new DateImpl(f[0], f[1], f[2]);
		} else if (o instanceof TimeImpl) {
			return new DateImpl(((TimeImpl) o).getMillis());
		}
		return null;
	}

	/**
	 * A Long for a whole number, a Double otherwise, or null when the text is no number.
	 */
	protected static Number parseNumber(String s) {
		try {
			// "12" gives a Long; "1.5" or "1e3" gives a Double.
			return new Long(s);
		} catch (NumberFormatException e) {
			try {
				return new Double(s);
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	private static int[] parseFields(String s, String separator) {
		StringTokenizer st = new StringTokenizer(s.trim(), separator);
		// Empty text gives an empty array, which the callers treat as the default.
		int[] result = new int[st.countTokens()];
		try {
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.parseInt(st.nextToken().trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}
}
