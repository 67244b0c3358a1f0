/*
 * Declares string keys for the energy app. Each value is the same text as its constant's name, so
 * a key can be read straight from the name. Related keys are grouped by prefix: titles, headers,
 * labels and buttons, statistics, settings, numpad, numbered messages, and four sets of eight unit
 * keys. Five arrays collect keys in a fixed order: the four period labels, and the eight keys of
 * each of the four unit groups.
 */
package com.zennotec.cp.app.energy.impl;

/**
 * Holds only constants and no methods. Interface fields are implicitly public, static and final,
 * so the modifiers written below change nothing. A class that implements the interface can use the
 * names without qualifying them.
 */
public interface EnergyTexts {

	public static final String TITLE = "TITLE";

	public static final String TITLE_STATISTICS = "TITLE_STATISTICS";

	/**
	 * HEADER_PERIOD stands apart from the four period labels below it and is not part of
	 * LABELS_PERIODS.
	 */
	public static final String HEADER_PERIOD = "HEADER_PERIOD";
	public static final String LABEL_PERIOD_DAY = "LABEL_PERIOD_DAY";
	public static final String LABEL_PERIOD_WEEK = "LABEL_PERIOD_WEEK";
	public static final String LABEL_PERIOD_MONTH = "LABEL_PERIOD_MONTH";
	public static final String LABEL_PERIOD_YEAR = "LABEL_PERIOD_YEAR";
	/**
	 * The order is fixed from shortest to longest period: index 0 is day, 1 week, 2 month and 3
	 * year. Any code that picks a label by position depends on this order, so a new period needs
	 * an agreed place here.
	 */
	public static final String[] LABELS_PERIODS = { LABEL_PERIOD_DAY, LABEL_PERIOD_WEEK, LABEL_PERIOD_MONTH,
			LABEL_PERIOD_YEAR };

	/**
	 * These keys are plain constants and are not gathered into any array.
	 */
	public static final String HEADER_ACTUAL = "HEADER_ACTUAL";
	public static final String HEADER_TARIFF = "HEADER_TARIFF";
	public static final String LABEL_RATE = "LABEL_RATE";
	public static final String LABEL_TIME_LEFT = "LABEL_TIME_LEFT";
	public static final String LABEL_TIME_DURATION = "LABEL_TIME_DURATION";
	public static final String LABEL_FORECAST = "LABEL_FORECAST";
	public static final String HEADER_TOTAL = "HEADER_TOTAL";
	public static final String BUTTON_STATISTICS = "BUTTON_STATISTICS";

	/**
	 * The statistics keys are kept apart from the main-screen headers by the STATS_ prefix.
	 */
	public static final String STATS_HEADER_PREV = "STATS_HEADER_PREV";
	public static final String STATS_HEADER_SET = "STATS_HEADER_SET";
	public static final String STATS_HEADER_ACTUAL = "STATS_HEADER_ACTUAL";
    /**
     * The value keeps the mixed case of its name exactly. It is a separate key from
     * SETTINGS_BUTTON_BACK.
     */
    public static final String STATS_BUTTON_Back = "STATS_BUTTON_Back";

	public static final String STATS_LABEL_TOTAL_PERIOD = "STATS_LABEL_TOTAL_PERIOD";
	public static final String STATS_LABEL_RELATIVE_PERIOD = "STATS_LABEL_RELATIVE_PERIOD";

	/**
	 * The settings keys fall into four blocks by prefix: category and buttons, parameters, tariff,
	 * and numpad.
	 */
	public static final String SETTINGS_HEADER_CATEGORY = "SETTINGS_HEADER_CATEGORY";
	public static final String SETTINGS_LIST_GENERAL = "SETTINGS_LIST_GENERAL";
	public static final String SETTINGS_BUTTON_OPEN = "SETTINGS_BUTTON_OPEN";
	public static final String SETTINGS_BUTTON_OK = "SETTINGS_BUTTON_OK";
	public static final String SETTINGS_BUTTON_BACK = "SETTINGS_BUTTON_BACK";
	public static final String SETTINGS_BUTTON_IMPORT = "SETTINGS_BUTTON_IMPORT";
	public static final String SETTINGS_BUTTON_EXPORT = "SETTINGS_BUTTON_EXPORT";

