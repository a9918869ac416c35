/*
 * Does the same reset as the refresh action, keyed by the action's container id. It lists rsyslog
 * imfile state files for that container, and under the LogMonitor lock stops rsyslogd, deletes
 * every state file with the log file its name points to, then restarts the daemon. Absent log
 * files are only reported, not treated as errors.
 */
package com.ixdavex.agent.action

import com.ixdavex.agent.logs.LogMonitor

class ResetLogStateAction extends Action {

    static RSYSLOG_STATE_FILE_PATH = '/var/opt/morpheus-node/rsyslog'

    ResetLogStateAction(Map actionJson) {
        super(actionJson)
        this.containerId = actionJson.containerId
    }

    Map runAction() {
        def rtn = [success: true]
        try {
            // The text after "-logs-" is the log file name; container_7 with suffix web.log
            // targets /morpheus/container_7/logs/web.log.
            def p = ~"^imfile-state:-morpheus-container_${containerId}-logs-(.*)"
            def imFiles = []
            new File(RSYSLOG_STATE_FILE_PATH).eachFileMatch(p) { imFile ->
                imFiles << imFile
            }
            if(imFiles) {
                // Taken only when there is work, so a container without state files never stops
                // rsyslogd.
                synchronized (LogMonitor.rSyslogMutexObj) {
                    try {
                        'sudo morpheus-node-ctl graceful-kill rsyslogd'.execute().waitFor()
                        def logDirectory = "/morpheus/container_${containerId}/logs/"
                        imFiles.each { imFile ->
                            println "deleting imFile: ${imFile}"
                            imFile.delete()

                            def logFileName = imFile.name.replace("imfile-state:-morpheus-container_${containerId}-logs-","")
                            def logFile = new File("${logDirectory}${logFileName}")
                            if(logFile.exists()) {
                                println "deleting log file: ${logFileName}"
                                logFile.delete()
                            } else {
                                println "could not find log file: ${logFileName}"
                            }
                        }
                        // Returning inside the try still runs the finally, so rsyslogd restarts
                        // before the result leaves.
                        return rtn
                    } finally {
                        // rsyslogd is always started again, even when the cleanup failed
                        'sudo morpheus-node-ctl start rsyslogd'.execute().waitFor()
                    }
                }
            }
        }
        catch(Exception e) {
            // Exceptions become a failed result carrying the error text.
            rtn.success = false
            e.printStackTrace()
            rtn.data = [error:"error executing resetlogstateaction: ${e}"]
        }

        return rtn
    }

}
