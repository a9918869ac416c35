/*
 * Resets rsyslog's per-file read positions for one container and removes the matching log files,
 * so collection restarts from empty files. It gathers the state files named for the container,
 * then, holding the shared LogMonitor lock, stops rsyslogd, deletes each state file and its log
 * file, and starts rsyslogd again. If no state file matches, nothing is stopped or deleted.
 */
package com.ixdavex.agent.action

import com.ixdavex.agent.logs.LogMonitor

class LogFileRefreshAction extends Action {

    static RSYSLOG_STATE_FILE_PATH = '/var/opt/morpheus-node/rsyslog'

    LogFileRefreshAction(Map actionJson) {
        super(actionJson)
        this.containerId = actionJson.containerId
    }

    Map runAction() {
        def rtn = [success: true]
        try {
            // The captured suffix names the log file, e.g.
            // imfile-state:-morpheus-container_42-logs-app.log maps to
            // /morpheus/container_42/logs/app.log.
            def p = ~"^imfile-state:-morpheus-container_${containerId}-logs-(.*)"
            def imFiles = []
            new File(RSYSLOG_STATE_FILE_PATH).eachFileMatch(p) { imFile ->
                imFiles << imFile
            }
            if(imFiles) {
                // Serializes with other code locking this same object, so rsyslogd is not
                // restarted from elsewhere midway.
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
                    } finally {
                        // rsyslogd is always started again, even when the cleanup failed
                        'sudo morpheus-node-ctl start rsyslogd'.execute().waitFor()
                    }
                }
            }
            return rtn
        }
        catch(Exception e) {
            rtn.success = false
            e.printStackTrace()
            rtn.data = [error:"error executing resetlogstateaction: ${e}"]
        }

        return rtn
    }

}
