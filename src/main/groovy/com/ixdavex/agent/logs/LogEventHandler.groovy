/*
 * Turns incoming syslog messages, from TCP or UDP, into payload maps and hands each one to a
 * LogResultPublisher. Messages tagged as Docker container output are split into a type code, an
 * object id and a body. All other messages are published under the 'server' type code, with any
 * text before the first colon as the source. Both routes map the syslog level to a level name and
 * a numeric priority. Both shift the timestamp by the agent's server clock offset. The session
 * callbacks only print debug notes, and the sessionless event is passed to the session event with
 * a null session.
 */
package com.ixdavex.agent.logs

import com.ixdavex.agent.Agent

import groovy.util.logging.Slf4j

import org.graylog2.syslog4j.server.SyslogServerEventIF
import org.graylog2.syslog4j.server.SyslogServerIF
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF
import org.graylog2.syslog4j.server.SyslogServerSessionlessEventHandlerIF

@Slf4j
class LogEventHandler implements SyslogServerSessionEventHandlerIF, SyslogServerSessionlessEventHandlerIF {

	Boolean debug = false
	LogResultPublisher resultPublisher

	/**
	 * Only a debug option that is exactly true turns on the println tracing; a null options map
	 * leaves it off.
	 */
	LogEventHandler(LogResultPublisher resultPublisher, options = [:]) {
		debug = options?.debug == true
		this.resultPublisher = resultPublisher
	}

	@Override
	def sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
		if(debug) {
			println "Session opened!"
		}
		// The returned object is the session token the server passes back later, but the event
		// handler ignores it.
		return new Object()
	}

	@Override
	void event(def session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
		// Any failure while parsing or publishing is logged and that message is skipped; it is not
		// thrown on to the server.
		try {
			def message = event.message
			log.debug("Received Message ${message}")
			if(message.startsWith("container_") || message.startsWith("docker/container_")) {
				//message from docker logging
				def tagSeperatorPoint = message.indexOf(':')
				def spaceSeperator = message.indexOf(' ')
				if(tagSeperatorPoint < 0) {
					tagSeperatorPoint = message.indexOf(' ')
				} else if(spaceSeperator >= 0 && spaceSeperator < tagSeperatorPoint) {
					tagSeperatorPoint = spaceSeperator
				}
				// With neither a colon nor a space, the message is dropped without being
				// published.
				if(tagSeperatorPoint >= 0) {
					def rawTag = message.substring(0,tagSeperatorPoint)
					message = message.substring(tagSeperatorPoint + 1)
					def tagElements = rawTag.split("_")
					def typeCode = null
					def typeId = null
					// A tag with three parts gives "app" as type code and "42[123]" as id, while
					// "docker/container_abc" has two parts and gives id "abc" with a null type
					// code.
					if(tagElements.size() > 2) {
						typeCode = tagElements[1]
						typeId = tagElements[2]
					} else {
						typeId = tagElements[1]
					}
					// A trailing bracketed part such as a process id is cut off, so "42[123]"
					// becomes "42".
					if(typeId.contains('[')) {
						typeId = typeId.substring(0,typeId.indexOf('['))
					}

					def map = [level:translateLevel(event.level), sourceType:typeCode, message:message,
							   ts:currentTimeRelativeToServer(event.date), priority:translatePriority(event.level), hostname:event.host]
					def payload = [typeCode:typeCode, objectId:typeId, values:map]
					log.debug("Publishing ${payload}")
					resultPublisher.appendResult(payload)
				}
			} else {
				def rawTag = ''
				// For "sshd[12]: Accepted" the source becomes "sshd[12]" and the message "
				// Accepted"; with no colon the source stays empty and the whole text is kept.
				def tagSeperatorPoint = message.indexOf(':')
				if(tagSeperatorPoint >= 0) {
					rawTag = message.substring(0,tagSeperatorPoint)
					message = message.substring(tagSeperatorPoint + 1)
				}
				def map = [level:translateLevel(event.level), sourceType:rawTag, message:message, ts:currentTimeRelativeToServer(event.date) ?: new Date(), priority:translatePriority(event.level), hostname:event.host]
				def payload = [typeCode:'server', values:map]
				resultPublisher.appendResult(payload)
			}
		} catch(Exception e) {
			log.error("Error Processing Log Message ${e}", e)
		}

	}

	@Override
	void exception(def session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
		println "Session exception!"
		exception.printStackTrace()
	}

	@Override
	void sessionClosed(def session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
		if(debug) {
			println "Session closed!"
		}
	}

	@Override
	void event(SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
		if(debug) {
			println "Sessionless event! "
		}
		this.event(null, syslogServer, socketAddress, event)
	}

	@Override
	void exception(SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
		if(debug) {
			println "Sessionless exception!"
		}
	}

	@Override
	void initialize(SyslogServerIF syslogServer) {
		if(debug) {
			println "initialize!"
		}
	}

	@Override
	void destroy(SyslogServerIF syslogServer) {
		if(debug) {
			println "destroy!"
		}
	}

	/**
	 * Syslog severities 0 to 7 fold into four level names, so 4 gives 'WARN'; any other value
	 * comes back as its own string.
	 */
	private translateLevel(lvl) {
		//emerg 0, alert 1, crit 2, err 3, warn 4, notice 5, info 6 and debug 7
		if(lvl == 0) {
			return 'FATAL'
		} else if(lvl == 1) {
			return 'FATAL'
		} else if(lvl == 2) {
			return 'ERROR'
		} else if(lvl == 3) {
			return 'ERROR'
		} else if(lvl == 4) {
			return 'WARN'
		} else if(lvl == 5) {
			return 'INFO'
		} else if(lvl == 6) {
			return 'INFO'
		} else if(lvl == 7) {
			return 'DEBUG'
		} else {
			return lvl.toString()
		}
	}

	/**
	 * Higher severity gives a larger number, so 0 gives 800 and 7 gives 200; out-of-range values
	 * come back as strings rather than numbers.
	 */
	private translatePriority(lvl) {
		//emerg 0, alert 1, crit 2, err 3, warn 4, notice 5, info 6 and debug 7
		if(lvl == 0) {
			return 800
		} else if(lvl == 1) {
			return 700
		} else if(lvl == 2) {
			return 600
		} else if(lvl == 3) {
			return 500
		} else if(lvl == 4) {
			return 400
		} else if(lvl == 5) {
			return 350
		} else if(lvl == 6) {
			return 300
		} else if(lvl == 7) {
			return 200
		} else {
			return lvl.toString()
		}
	}

	/**
	 * We all balance out our clocks to the Morpheus Appliance Server. This makes sure that all collected timestamps reflect the
	 * true UTC time according to that appliance....
	 * @param sourceDate - A timestamp that will be used to construct a new timestamp relative to the serverTimeOffset value
	 * @return adjusted Date(TimeZone.UTC) objet to reflect Network Time taking to account local clock skew
	 */
	protected Date currentTimeRelativeToServer(Date sourceDate) {
		// A null date falls back to now, and a null offset counts as zero; for example, a source
		// time of 10000 ms with an offset of 250 gives 9750 ms.
		Long sourceTime = sourceDate ? sourceDate.time : new Date().time
		return new Date(sourceTime-(Agent.getServerTimeOffset() ?: 0l))
	}
}
