// Stands in for the Baidu map SDK's route: its steps and its length in metres.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {
	final List<MKStep> steps = new ArrayList<MKStep>();
	int distance;

	public int getNumSteps() {
		return steps.size();
	}

	public MKStep getStep(int index) {
		return steps.get(index);
	}

	public int getDistance() {
		return distance;
	}
}
