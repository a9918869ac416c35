/*
 * Base of the actions the appliance sends over STOMP. Each one is built from the frame's JSON, run
 * by ActionHandler and acknowledged or unacknowledged under its id.
 */
package com.ixdavex.agent.action

import com.bertramlabs.plugins.gstomp.StompClient
import com.ixdavex.agent.Agent
import groovy.util.logging.Slf4j

@Slf4j
abstract class Action {

	String id
	def containerId

	Action(Map actionJson) {
		this.id = actionJson.id?.toString()
	}

	abstract Map runAction()

	/**
	 * Picks the action class by the frame's action name; an unknown name yields null.
	 */
	static Action getAction(Map json, StompClient stompClient) {
		switch(json.action) {
			case 'writeFile': return new WriteFileAction(json)
			case 'uploadFile': return new UploadFileAction(json)
			case 'listPackages': return new ListPackagesAction(json)
			case 'resetLogState': return new ResetLogStateAction(json)
			case 'logFileRefresh': return new LogFileRefreshAction(json)
			case 'applyAcls': return Agent.getVmMode() ? new ApplyAclsVMAction(json) : new ApplyAclsAction(json)
		}
		log.warn("Unknown action: ${json.action}")
		return null
	}
}
