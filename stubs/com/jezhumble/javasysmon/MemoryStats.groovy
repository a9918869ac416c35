/*
 * Stand-in for javasysmon's MemoryStats (stubs/): a total/free byte pair read by JavaSysMon from
 * /proc/meminfo. Only the members this agent calls.
 */
package com.jezhumble.javasysmon

class MemoryStats {
	private final long totalBytes
	private final long freeBytes

	MemoryStats(long freeBytes, long totalBytes) {
		this.freeBytes = freeBytes
		this.totalBytes = totalBytes
	}

	long getTotalBytes() {
		return totalBytes
	}

	long getFreeBytes() {
		return freeBytes
	}
}
