/*
 * Contract for listing logic schemes and, for one scheme, reading its input gates, output gates
 * and statistics, or clearing those statistics.
 */
package com.zennotec.cp.app.logic;

import com.zennotec.cp.app.logic.data.Gate;
import com.zennotec.cp.app.logic.data.Scheme;
import com.zennotec.cp.app.logic.data.StatisticPair;

public interface LogicProvider {

	Scheme[] getLogicSchemes();
	
	Gate[] getInputGates(Scheme scheme);
	
	Gate[] getOutputGates(Scheme scheme);
	
	StatisticPair[] getStatistics(Scheme scheme);
	
	void resetStatistics(Scheme scheme);
}
