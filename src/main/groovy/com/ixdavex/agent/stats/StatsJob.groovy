/*
 * Runs a scheduling loop that wakes each second, picks the stat collectors that are due and hands
 * them to a fixed-size thread pool. Each collector's lastRunDate is stamped before it is queued.
 */
package com.ixdavex.agent.stats

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StatsJob extends Thread {

	public static LinkedHashMap<String, Class> jobClasses = [
		"server" : ServerStats,
		"vm": VmStats,
		"metric": MetricStats
	]

	static String RUNTIME_DOCKER	= "docker"
	static String RUNTIME_CONTAINERD= "containerd"

	public ArrayList<StatCollector> statCollectors = new ArrayList<>()

	public ExecutorService threadExecutor

	StatsJob(Integer threadCount) {
		// Pool size caps how many collectors run at once; later submissions wait in the queue.
		this.threadExecutor = Executors.newFixedThreadPool(threadCount)
	}

	void run() {
		while(true) {
			Date now = new Date()
			Long nowMs = now.getTime()

			// pick collectors that never ran or whose run frequency has elapsed, marking them as run now
			List statsToRun = statCollectors.findAll{ statCollector ->
				if(!statCollector.lastRunDate) {
					statCollector.lastRunDate = now
					return true
				}
				// Strict comparison: with runFrequency 60000 ms, a collector last run 60000 ms ago
				// waits one more tick.
				if(nowMs - statCollector.lastRunDate.getTime() > statCollector.runFrequency) {
					statCollector.lastRunDate = now
					return true
				}
				return false
			}

			statsToRun?.each{ statToRun ->
				threadExecutor.submit((Runnable)statToRun)
			}

			// The one-second sleep limits how precisely collectors run on time.
			sleep(1000)
		}

	}
}
