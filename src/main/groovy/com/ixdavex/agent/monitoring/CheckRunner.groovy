/*
 * Runs one monitoring check from a message map by loading the named check class from a fixed
 * package and calling its executeCheck with the message as input. A failed first attempt goes to
 * the retry service. Any other result is stamped with id and timing and handed to the publisher.
 */
package com.ixdavex.agent.monitoring

import com.prirorio.checks.RetryService
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Envelope
import groovy.util.logging.Slf4j

@Slf4j
class CheckRunner implements Runnable {

	static statsEnabled

	/**
	 * Lazily defaults the shared flag to false, so the check input always carries a boolean.
	 */
	static isStatsEnabled() {
		if(statsEnabled == null)
			statsEnabled = false
		return statsEnabled
	}

	CheckRunner(String checkClass, String checkType, RetryService retryService, ResultPublisher publisher, Map msg) {
		this.retryService = retryService
		this.checkClass = checkClass
		this.checkType = checkType
		this.publisher = publisher
		this.msg = msg
	}

	RetryService retryService
	String checkClass
	String checkType
	Channel channel
	Envelope envelope
	AMQP.BasicProperties properties
	Map msg
	ResultPublisher publisher

	@Override
	void run() {
		try {
			log.debug("Received Message ${this.msg} for ${checkClass}")

			def input = this.msg ?: [:]
			def output = [:]

			def checker = Class.forName('com.prirorio.checks.' + checkClass).newInstance()

			def tmpStart = new Date()
			// The check sees the stats flag through the same map it reads its settings from.
			input.statsEnabled = CheckRunner.isStatsEnabled()
			def results = checker.executeCheck(input, output)
			def tmpEnd = new Date()

			if(results) {
				// failed first attempts go to the retry queue instead of being published
				if(!results.success && !this.msg.retry && this.msg.lastCheckStatus != 'error') {
					this.retryService.appendFailedCheck(this.msg, this.checkType)
				} else {
					results.checkId = input.checkId
					results.internalError = results.internalError ?: false
					// A startDate set by the check itself is kept; otherwise the time taken just
					// before executeCheck is used.
					results.startDate = results.startDate ?: tmpStart
					results.endDate = tmpEnd
					// Elapsed milliseconds, e.g. start 1000 and end 1250 give 250.
					results.timer = results.endDate.time - results.startDate.time
					this.publisher.appendResult(results)
				}
			}
		} catch(e) {
			println "Error Processing Queue Message ${e}"
			e.printStackTrace()
			log.error("Error Processing Queue Message", e)
		}
	}
}
