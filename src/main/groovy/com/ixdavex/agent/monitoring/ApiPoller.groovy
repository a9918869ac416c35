/*
 * Runs as a thread that, after a startup delay, requests the agent's monitor jobs over STOMP every
 * one or two minutes and keeps the shared monitorJob.monitorJobs list in step with the server.
 * Received job lists go through onReceivedMonitorJobs, which updates the agent's server time
 * offset before passing the checks to updateMonitorJobs. That method matches checks by checkId,
 * drops ones the server omits, appends new ones and updates existing ones in place.
 */
package com.ixdavex.agent.monitoring

import com.bertramlabs.plugins.gstomp.StompClient
import com.ixdavex.agent.Agent
import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

/**
 * ApiPoller is an api poller that receives checks
 * to execute on an agent.  It stores the new checks
 * to execute and removes checks that are deleted in the
 * context of the agent.  This class also handles
 * updating checks that have changed on the server
 */
@Slf4j
class ApiPoller extends Thread {

	String apiUrl = "https://api.agent-service.example"
	MonitorJob monitorJob
	StompClient stompClient




	ApiPoller(StompClient stompClient, MonitorJob monitorJob) {
		this.monitorJob = monitorJob
		this.stompClient = stompClient
	}

	/**
	 * A missing or null body yields an empty check list, so every current check is removed.
	 */
	def onReceivedMonitorJobs(jsonBody) {
		def checksJson = jsonBody?.checks ?: []

		if(jsonBody?.serverTime) {
			try {

				// A non-numeric serverTime is logged and skipped, and the checks are still
				// applied.
				Agent.setServerTimeOffsetFromServerTime(jsonBody.serverTime.toLong())
			} catch(ex) {
				log.info("Error Converting Server Time Offset: ${ex.message}")
			}
		}
		return updateMonitorJobs(checksJson)
	}

	@Override
	@CompileStatic
	void run() {
		sleep(5000)  //wait about 5 seconds the first time we run, there is lots of startup stuff going on
		Boolean vmMode = Agent.getVmMode()
		while(true) {
			fetchNewChecks()
			if(vmMode)
				sleep(120000) // default to 2 minutes for vms
			else
				sleep(60000) //poll every minute,
		}
	}
	void fetchNewChecks() {
		try {
			// Only sends the request and gets no jobs back; send failures are logged without
			// stopping the poll loop.
			stompClient.send("/app/requestMonitorJobs")


		} catch(Exception e) {
			log.error("Exception Error Polling for monitor jobs to Run ${e}",e)
		}
		return
	}

	def updateMonitorJobs(checksJson) {
		// remove the checks that need removed
		def checksToRemove = monitorJob.monitorJobs.findAll { check->
			def correspondingCheck = checksJson.find{ it.checkId == check.checkId }
			if(!correspondingCheck) {
				return true
			} else {
				return false
			}
		}
		// Removal runs as a separate pass so the list is not modified while findAll iterates it.
		checksToRemove.each { check ->
			monitorJob.monitorJobs.remove(check)
		}

		// add new checks and update the ones that changed
		return checksJson.each { check ->
			def correspondingCheck = monitorJob.monitorJobs.find{ it.checkId == check.checkId }
			if(!correspondingCheck) {
				monitorJob.monitorJobs << check
			} else {
				correspondingCheck.config = check.config
				if(correspondingCheck.checkType != check.checkType) {
					correspondingCheck.checkType = check.checkType
				}
				// nextRunDate is copied only when the interval changes, so an unchanged check
				// keeps its own schedule.
				if(correspondingCheck.checkInterval != check.checkInterval) {
					correspondingCheck.checkInterval = check.checkInterval
					correspondingCheck.nextRunDate = check.nextRunDate
				}
			}
		}


	}

}