	public static final String SETTINGS_HEADER_PARAMETER = "SETTINGS_HEADER_PARAMETER";
	public static final String SETTINGS_HEADER_VALUE = "SETTINGS_HEADER_VALUE";
	public static final String SETTINGS_LIST_PERSONS = "SETTINGS_LIST_PERSONS";
	public static final String SETTINGS_LIST_KOEFICIENT = "SETTINGS_LIST_KOEFICIENT";
	public static final String SETTINGS_LIST_KVALUE = "SETTINGS_LIST_KVALUE";
	/**
	 * The SETP_ names are used as they stand; each value matches its name.
	 */
	public static final String SETTINGS_LIST_SETP_ELECTRO = "SETTINGS_LIST_SETP_ELECTRO";
	public static final String SETTINGS_LIST_SETP_CAR = "SETTINGS_LIST_SETP_CAR";
	public static final String SETTINGS_LIST_SETP_REFLUX = "SETTINGS_LIST_SETP_REFLUX";
	public static final String SETTINGS_LIST_SETP_AUTO = "SETTINGS_LIST_SETP_AUTO";

	public static final String SETTINGS_HEADER_TARIF = "SETTINGS_HEADER_TARIF";
	public static final String SETTINGS_LIST_TARIF = "SETTINGS_LIST_TARIF";
	public static final String SETTINGS_TARIF_DATE = "SETTINGS_TARIF_DATE";

	/**
	 * The numpad keys are four plain constants: title, cancel, delete and OK.
	 */
	public static final String SETTINGS_NUMPAD_TITLE = "SETTINGS_NUMPAD_TITLE";
	public static final String SETTINGS_NUMPAD_CANCEL = "SETTINGS_NUMPAD_CANCEL";
	public static final String SETTINGS_NUMPAD_DELETE = "SETTINGS_NUMPAD_DELETE";
	public static final String SETTINGS_NUMPAD_OK = "SETTINGS_NUMPAD_OK";

	/**
	 * Info and warning messages each run 1 to 5 with no gaps, and errors run 1 to 10. None of the
	 * message keys is collected in an array, so code must name each key directly.
	 */
	public static final String MESSAGE_INFO_1 = "MESSAGE_INFO_1";
	public static final String MESSAGE_INFO_2 = "MESSAGE_INFO_2";
	public static final String MESSAGE_INFO_3 = "MESSAGE_INFO_3";
	public static final String MESSAGE_INFO_4 = "MESSAGE_INFO_4";
	public static final String MESSAGE_INFO_5 = "MESSAGE_INFO_5";

	public static final String MESSAGE_WARNING_1 = "MESSAGE_WARNING_1";
	public static final String MESSAGE_WARNING_2 = "MESSAGE_WARNING_2";
	public static final String MESSAGE_WARNING_3 = "MESSAGE_WARNING_3";
	public static final String MESSAGE_WARNING_4 = "MESSAGE_WARNING_4";
	public static final String MESSAGE_WARNING_5 = "MESSAGE_WARNING_5";

	public static final String MESSAGE_ERROR_1 = "MESSAGE_ERROR_1";
	public static final String MESSAGE_ERROR_2 = "MESSAGE_ERROR_2";
	public static final String MESSAGE_ERROR_3 = "MESSAGE_ERROR_3";
	public static final String MESSAGE_ERROR_4 = "MESSAGE_ERROR_4";
	public static final String MESSAGE_ERROR_5 = "MESSAGE_ERROR_5";
	public static final String MESSAGE_ERROR_6 = "MESSAGE_ERROR_6";
	public static final String MESSAGE_ERROR_7 = "MESSAGE_ERROR_7";
	public static final String MESSAGE_ERROR_8 = "MESSAGE_ERROR_8";
	public static final String MESSAGE_ERROR_9 = "MESSAGE_ERROR_9";
	public static final String MESSAGE_ERROR_10 = "MESSAGE_ERROR_10";
	
	// ---- Units --------------------------------- //
	
	// ---- Actual usage --------------------------------- //
	public static final String ACTUAL_USAGE_UNIT_1 = "ACTUAL_USAGE_UNIT_1";
	/**
	 * Counting the first key on the line above, each unit group has eight keys numbered 1 to 8.
	 */
	public static final String ACTUAL_USAGE_UNIT_2 = "ACTUAL_USAGE_UNIT_2";
	public static final String ACTUAL_USAGE_UNIT_3 = "ACTUAL_USAGE_UNIT_3";
	public static final String ACTUAL_USAGE_UNIT_4 = "ACTUAL_USAGE_UNIT_4";
	public static final String ACTUAL_USAGE_UNIT_5 = "ACTUAL_USAGE_UNIT_5";
	public static final String ACTUAL_USAGE_UNIT_6 = "ACTUAL_USAGE_UNIT_6";
	public static final String ACTUAL_USAGE_UNIT_7 = "ACTUAL_USAGE_UNIT_7";
	public static final String ACTUAL_USAGE_UNIT_8 = "ACTUAL_USAGE_UNIT_8";
	
