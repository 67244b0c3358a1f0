/*
 * Orders TariffHistoryEntry objects by timestamp from earliest to latest, returning 0 for equal
 * times; other object types throw ClassCastException.
 */
package com.zennotec.cp.app.energy.core.controller;

import java.util.Comparator;

public class TariffHistoryEntryComparator implements Comparator {
	public TariffHistoryEntryComparator() {
	}
	
	public int compare(Object o1, Object o2) {
		if (((TariffHistoryEntry)o1).getTimeStamp().before(((TariffHistoryEntry)o2).getTimeStamp())) {
			return -1;
		} else {
			if (((TariffHistoryEntry)o1).getTimeStamp().after(((TariffHistoryEntry)o2).getTimeStamp())) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
