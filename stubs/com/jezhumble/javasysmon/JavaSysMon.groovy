/*
 * Stand-in for javasysmon's JavaSysMon (stubs/): reads this Linux machine's /proc/meminfo and
 * /proc/stat to give physical and swap memory, cumulative CPU times and the CPU count. Only the
 * members this agent calls.
 */
package com.jezhumble.javasysmon

class JavaSysMon {
	// /proc/stat counts in USER_HZ ticks, 100 a second on Linux
	static final long MILLIS_PER_TICK = 10L

	MemoryStats physical() {
		Map mem = readMeminfo()
		return new MemoryStats(mem.MemFree ?: 0L, mem.MemTotal ?: 0L)
	}

	MemoryStats swap() {
		Map mem = readMeminfo()
		return new MemoryStats(mem.SwapFree ?: 0L, mem.SwapTotal ?: 0L)
	}

	CpuTimes cpuTimes() {
		// cpu user nice system idle iowait irq softirq steal ...
		List<Long> ticks = procStatLines()[0].tokenize(' ')[1..-1]*.toLong()
		long user = ticks[0] + ticks[1]
		long system = ticks[2] + (ticks.size() > 6 ? ticks[5] + ticks[6] : 0L) + (ticks.size() > 7 ? ticks[7] : 0L)
		long idle = ticks[3] + (ticks.size() > 4 ? ticks[4] : 0L)
		return new CpuTimes(user * MILLIS_PER_TICK, system * MILLIS_PER_TICK, idle * MILLIS_PER_TICK)
	}

	int numCpus() {
		return procStatLines().count { it ==~ /^cpu\d+\s.*/ } as int
	}

	private static List<String> procStatLines() {
		return new File('/proc/stat').readLines()
	}

	// values in bytes, keyed by the /proc/meminfo field name
	private static Map<String, Long> readMeminfo() {
		Map<String, Long> rtn = [:]
		new File('/proc/meminfo').eachLine { line ->
			List parts = line.tokenize(': ')
			if(parts.size() >= 2 && parts[1].isLong()) {
				rtn[parts[0] as String] = (parts[1] as Long) * (parts.size() > 2 && parts[2] == 'kB' ? 1024L : 1L)
			}
		}
		return rtn
	}
}