	/**
	 * The array lists the eight actual-usage keys in numeric order, so index 0 holds UNIT_1 and
	 * index 7 holds UNIT_8. The count of eight equals the 1..8 range that loadMeters allows for
	 * METER_TYPE.
	 */
	public static final String[] ACTUAL_USAGE_UNITS = { ACTUAL_USAGE_UNIT_1, ACTUAL_USAGE_UNIT_2, ACTUAL_USAGE_UNIT_3,
		ACTUAL_USAGE_UNIT_4, ACTUAL_USAGE_UNIT_5, ACTUAL_USAGE_UNIT_6, ACTUAL_USAGE_UNIT_7, ACTUAL_USAGE_UNIT_8 };
	
	// ---- Total usage --------------------------------- //
	public static final String TOTAL_USAGE_UNIT_1 = "TOTAL_USAGE_UNIT_1";
	public static final String TOTAL_USAGE_UNIT_2 = "TOTAL_USAGE_UNIT_2";
	public static final String TOTAL_USAGE_UNIT_3 = "TOTAL_USAGE_UNIT_3";
	public static final String TOTAL_USAGE_UNIT_4 = "TOTAL_USAGE_UNIT_4";
	public static final String TOTAL_USAGE_UNIT_5 = "TOTAL_USAGE_UNIT_5";
	public static final String TOTAL_USAGE_UNIT_6 = "TOTAL_USAGE_UNIT_6";
	public static final String TOTAL_USAGE_UNIT_7 = "TOTAL_USAGE_UNIT_7";
	public static final String TOTAL_USAGE_UNIT_8 = "TOTAL_USAGE_UNIT_8";
	
	/**
	 * The total-usage array uses the same eight-entry layout and the same order as
	 * ACTUAL_USAGE_UNITS.
	 */
	public static final String[] TOTAL_USAGE_UNITS = { TOTAL_USAGE_UNIT_1, TOTAL_USAGE_UNIT_2, TOTAL_USAGE_UNIT_3,
		TOTAL_USAGE_UNIT_4, TOTAL_USAGE_UNIT_5, TOTAL_USAGE_UNIT_6, TOTAL_USAGE_UNIT_7, TOTAL_USAGE_UNIT_8 };
	
	// ---- Rate --------------------------------- //
	public static final String RATE_UNIT_1 = "RATE_UNIT_1";
	public static final String RATE_UNIT_2 = "RATE_UNIT_2";
	public static final String RATE_UNIT_3 = "RATE_UNIT_3";
	public static final String RATE_UNIT_4 = "RATE_UNIT_4";
	public static final String RATE_UNIT_5 = "RATE_UNIT_5";
	public static final String RATE_UNIT_6 = "RATE_UNIT_6";
	public static final String RATE_UNIT_7 = "RATE_UNIT_7";
	public static final String RATE_UNIT_8 = "RATE_UNIT_8";
	
	/**
	 * The rate array also has eight entries in numeric order, index 0 to 7 for UNIT_1 to UNIT_8.
	 */
	public static final String[] RATE_UNITS = { RATE_UNIT_1, RATE_UNIT_2, RATE_UNIT_3,
		RATE_UNIT_4, RATE_UNIT_5, RATE_UNIT_6, RATE_UNIT_7, RATE_UNIT_8 };
	
	// ---- Actual costs --------------------------------- //
	public static final String ACTUAL_COSTS_UNIT_1 = "ACTUAL_COSTS_UNIT_1";
	public static final String ACTUAL_COSTS_UNIT_2 = "ACTUAL_COSTS_UNIT_2";
	public static final String ACTUAL_COSTS_UNIT_3 = "ACTUAL_COSTS_UNIT_3";
	public static final String ACTUAL_COSTS_UNIT_4 = "ACTUAL_COSTS_UNIT_4";
	public static final String ACTUAL_COSTS_UNIT_5 = "ACTUAL_COSTS_UNIT_5";
	public static final String ACTUAL_COSTS_UNIT_6 = "ACTUAL_COSTS_UNIT_6";
	public static final String ACTUAL_COSTS_UNIT_7 = "ACTUAL_COSTS_UNIT_7";
	public static final String ACTUAL_COSTS_UNIT_8 = "ACTUAL_COSTS_UNIT_8";
	
	/**
	 * The actual-costs array follows the same layout. Total costs below has a single key with no
	 * numbered unit set or array, unlike the four groups above.
	 */
	public static final String[] ACTUAL_COSTS_UNITS = { ACTUAL_COSTS_UNIT_1, ACTUAL_COSTS_UNIT_2, ACTUAL_COSTS_UNIT_3,
		ACTUAL_COSTS_UNIT_4, ACTUAL_COSTS_UNIT_5, ACTUAL_COSTS_UNIT_6, ACTUAL_COSTS_UNIT_7, ACTUAL_COSTS_UNIT_8 };
	
	// ---- Total Costs --------------------------------- //
	public static final String TOTAL_COSTS = "TOTAL_COSTS";
	
}
