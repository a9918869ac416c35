/*
 * Sends buffered log results over STOMP to /app/publishLogs as one batch.
 */
package com.ixdavex.agent.logs

import com.bertramlabs.plugins.gstomp.StompClient
import com.ixdavex.agent.ResultPublisher

import groovy.util.logging.Slf4j

@Slf4j
class LogResultPublisher extends ResultPublisher {

	LogResultPublisher(StompClient stompClient) {
		super(stompClient)
	}

	@Override
	synchronized flushResults() {
		if(results.size() > 0) {
			try {
				log.debug("Publishing Log Results ${results}")
				stompClient.send("/app/publishLogs",results)
				// Cleared only after the send succeeds, so a failed batch stays buffered for the
				// next flush.
				results.clear()
			} catch(e) {
				log.error "Error Publishing Results to Morpheus ${e}", e
			}
		}
	}

}
