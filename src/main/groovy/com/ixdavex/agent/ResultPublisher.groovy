/*
 * Collects result maps in a capped buffer and, on its own thread, sends the whole batch over STOMP
 * every five seconds; appending and flushing lock the same instance.
 */
package com.ixdavex.agent

import com.bertramlabs.plugins.gstomp.StompClient

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

@Slf4j
class ResultPublisher extends Thread {

	public List results = []
	static final Integer MAX_RESULTS = 25

	StompClient stompClient

	ResultPublisher(StompClient stompClient) {
		this.stompClient = stompClient
	}

	@CompileStatic
	synchronized appendResult(Map result) {

		try {
			// The oldest entry is trimmed before adding, so the list peaks at 26: at 26 entries
			// one is dropped, then one is added.
			if(results.size() > MAX_RESULTS) {
				results.removeAt(0)
			}
			results << result

		} catch (Exception e) {
			log.error("Error Appending Result, ${e}", e)
			return null
		}
	}

	@Override
	@CompileStatic
	void run() {
		while (true) {
			Thread.sleep(5000)
			if (results.size() > 0) {
				flushResults()
			}
		}
	}

	synchronized flushResults() {
		if (results.size() > 0) {
			try {
				println("Publishing Stat Results ${results}")
				stompClient.send("/app/publishStats", results)
				// Cleared only after send returns, so a failed send keeps the batch for the next
				// cycle.
				results.clear()
			} catch (Exception e) {
				log.error("Error Publishing Results to Morpheus ${e}", e)
				return null
			}
		}
	}
}
