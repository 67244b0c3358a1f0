/*
 * Adapts the logic command provider reached through the Activator to the LogicProvider view.
 * Schemes are fetched on each getLogicSchemes call, sorted by name and wrapped as Scheme objects.
 * Gate calls then look up names and values in the LogicConfig, using the scheme name as id, and
 * pass each value through getValue. Statistic labels come from the Activator's resource provider.
 */
package com.zennotec.cp.app.logic.impl;

import com.zennotec.cp.app.logic.LogicProvider;
import com.zennotec.cp.app.logic.data.Gate;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.app.logic.data.StatisticPair;
import com.zennotec.cp.sys.automation.logic.LogicCommandInfo;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatistics;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class LogicSettingsProvider implements LogicProvider {

	/**
	 * Resource keys for label text; NAME and the count and time keys below label the rows built in
	 * getStatistics.
	 */
	public static final String NAME = "NAME";

	public static final String STATUS = "STATUS";

	public static final String OVERFLOWS = "OVERFLOWS";

	public static final String ACTIVE = "ACTIVE";

	public static final String NUM_OPERATORS = "NUM_OPERATORS";

	public static final String RUN_SINCE = "RUN_SINCE";

	public static final String NUM_EXECUTIONS = "NUM_EXECUTIONS";

	public static final String LAST_EXECUTION = "LAST_EXECUTION";

	public static final String NUM_OVERFLOWS = "NUM_OVERFLOWS";

	public static final String LAST_OVERFLOW = "LAST_OVERFLOW";

	public static final String NUM_QUEUE_OVERFLOWS = "NUM_QUEUE_OVERFLOWS";

	/**
	 * Resource type passed to every lookup; being static, it is also the one lock that all
	 * instances share in getResource.
	 */
	private static String[] resourceType = {"CP-LOGIC"};

	private final Activator activator;

	private final LogicConfig config;

	public LogicSettingsProvider(Activator activator,
									   LogicConfig config) {
		this.activator = activator;
		this.config = config;
	}

	/**
	 * Copies the enumeration into a list and bubble-sorts it ascending by status name through a
	 * parallel names array. For names b, a, c the first pass swaps b and a, then leaves b and c,
	 * giving a, b, c.
	 */
	private static List sortSchemes(Enumeration schemesEnum) {
		List schemesList = new LinkedList();
		while (schemesEnum.hasMoreElements()) {
			LogicScheme scheme = (LogicScheme)schemesEnum.nextElement();
			schemesList.add(scheme);
		}
		int count = schemesList.size();
		String[] names = new String[count];
		for (int i = 0; i < count; i ++) {
			names[i] = ((LogicScheme)schemesList.get(i)).getStatus().getName();
		}
		// Each pass carries the greatest remaining name to the end, so pass i can stop i entries
		// earlier.
		int n = names.length;
		for (int i = 0; i < n - 1; i ++) {
			for (int j = 0; j < n - 1 - i; j ++) {
				// compareTo < 1 means <= 0, so equal neighbours are swapped too and the order
				// among equal names is not kept.
				if (names[j + 1].compareTo(names[j]) < 1) {
					swapSchemes(j, j + 1, names, schemesList);
				}
			}
		}
		return schemesList;
	}

	/**
	 * Swaps the name and the scheme at the same two positions so that names[i] keeps describing
	 * list entry i.
	 */
	private static void swapSchemes(int j, int k, String[] names, List schemes) {
		String tmp = names[j];
		names[j] = names[k];
		names[k] = tmp;
		Object firstScheme = schemes.get(j);
		Object secondScheme = schemes.get(k);	
		schemes.set(j, secondScheme);
		schemes.set(k, firstScheme);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.logic.LogicProvider#getLogicSchemes()
	 */
	public Scheme[] getLogicSchemes() {
		// The enumeration is fetched anew on each call and nothing is cached; an empty enumeration
		// yields a zero-length array.
		LogicCommandProvider provider = activator.getLogicCommandProvider();
		Enumeration schemesEnum = provider.getLogicSchemeEnumeration();
		List schemes = sortSchemes(schemesEnum);
		List result = new LinkedList();
		for (int i = 0; i < schemes.size(); i++) {
			Scheme scheme = new Scheme((LogicScheme)schemes.get(i));
			result.add(scheme);
		}
		Scheme[] schemesArray = new Scheme[result.size()];
		schemesArray = (Scheme[])result.toArray(schemesArray);
		return schemesArray;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.logic.LogicProvider#getInputGates(com.zennotec.cp.app.logic.data.Scheme)
	 */
	public Gate[] getInputGates(Scheme scheme) {
		// The scheme name is the id under which the config is asked for each input id's name and
		// values.
		String appId = scheme.getName();
		Enumeration e = scheme.getInputGates();
	    List result = new LinkedList();
	    while (e.hasMoreElements()) {
	        String inId = (String)e.nextElement();
			result.add(
				new Gate(
					getValue(this.config.getConditionName(appId, inId)),
					getValue(this.config.getExternalConditionValue(appId, inId)),
					getValue(this.config.getInternalConditionValue(appId, inId))));
	    }
		Gate[] inputGates = new Gate[result.size()];
		inputGates = (Gate[])result.toArray(inputGates);
		return inputGates;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.logic.LogicProvider#getOutputGates(com.zennotec.cp.app.logic.data.Scheme)
	 */
	public Gate[] getOutputGates(Scheme scheme) {
		String appId = scheme.getName();
		Enumeration e = scheme.getOutputGates();
	    List result = new LinkedList();
	    while (e.hasMoreElements()) {
	        LogicCommandInfo cmdInfo = (LogicCommandInfo)e.nextElement();
	        // A command may list several datapoints separated by commas, and each becomes its own
	        // gate. Only the whole string is trimmed, so "$a, b" gives the ids "a" and " b".
	        String cmd = cmdInfo.getCommand().trim();
			StringTokenizer datapointsList = new StringTokenizer(cmd, ",");
			while (datapointsList.hasMoreTokens()) {
				String dpId = datapointsList.nextToken();
				// A leading "$" is dropped before the id is used in config lookups.
				if (dpId.startsWith("$")) {
					dpId = dpId.substring(1);
				}
				// The internal value comes from the whole command, so all gates split from one
				// command share it.
				result.add(
					new Gate(
						getValue(this.config.getCommandName(appId, dpId)),
						getValue(this.config.getInternalCommandValue(cmdInfo)),
						getValue(this.config.getExternalCommandValue(appId, dpId))));
			}
	    }
		Gate[] outputGates = new Gate[result.size()];
		outputGates = (Gate[])result.toArray(outputGates);
		return outputGates;
	}
	
	/**
	 * Formats a config value for display: null becomes "-/-", dates and times are rebuilt by
	 * DateUtils field by field, and anything else uses String.valueOf.
	 */
	private static String getValue(Object value) {
		if (value == null) {
			return "-/-";
		}
		if (value instanceof DPDate) {
			DPDate date = (DPDate)value;
			return DateUtils.getDateValue(date.getDay(), date.getMonth(), date.getYear());
		}
		if (value instanceof DPTime) {
			DPTime time = (DPTime)value;
			return DateUtils.getTimeValue(time.getHours(), time.getMinutes(), time.getSeconds());
		}
		return String.valueOf(value);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.logic.LogicProvider#getStatistics(com.zennotec.cp.app.logic.data.Scheme)
	 */
	public StatisticPair[] getStatistics(Scheme scheme) {
		// Builds eight label/value rows in fixed order; a missing start, last execution or last
		// overflow time shows as "-/-". Labels are null when there is no resource provider.
		LogicSchemeStatistics statistics = scheme.getStatistics();
		List result = new LinkedList();
		result.add(new StatisticPair(getResource(NAME, null), statistics.getName()));
		result.add(new StatisticPair(getResource(NUM_OPERATORS, null), String.valueOf(statistics.getFunctionNumber())));
		result.add(new StatisticPair(getResource(RUN_SINCE, null), (statistics.getStartTime() != null ? String.valueOf(statistics.getStartTime()) : "-/-")));
		result.add(new StatisticPair(getResource(NUM_EXECUTIONS, null), String.valueOf(statistics.getExecutionNumber())));
		result.add(new StatisticPair(getResource(LAST_EXECUTION, null), (statistics.getLastExecutionTime() != null ? String.valueOf(statistics.getLastExecutionTime()) : "-/-")));
		result.add(new StatisticPair(getResource(NUM_OVERFLOWS, null), String.valueOf(statistics.getOverflowNumber())));
		result.add(new StatisticPair(getResource(LAST_OVERFLOW, null), (statistics.getLastOverflowTime() != null ? String.valueOf(statistics.getLastOverflowTime()) : "-/-")));
		result.add(new StatisticPair(getResource(NUM_QUEUE_OVERFLOWS, null), String.valueOf(statistics.getQueueOverflowNumber())));
		StatisticPair[] statisticPairs = new StatisticPair[result.size()];
		statisticPairs = (StatisticPair[])result.toArray(statisticPairs);
		return statisticPairs;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.logic.LogicProvider#resetStatistics(com.zennotec.cp.app.logic.data.Scheme)
	 */
	public void resetStatistics(Scheme scheme) {
		// Delegates to the statistics object of the wrapped LogicScheme; nothing is cached here.
		LogicSchemeStatistics statistics = scheme.getStatistics();
		statistics.ResetStatistics();
	}
	
	/**
	 * Returns the string for key under resourceType, or null when the activator has no resource
	 * provider. The lock covers both fetching the provider and the lookup.
	 */
	private String getResource(String key, Object[] params) {
		synchronized (resourceType) {
			ResourceProvider resourceProvider = activator.getResourceProvider();
			if (resourceProvider != null) {
				return resourceProvider.getString(resourceType, key, params);
			}
		}
		return null;
	}
}
