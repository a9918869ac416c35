/*
 * Loops forever, checking the job maps once a second and passing the due ones to the queue
 * service.
 */
package com.ixdavex.agent.monitoring

import java.util.concurrent.CopyOnWriteArrayList

class MonitorJob extends Thread {

	public List monitorJobs = new CopyOnWriteArrayList()
	QueueService queueService

	MonitorJob(QueueService queueService) {
		this.queueService = queueService
	}

	@Override
	void run() {
		while(true) {
			def now = new Date()
			def nowMs = now.time
			def checksToRun = monitorJobs.findAll{ monitorJob ->

				if(monitorJob.nextRunDate) {

					if(monitorJob.nextRunDate <= nowMs) {
						// The next run is counted from this pass, not the old due time, so a late
						// pass moves the schedule.
						monitorJob.nextRunDate = new Date(now.time + monitorJob.checkInterval).time
						return true
					} else {
						return false
					}

				} else {
					// A job with no nextRunDate is due at once.
					monitorJob.nextRunDate = new Date(now.time + monitorJob.checkInterval).time
					return true
				}

			}

			if(checksToRun) {
				this.queueService.appendQueueItems(checksToRun)
			}

			Thread.sleep(1000)
		}
	}

}
