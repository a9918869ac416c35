/*
 * Receives JSON action messages over a STOMP subscription and routes them: stat-command and
 * monitor-job batches go to their pollers, and anything else becomes an Action that is run and
 * reported back as acknowledged or unacknowledged. The constructor registers the subscription, so
 * frames can arrive as soon as it returns. A handling exception is logged and, when an action id
 * is already known, reported as unacknowledged.
 */
package com.ixdavex.agent

import com.bertramlabs.plugins.gstomp.StompClient
import com.bertramlabs.plugins.gstomp.StompFrame
import com.ixdavex.agent.action.Action
import com.ixdavex.agent.monitoring.ApiPoller
import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

@Slf4j
@CompileStatic
class ActionHandler {

  private StompClient stompClient
  private com.ixdavex.agent.stats.ApiPoller statsApiPoller
  private ApiPoller monitorApiPoller

  ActionHandler(StompClient stompClient, com.ixdavex.agent.stats.ApiPoller statsApiPoller, ApiPoller monitorApiPoller) {
    this.stompClient = stompClient
    this.statsApiPoller = statsApiPoller
    this.monitorApiPoller = monitorApiPoller

    // The fields are assigned before subscribing, so a frame delivered right away already sees
    // both pollers and the client.
    stompClient.subscribe('/user/queue/morpheusAgentActions') { StompFrame stompFrame ->
      onActionReceived(stompFrame)
    }
  }

  /**
   * Returns false only when an exception is thrown; an action whose run reports failure still
   * returns true.
   */
  Boolean onActionReceived(StompFrame stompFrame) {
    def noError = true
    Action action = null
    try {
      Map jsonAction = stompFrame.getJsonBody() as Map
      log.debug("onActionReceived2: ${jsonAction}")
      if(jsonAction.get('action') == 'statCommands') {
        statsApiPoller.onReceivedStatCommands(jsonAction)
      } else if(jsonAction.get('action') == 'monitorJobs') {
        monitorApiPoller.onReceivedMonitorJobs(jsonAction)
      } else {
        // If getAction yields nothing, the frame is dropped without any reply.
        action = Action.getAction(jsonAction, stompClient)
        if(action) {
          handleAction(action)
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace()
      log.error("Exception occurred while trying to handle an action from the morpheus appliance ${ex}", ex)
      noError = false
      // action is only set once getAction returns, so failures in parsing or in the pollers send
      // no unacknowledgement.
      if(action?.getId()) {
        unacknowledgeAction(action.getId(), [message: ex.getMessage()])
      }
    }
    noError
  }

  private void handleAction(Action action) {
    log.info("handleAction: ${action}")
    Map results = action.runAction()
    log.info("handleAction results: ${results}")
    // Only a Boolean true counts as success; a missing or other value is reported as
    // unacknowledged.
    if(results.get('success') == true) {
      acknowledgeAction(action.getId(), results.get("data") as Map)
    } else {
      unacknowledgeAction(action.getId(), results.get("data") as Map)
    }
  }

  def acknowledgeAction(String actionId, Map data = null) {
    log.debug("sending acknowledged")
    // The payload is a one-element list wrapping the id and data map.
    stompClient.send('/app/actionAcknowledged', [[id: actionId, data: data]])
    return null
  }

  def unacknowledgeAction(String actionId, Map data = null) {
    log.debug("sending unacknowledged")
    stompClient.send('/app/actionUnacknowledged', [[id: actionId, data: data]])
    return null
  }

}
