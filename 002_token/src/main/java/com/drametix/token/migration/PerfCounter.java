/*
 * A stopwatch that adds up milliseconds over repeated start and stop intervals and also keeps a
 * separate running count. start and stop must alternate, and elapsed readings are valid only
 * between a start and the next stop.
 */
package com.drametix.token.migration;

import java.sql.Timestamp;
import java.util.Calendar;

//////////////////////////////////////////////////////////////////////////////
class PerfCounter {
	private Timestamp startTime = null;
	private Timestamp stopTime = null;
	private Long totalMillis = null;
	private String name = null;
	private Long count = null;

	////////////////////////////////////////////////////////////////////////////////
	// constructor
	////////////////////////////////////////////////////////////////////////////////
	public PerfCounter(String counterName) {
		totalMillis = 0L;
		count = 0L;
		name = counterName;
	}

	////////////////////////////////////////////////////////////////////////////////
	// public methods.
	////////////////////////////////////////////////////////////////////////////////
	public void start() throws Exception {
		// Starting twice without a stop throws, so intervals never overlap.
		if (startTime != null) {
			throw new Exception("Performance counter " + name + " already started.");
		}
		startTime = currentTimestamp();
	}

	public void stop() throws Exception {
		if (startTime == null) {
			throw new Exception("Performance counter " + name + "was not started.");
		}
		stopTime = currentTimestamp();
		totalMillis += (stopTime.getTime() - startTime.getTime());
		// Clearing startTime lets the counter be started again, with each interval adding to
		// totalMillis.
		startTime = null;
		stopTime = null;
	}

	public long currentElapsedMillis() {
		// Needs a running interval: after stop, startTime is null and this throws a
		// NullPointerException.
		return currentTimestamp().getTime() - startTime.getTime();
	}

	public long elapsedSeconds() {
		return currentElapsedMillis() / 1000;
	}

	public long getTotalMillis() {
		return totalMillis;
	}

	public long getCount() {
		return count;
	}

	public void addCount(long value) {
		count += value;
	}

	////////////////////////////////////////////////////////////////////////////////
	// private methods.
	////////////////////////////////////////////////////////////////////////////////
	private static Timestamp currentTimestamp() {
		Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
		return now;
	}
}
