/*
 * Stand-in for javasysmon's CpuTimes (stubs/): the machine's cumulative user, system and idle CPU
 * time in milliseconds, as read by JavaSysMon from /proc/stat. Only the members this agent calls.
 */
package com.jezhumble.javasysmon

class CpuTimes {
	private final long userMillis
	private final long systemMillis
	private final long idleMillis

	CpuTimes(long userMillis, long systemMillis, long idleMillis) {
		this.userMillis = userMillis
		this.systemMillis = systemMillis
		this.idleMillis = idleMillis
	}

	long getUserMillis() {
		return userMillis
	}

	long getSystemMillis() {
		return systemMillis
	}

	long getIdleMillis() {
		return idleMillis
	}

	long getTotalMillis() {
		return userMillis + systemMillis + idleMillis
	}

	/**
	 * Busy share (0..1) of the time elapsed since the earlier sample; 0 when no time elapsed.
	 */
	float getCpuUsage(CpuTimes previous) {
		long total = getTotalMillis() - previous.getTotalMillis()
		if(total <= 0) {
			return 0f
		}
		long idle = idleMillis - previous.getIdleMillis()
		return (float)(1d - ((double)idle / (double)total))
	}
}
