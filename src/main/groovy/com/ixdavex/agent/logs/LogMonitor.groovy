/*
 * Listens for syslog messages on a TCP port and a UDP port, and starts the pipeline that forwards
 * them over a STOMP client. initialize builds the result publisher first and gives one shared
 * LogEventHandler to both servers. It also starts a log file tail monitor, and only then starts
 * the threaded servers.
 */
package com.ixdavex.agent.logs

import com.bertramlabs.plugins.gstomp.StompClient

import org.graylog2.syslog4j.server.SyslogServer
import org.graylog2.syslog4j.server.SyslogServerConfigIF
import org.graylog2.syslog4j.server.SyslogServerIF

class LogMonitor {
	public static rSyslogMutexObj = new Object()

	String apiKey
	Integer tcpPort = 6514
	Integer udpPort = 8514
	SyslogServerIF udpSyslogServer
	SyslogServerIF tcpSyslogServer
	StompClient stompClient
	LogFileTailMonitor logFileTailMonitor

	LogMonitor(StompClient stompClient, String apiKey, Integer udpPort, Integer tcpPort) {
		this.apiKey = apiKey
		this.stompClient = stompClient
		// A null or zero port falls back to the default, because Groovy treats 0 as false.
		this.tcpPort = tcpPort ?: 6514
		this.udpPort = udpPort ?: 8514
	}

	void initialize() {
		//bind the ports and listen
		this.tcpSyslogServer = SyslogServer.getInstance("tcp")
		this.udpSyslogServer = SyslogServer.getInstance("udp")

		SyslogServerConfigIF syslogTcpConfig = tcpSyslogServer.config
		SyslogServerConfigIF syslogUdpConfig = udpSyslogServer.config

		syslogUdpConfig.port = udpPort
		syslogTcpConfig.port = tcpPort

		def resultPublisher = new LogResultPublisher(stompClient)
		resultPublisher.start()

		// A single handler instance serves both protocols, so TCP and UDP messages go into the
		// same publisher.
		LogEventHandler listener = new LogEventHandler(resultPublisher)
		//we have one shared event listener.
		syslogTcpConfig.addEventHandler(listener)
		syslogUdpConfig.addEventHandler(listener)
		this.logFileTailMonitor = new LogFileTailMonitor()
		logFileTailMonitor.start()

		// Ports and handlers are set on the configs above before these calls start the listening
		// threads.
		SyslogServer.getThreadedInstance("udp")
		SyslogServer.getThreadedInstance("tcp")
	}
}
