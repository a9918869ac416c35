/*
 * Receives check messages to be run again; RetryService hands each aged failed check back through
 * it, and the agent implements it over its queue service.
 */
package com.prirorio.checks

interface CheckPublisher {

	Boolean publishCheckMessage(String queueName, Map msgMap)
}
