/*
 * Builds and joins the monitoring side of the agent: the queue service runs checks on a thread
 * pool, check results go to the monitoring ResultPublisher, failed checks come back through the
 * RetryService, MonitorJob queues the due checks and ApiPoller keeps the check list in step with
 * the server. Every thread but the ApiPoller starts here; Agent starts the poller once the server
 * knows this agent.
 */
package com.ixdavex.agent.monitoring

import com.bertramlabs.plugins.gstomp.StompClient
import com.ixdavex.agent.Agent
import com.prirorio.checks.RetryService
import groovy.util.logging.Slf4j

import java.util.concurrent.Executors

@Slf4j
class Monitor {

	QueueService queueService
	ResultPublisher resultPublisher
	RetryService retryService
	MonitorJob monitorJob
	ApiPoller apiPoller

	void initialize(StompClient stompClient) {
		log.info 'Initializing Monitoring...'
		CheckRunner.statsEnabled = Agent.getConfig().get('statsEnabled') as Boolean
		queueService = new QueueService(Executors.newCachedThreadPool())
		resultPublisher = new ResultPublisher(stompClient)
		retryService = new RetryService(new AgentCheckPublisher(queueService))
		queueService.resultPublisher = resultPublisher
		queueService.retryService = retryService
		monitorJob = new MonitorJob(queueService)
		apiPoller = new ApiPoller(stompClient, monitorJob)

		resultPublisher.start()
		retryService.start()
		queueService.start()
		monitorJob.start()
	}
}
