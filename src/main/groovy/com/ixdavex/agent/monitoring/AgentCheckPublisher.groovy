/*
 * Forwards check messages into the agent's queue service.
 */
package com.ixdavex.agent.monitoring

import com.prirorio.checks.CheckPublisher

class AgentCheckPublisher implements CheckPublisher {

    QueueService queueService

    AgentCheckPublisher(QueueService queueService) {
        this.queueService = queueService
    }

    Boolean publishCheckMessage(String queueName, Map msgMap) {
        // Wraps the map in a one-item list and returns the queue service's result.
        return queueService.appendQueueItems([msgMap])
    }
}
