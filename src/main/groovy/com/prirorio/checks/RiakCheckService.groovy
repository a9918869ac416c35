/*
 * Checks a Riak node's health by fetching its HTTP /stats endpoint, either directly or through an
 * SSH tunnel, and reports the outcome as a result map. executeCheck reads the config, which may be
 * a JSON string or a map, and picks the target host and port. checkHealth makes the GET request
 * with fixed timeouts and parses the JSON body into stats. The tunnel port and session are held in
 * locals so the finally block can close them whatever happened.
 */
package com.prirorio.checks

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method

import org.apache.log4j.Logger
import org.apache.log4j.Priority

class RiakCheckService extends AbstractCheckService {

	private final static transient Logger log = Logger.getLogger("com.prirorio.checks.RiakCheckService")
		/**
		 * Milliseconds: 10 s to connect and 20 s for socket reads, applied by checkHealth to the
		 * HTTP client.
		 */
		static WEB_CONNECTION_TIMEOUT = (10 * 1000)
		static WEB_SOCKET_TIMEOUT = (20 * 1000)

		@Override
		Map executeCheck(Map input, Map output) {
			// success stays false unless the stats request succeeds; message and error carry the
			// reason otherwise.
			def rtn = [success:false, message:'', error:null]
			def tunnelPort = null
			def tunnelSession = null
			try {
				try {
					def tmpConfig = [:]
					if (input.config instanceof String) {
						tmpConfig = new JsonSlurper().parseText(input.config)
					} else if(input.config) {
						tmpConfig = input.config
					}
					def riakHost = tmpConfig.riakHost
					def riakPort = tmpConfig.riakPort ? tmpConfig.riakPort.toInteger() : 8098
					// Only the exact string "on" turns tunneling on; any other value, including a
					// boolean true, means a direct connection.
					def tunnelOn = tmpConfig.tunnelOn == "on" //boolean
						if (riakHost) {
							def checkHost = null
							def checkPort = null
							if (tunnelOn == true) {
								log.debug("tunneling riak")

								//establish tunnel to the sshHost provided if this is off then ignore the ssh options
								def tmpSshHost = tmpConfig.sshHost
								def tmpSshPort = tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22
								def tmpSshUser = tmpConfig.sshUser
								def tmpSshPassword = tmpConfig.sshPassword
								def tmpTunnel = SshUtility.tunnelSsh(
										tmpSshHost, tmpSshUser, tmpSshPassword, riakHost, riakPort, tmpSshPort, input.privateKey, input.publicKey)
								// Port and session are captured before success is checked, so the
								// finally block can release a tunnel that opened only partly.
								tunnelPort = tmpTunnel?.port
								tunnelSession = tmpTunnel?.session
								if (tmpTunnel?.success == true) {
									checkHost = "127.0.0.1"
									checkPort = tmpTunnel.port
									rtn.startDate = new Date() //start the date here after the tunnel has connected
								} else {
									rtn.message = "tunnel error - failed to connect"
								}
							} else {
								checkHost = riakHost
								checkPort = riakPort
							}

							// A failed tunnel leaves both values null, so no request is made.
							if (checkHost && checkPort) {
								def results = checkHealth(checkHost, checkPort)
								rtn.success = (results.success == true)
								rtn.message = "Riak status: ${results.success == true ? 'Ok' : 'Error'}"
								def tmpStats = results.stats
								// lastMetric takes node_put_fsm_time_mean from the parsed stats.
								if (tmpStats?.size() > 0) {
									rtn.lastStats = new JsonOutput().toJson(tmpStats)
									rtn.lastMetric = results.stats.node_put_fsm_time_mean
								}

								// Box stats need an open tunnel session and stats enabled in the
								// input.
								if (tunnelSession && input.statsEnabled == true) {
									def tmpBoxStats = collectBoxStats(tunnelSession)
									if (log.isEnabledFor(Priority.DEBUG)) {
										log.debug("box stats: ${tmpBoxStats}")
									}
									if (tmpBoxStats.success == true) {
										// The flag is dropped so that only the metrics are
										// serialized.
										tmpBoxStats.remove("success")
										rtn.lastBoxStats = new JsonOutput().toJson(tmpBoxStats)
									}
								}
							} else {
								rtn.message = "Invalid Riak host"
							}
						} else {
							rtn.message = "Invalid Riak host"
						}
				} catch (Exception e) {
					log.error(e)
					rtn.message = "error connecting to riak: ${e.message}".toString()
					rtn.error = "${e}".toString()
				}
			} finally {
				try {
					// Errors during cleanup are swallowed so they cannot replace the result.
					if (tunnelPort || tunnelSession) {
						//disconnect any tunnels we created
						SshUtility.disconnectSsh(tunnelSession, tunnelPort)
					}
				} catch (Exception e) {}
			}
			return rtn
		}
		
		def checkHealth(host, port) {
			def rtn = [success:false, healthy:false, stats:[:]]
			try {
				def url = "http://${host}:${port}"
				def http = new HTTPBuilder(url)
				http.getClient().getParams().setParameter(
						"http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
				http.getClient().getParams().setParameter(
						"http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
				def tmpResponse = null
				http.request(Method.GET, ContentType.TEXT) {
					uri.path = "/stats"

					// The body is read as text here; a failure response only logs and leaves
					// success false.
					response.success = {resp, reader ->
						rtn.success = true
						tmpResponse = reader.text
					}

					response.failure = {resp ->
						log.error("error: resp: ${resp.data}")
					}
				}
				// An empty body leaves stats as an empty map. If the body is not JSON, parseText
				// throws, the catch logs it, and success stays true with empty stats.
				if (tmpResponse) {
					if (log.isEnabledFor(Priority.DEBUG)) {
						log.debug("response: ${tmpResponse}")
					}

					rtn.stats = new JsonSlurper().parseText(tmpResponse)
				}
			} catch (Exception e) {
				log.error(e)
			}
			return rtn
		}
}
