/*
 * Runs as a background thread that keeps rsyslog input configs in step with the .log files under
 * each container_ folder of the /morpheus mount. Each pass maps container ids to their log files,
 * deletes any 101-morph- config whose log is gone, writes a config for each log without one, and
 * restarts rsyslogd once if anything changed. The thread then waits up to 30 seconds on the shared
 * monitor; flush() wakes it early and blocks until a pass sets syncRun.
 */
package com.ixdavex.agent.logs

import groovy.util.logging.Slf4j

@Slf4j
class LogFileTailMonitor extends Thread {

	static morpheusMountPoint = "/morpheus"
	static RSYSLOG_CONFIG_PATH = "/opt/morpheus-node/embedded/conf/rsyslog.d"
	static RSYSLOG_STATE_PATH = '/var/opt/morpheus-node/rsyslog'
	/**
	 * Set true at the end of each pass, also one that threw; flush() clears it and polls it to learn
	 * that a new pass has finished.
	 */
	volatile Boolean syncRun = false
	static Thread currentMonitorThread
	static LogFileTailMonitor currentLogMonitor
	static def mon = new Object()

	void run() {
		// Published so the static flush() can reach the running instance; flush() does nothing
		// until run() has started.
		currentLogMonitor = this
		currentMonitorThread = Thread.currentThread()
		while(true) {
			try {
				try {
					syncConfigs()
				} catch(e) {
					log.error("Error Syncing Configs ${e}", e)
				}
				syncRun = true
				synchronized(mon) {
					mon.wait(30000) // 30 seconds, or until flush() wakes it
				}
			}
			catch(Exception e) {
				// keep the monitor running
			}
		}
	}

	static flush() {
		if(currentMonitorThread)
		{
			// Cleared before waking the thread, so a pass that finished earlier does not end the
			// wait below.
			currentLogMonitor.syncRun = false
			synchronized(mon) {
				mon.notifyAll()
			}
			// wait until the monitor thread has completed a sync
			while(!currentLogMonitor.syncRun) {
				sleep(100)
			}
		}
	}

	private syncConfigs() {
		def logFiles = getFileList()
		def syslogFiles = getSysLogConfigs()
		def rsysLogRestart = false
		//remove configs of deleted logs
		syslogFiles.each { syslogFile ->
			def containerId = containerIdForConfigFile(syslogFile.name)
			def logName = logNameForConfigFile(syslogFile.name)
			// Matches by the path under the logs folder within that container's list, so config
			// 101-morph-42-web-app.conf needs the file web/app.log under container_42/logs.
			def logFile = logFiles[containerId]?.find { logNameForLogFile(containerId, it) == logName }
			if(!logFile) {
				syslogFile.delete()
				rsysLogRestart = true
				// Returning from the each closure only moves on to the next config file.
				return true
			}
		}

		logFiles.each {containerLogs ->
			containerLogs.each {containerLogsById ->
				def containerId = containerLogsById.key
				containerLogsById.value.each {logFile ->
					//is this a new log
					def syslogName = syslogNameForLogFile(containerId, logNameForLogFile(containerId, logFile))
					def syslogFile = syslogFiles.find { it.name == syslogName }
					if(!syslogFile) {
						//add it
						generateSysLogFile(syslogName, containerId, logFile)
						rsysLogRestart = true
						return true
					}
				}
			}
		}


		//restart rsylog if needed
		if(rsysLogRestart) {
			// Held across both commands so the kill and the start do not interleave with other
			// code that locks the same object.
			synchronized(LogMonitor.rSyslogMutexObj) {
				"sudo morpheus-node-ctl graceful-kill rsyslogd".execute().waitFor()
				"sudo morpheus-node-ctl start rsyslogd".execute().waitFor()
			}
		}
		syncRun = true
		return true
	}

	private generateSysLogFile(syslogName, containerId, logFile) {
		def syslogFile = new File(RSYSLOG_CONFIG_PATH, syslogName)
		syslogFile.createNewFile()
		// Logs whose name contains error or stacktrace get error severity and all others get info;
		// the tag carries the container id.
		// Backslashes, quotes and line breaks in the name and path are escaped, so they stay inside
		// the comment and the File string.
		def escape = { it.replace('\\', '\\\\').replace('"', '\\"').replace('\n', '\\n').replace('\r', '\\r') }
		def impl = "# Container_${containerId} ${escape(logFile.name)}\ninput(type=\"imfile\" File=\"${escape(logFile.canonicalPath)}\" Tag=\"container_${containerId}\" ReadMode=\"2\" Severity=\"${logFile.name.contains("error") || logFile.name.contains("stacktrace") ? "error" : "info"}\")\n"
		syslogFile.text = impl
		return impl
	}

	// The path under the container's logs folder with / as -, so logs/web/app.log gives web-app.log.
	private logNameForLogFile(containerId, logFile) {
		(logFile.path - (new File(morpheusMountPoint, "container_${containerId}").canonicalPath + '/logs/')).replace('/', '-')
	}

	private nameWithoutExtension(fileName) {
		def position = fileName.lastIndexOf(".")
		return (position >= 0) ? fileName.substring(0, position) : fileName
	}

	// config names look like 101-morph-<containerId>-<log name>.conf
	private logNameForConfigFile(configFileName) {

		def configFileArgs = configFileName.split("-")
		def suffixName = configFileArgs[3]
		if (configFileArgs.size() > 4) {
			// Rejoins dashes inside the log name: 101-morph-42-my-app.conf splits into five
			// fields, giving my-app.conf and then my-app.log.
			suffixName = configFileArgs[3..configFileArgs.size()-1].join("-")
		}
		suffixName.substring(0, suffixName.lastIndexOf(".conf")) + ".log"
	}

	private containerIdForConfigFile(configFileName) {
		def configFileArgs = configFileName.split("-")
		// The id is the third dash-separated field, so names map back only when the container id
		// has no dash.
		configFileArgs[2]
	}

	private syslogNameForLogFile(containerId, logFileName) {
		// appendLogFiles collects only names ending in .log, so the suffix is found; app.log in
		// container 42 gives 101-morph-42-app.conf.
		'101-morph-'+containerId+'-'+logFileName.substring(0,logFileName.lastIndexOf(".log"))+".conf"
	}

	private getSysLogConfigs() {
		def rsyslog = new File(RSYSLOG_CONFIG_PATH)
		rsyslog.listFiles().findAll {
				it.isFile() && it.name.startsWith("101-morph-")
		}
	}

	private getFileList() {
		def logFiles = containerPoints?.collectEntries{containerPoint ->

			// strip the "container_" prefix
			def containerId = containerPoint.name.substring(10)
			def logsFolder = new File(containerPoint.canonicalPath, "logs")

			def logsList = []

			if (logsFolder.exists() && logsFolder.isDirectory()) {
				appendLogFiles(logsFolder, logsList)
			}

			[(containerId):logsList]

		}
		return logFiles
	}

	private void appendLogFiles(file,target) {
		if (file.isDirectory()) {
			file.listFiles().each {childFile ->

				if (childFile.isDirectory()) {
					appendLogFiles(childFile,target)
				} else if (childFile.isFile() && childFile.name.endsWith(".log")) {
					target << childFile
				}
			}
		}
	}

	private getContainerPoints() {
		def morpheusMount = new File(morpheusMountPoint)
		return morpheusMount.listFiles().findAll {
			it.isDirectory() && it.name.startsWith("container_")
		}
	}
}
