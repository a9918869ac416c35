/*
 * A background thread asks the server over STOMP for stat job definitions. onReceivedStatCommands
 * takes a reply body and updates the agent's server time offset. It then reconciles the StatsJob's
 * shared collector list with the received definitions. A collector matches a definition when its
 * class fits and its objectId and typeCode are equal. Collectors with no match are removed,
 * missing ones are created, and matched ones are updated in place.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.Agent
import com.ixdavex.agent.ResultPublisher
import com.bertramlabs.plugins.gstomp.StompClient
import groovy.util.logging.Slf4j

@Slf4j
class ApiPoller extends Thread {
	String apiUrl = 'https://api.example'
	StatsJob statsJob
	StompClient stompClient
	ResultPublisher resultPublisher

	ApiPoller(StompClient stompClient, StatsJob statsJob, ResultPublisher resultPublisher) {
		this.statsJob = statsJob
		this.resultPublisher = resultPublisher
		this.stompClient = stompClient
	}

	/**
	 * A missing or empty 'stats' entry becomes an empty list, so updateStatCollectors then removes
	 * every collector.
	 */
	def onReceivedStatCommands(Map jsonBody) {
		def statsJson = jsonBody?.get('stats') ?: []
		if(jsonBody?.get('serverTime')) {
			try {
				Agent.setServerTimeOffsetFromServerTime(jsonBody.get('serverTime') as Long)
			} catch (Exception e) {
				log.info("Error Converting Server Time Offset: ${e.message}")
			}
		}
		return updateStatCollectors(statsJson as Collection)
	}

	@Override
	void run() {
		Thread.sleep(5000l)
		// vmMode is read once, so a later change does not alter the poll interval.
		Boolean vmMode = Agent.getVmMode()
		while(true) {
			fetchNewChecks()
			if(vmMode){
				Thread.sleep(240000l) // 4 minutes
			} else {
				Thread.sleep(30000l) // 30 seconds
			}
			
		}
	}

	void fetchNewChecks() {
		try {
			stompClient.send("/app/requestStatJobs")
		} catch(Exception e) {
			log.error("Exception Error Polling for stat collectors to Run ${e}", e)
		}

	}

	def updateStatCollectors(Collection<Map> statsJson) {
		def containerRuntime = Agent.getContainerRuntime()
		// collectors that no longer have a matching stat definition
		def statsToRemove = this.statsJob.statCollectors.findAll { statCollector ->
			Map correspondingStat = statsJson.find { stat ->
				Class statClass = StatsJob.jobClasses[stat.get('typeCode')]
				// An unknown typeCode falls back to CriStats when the runtime is containerd, and
				// to DockerStats otherwise.
				if(!statClass){
					statClass = StatsJob.RUNTIME_CONTAINERD.equals(containerRuntime) ? CriStats : DockerStats
				}
				(statClass?.isAssignableFrom(statCollector.getClass()) && statCollector.objectId == stat.get('objectId') && statCollector.typeCode == stat.get('typeCode'))
			}
			if (!correspondingStat) {
				return true
			}
			return false
		}
		// Removal runs on the separate list built by findAll, so statCollectors is not changed
		// while it is being iterated.
		statsToRemove.each { stat ->
			log.info("Removing Job ${stat.getClass().getName()}#${stat.objectId}")
			return this.statsJob.statCollectors.remove(stat)
		}

		// each returns statsJson itself, so the closure's return values are dropped and the method
		// returns the received collection.
		statsJson.each { stat ->
			Class statClass = StatsJob.jobClasses[stat.get('typeCode')]
			if(!statClass){
				statClass = StatsJob.RUNTIME_CONTAINERD.equals(containerRuntime) ? CriStats : DockerStats
			}
			log.debug("Received Stats Definition For ${stat.get('typeCode')} ${statClass}")
			// isAssignableFrom lets instances of subclasses of statClass match as well.
			StatCollector correspondingCollector = this.statsJob.statCollectors.find {  ns ->
				( statClass?.isAssignableFrom(ns.getClass()) && ns.objectId == stat.get('objectId') && ns.typeCode == stat.get('typeCode'))
			}
			if (!correspondingCollector) {
				log.debug("creating stats class")
				StatCollector newCollector = statClass.newInstance(resultPublisher, stat.get('typeCode')) as StatCollector
				
				newCollector.objectId = stat.get('objectId')
				if(stat.get('containerName')){
					newCollector.containerName = stat.get('containerName')
				}
				if(stat.get('containerId')){
					newCollector.containerId = stat.get('containerId')
				}
				newCollector.config = stat.get('config') as Map
				// A missing frequency leaves runFrequency null.
				newCollector.runFrequency = stat.get('frequency') as Long
				return this.statsJob.statCollectors << newCollector
			} else {
				correspondingCollector.config = stat.get('config') as Map
				if(stat.get('containerName')){
					correspondingCollector.containerName = stat.get('containerName')
				}
				if(stat.get('containerId')){
					correspondingCollector.containerId = stat.get('containerId')
				}
				Long frequency = stat.get('frequency') as Long
				correspondingCollector.runFrequency = frequency
				return frequency
			}
			
		}
	}
}
