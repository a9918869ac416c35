/*
 * Batches monitoring check requests and hands them to a thread pool from a background thread.
 * Callers add items with appendQueueItems. The run loop wakes every second and, when items are
 * waiting, flushQueue maps each item's checkType to a check class name through checkTypes. For
 * each match it submits a CheckRunner to the executor, sharing the retry service and result
 * publisher. Append and flush both lock the instance, so items added during a flush wait until the
 * queue is cleared.
 */
package com.ixdavex.agent.monitoring

import com.prirorio.checks.RetryService
import groovy.util.logging.Slf4j

import java.util.concurrent.ExecutorService

@Slf4j
class QueueService extends Thread {
	/**
	 * Maps an item's checkType to the check class name given to CheckRunner; find takes the first
	 * match, so 'sqlCheck' yields 'SqlServerCheckService'.
	 */
	static checkTypes = [[checkType:'mysqlCheck', checkClass:'MysqlCheckService'],
						 [checkType:'elasticSearchCheck', checkClass:'ElasticSearchCheckService'],
						 [checkType:'webGetCheck', checkClass:'NginxCheckService'],
						 [checkType:'socketCheck', checkClass:'SocketCheckService'],
						 [checkType:'rabbitCheck', checkClass:'RabbitCheckService'],
						 [checkType:'mongoCheck', checkClass:'MongoCheckService'],
						 [checkType:'riakCheck', checkClass:'RiakCheckService'],
						 [checkType:'redisCheck', checkClass:'RedisCheckService'],
						 [checkType:'postgresCheck', checkClass:'PostgresCheckService'],
						 [checkType:'sqlCheck', checkClass:'SqlServerCheckService'],
						 [checkType:'pingCheck', checkClass:'PingCheckService'],
						 [checkType: 'containerCheck', checkClass:'ContainerCheckService'],
						 [checkType: 'vmCheck', checkClass:'VmCheckService']
	]
	List queue = []

	ExecutorService threadExecutor
	RetryService retryService
	ResultPublisher resultPublisher

	QueueService(ExecutorService threadExecutor) {
		this.threadExecutor = threadExecutor
		this.name = 'Morpheus-Agent:QueueService'
	}

	/**
	 * Locked with flushQueue so items cannot slip in between submission and the clear and be lost.
	 */
	synchronized void appendQueueItems(items) {
		items.each {
			queue << it
		}
	}

	@Override
	void run() {
		// Polls the queue once a second and hands queued checks to the executor
		while(true) {
			try {
				Thread.sleep(1000)
				if(queue.size() > 0) {
					flushQueue()
				}
			} catch(Exception ex) {
				// Catching here keeps the thread alive after a failed pass.
				log.warn("Exception Occurred in Queue Service Loop, ${ex.message}")
			}
		}
	}

	synchronized void flushQueue() {
		queue.each { queueItem ->
			try {
				def checkClass = checkClassForType(queueItem.checkType)
				if(checkClass) {
					Runnable checkRunner = new CheckRunner(checkClass, queueItem.checkType, retryService, resultPublisher, queueItem)
					// Returns inside this closure only end the current iteration; each ignores the
					// value.
					return threadExecutor.submit(checkRunner)
				}
				return null
			} catch(Exception e) {
				return log.error("Error Pushing Check Runners onto the executor service ${e}", e)
			}
		}
		// Unmatched and failed items are cleared too, so they are not retried on the next pass.
		queue.clear()
	}
	protected String checkClassForType(String checkType) {
		def checkMeta = checkTypes.find{it.checkType == checkType}
		// An unknown type gives null, which flushQueue skips.
		if(!checkMeta) { return null }
		return checkMeta.checkClass
	}
}
