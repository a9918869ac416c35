/*
 * Buffers check results and forwards them in batches over STOMP. appendResult adds each result,
 * and the run loop sends the whole list to '/app/publishMonitorResults' every five seconds.
 */
package com.ixdavex.agent.monitoring

import com.bertramlabs.plugins.gstomp.StompClient
import groovy.util.logging.Slf4j

@Slf4j
class ResultPublisher extends Thread {
	public List results = []
	static final Integer MAX_RESULTS = 1000
	StompClient stompClient

	ResultPublisher(StompClient stompClient) {
		this.stompClient = stompClient
	}

	synchronized appendResult(Map result) {
		try {
			// Drops the oldest result once more than MAX_RESULTS are held, so the buffer stays
			// bounded while sends keep failing.
			if (results.size() > MAX_RESULTS) {
				results.removeAt(0)
			}
			return results << result
		} catch (Exception e) {
			log.error("Error Appending Result, $e", e)
			return null
		}
	}

	@Override
	void run() {
		while(true) {
			try {
				Thread.sleep(5000)
				if(results.size() > 0) {
					flushResults()
				}

			} catch(Exception e) {
				log.error("Error accessing monitor results list... trying again soon.")
			}
		}
	}

	synchronized flushResults() {
		if(results.size() > 0) {
			try {
				log.info("Publishing Monitor Results ${results}")
				stompClient.send('/app/publishMonitorResults', results)
				return results.clear()
			} catch(Exception e) {
				// The list is cleared only after send returns, so failed batches are resent.
				return log.error("Error Publishing Results to Morpheus $e", e)
			}
		}
		return null
	}
}
