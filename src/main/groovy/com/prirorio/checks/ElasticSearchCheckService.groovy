/*
 * Runs an Elasticsearch cluster health check, optionally through an SSH tunnel, and provides
 * helpers to read, write and delete single documents over HTTP. executeCheck parses the config,
 * picks either the configured host or a local tunnel port, calls checkHealth, and turns the
 * reported cluster status into a success flag plus JSON-encoded stats. The tunnel is always torn
 * down in the finally block. checkHealth queries the cluster stats endpoint and falls back to the
 * health endpoint only when the first request did not succeed. Each HTTP helper builds its own
 * HTTPBuilder with the two shared timeouts and logs errors rather than throwing them.
 */
package com.prirorio.checks

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.util.logging.Log4j
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method

@Log4j
class ElasticSearchCheckService extends AbstractCheckService {
	static transactional = false
	
	/**
	 * Timeouts are in milliseconds: 10,000 to connect and 20,000 for socket reads, set on every
	 * request this class makes.
	 */
	static def WEB_CONNECTION_TIMEOUT =  10 * 1000
	static def WEB_SOCKET_TIMEOUT =  20 * 1000
	
	/**
	 * These values give the index, category and id of the check document that getCheckItem and
	 * addCheckItem address.
	 */
	def checkIndex = 'prirorio'
	def checkCategory = 'ds2lfa56js3lds6'
	def checkName = 'j4l5j8sa5f655l4ajv'
	def checkId = 'vl2b3ls483e5w7pef8s9'

	@Override
	public Map executeCheck(Map input, Map output) {
		// Callers read success, message and error; lastStats, lastBoxStats and startDate are added
		// only when those steps are reached.
		def rtn = [success:false, message:'', error: null]
		def tunnelPort = null
		def tunnelSession = null
		
		try {
			def tmpConfig = [:]
			// Config may come as a JSON string or as a map; any other value leaves an empty map,
			// which then fails the esHost test.
			if (input.config instanceof String) tmpConfig = new JsonSlurper().parseText(input.config)
			else if (input.config) tmpConfig = input.config
			
			def esHost = tmpConfig.esHost
			def esPort = tmpConfig.esPort ? tmpConfig.esPort.toInteger() : 9200
			// Only the exact string 'on' turns tunnelling on; any other value connects directly.
			def tunnelOn = tmpConfig.tunnelOn == 'on' ? true : false
			
			if (esHost) {
				log.debug("doing es check: ${esHost}:${esPort}")
				def checkHost = null
				def checkPort = null
				
				if (tunnelOn == true) {
					log.debug("tunneling es")
					def tmpSshHost = tmpConfig.sshHost
					// The SSH port defaults to 22, just as the ES port defaults to 9200.
					def tmpSshPort = tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22
					def tmpSshUser = tmpConfig.sshUser
					def tmpSshPassword = tmpConfig.sshPassword
					
					def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, esHost, esPort, tmpSshPort, input.privateKey, input.publicKey)
					// Port and session are captured before the success test, so the finally block
					// can disconnect even a failed tunnel.
					tunnelPort = tmpTunnel?.port
					tunnelSession = tmpTunnel?.session
					if (tmpTunnel?.success != true) {
						rtn.message = 'Error creating tunnel to ES cluster'
						log.error("tunnel error ${tmpTunnel}")
						return rtn
					}
					//capture tunnel data
					rtn.startDate = new Date()
					// Through a tunnel, the request goes to the loopback address on the tunnel's
					// local port rather than to esHost.
					checkHost = '127.0.0.1'
					checkPort = tmpTunnel.port
					rtn.startDate = new Date()
				} else {
					checkHost = esHost
					checkPort = esPort
				}
				
				if (checkHost && checkPort) {				
					def results = checkHealth(checkHost, checkPort)
					// Success needs a successful response and a status of green or yellow; a
					// status of 'red' or no status gives false even when the HTTP call worked.
					rtn.success = (results.success == true && !(results.stats?.status != 'green' && results.stats?.status != 'yellow'))
					
					if (results?.stats?.size() > 0) rtn.lastStats = JsonOutput.toJson(results.stats)
					rtn.message = "ES cluster status: ${results.stats?.status ?: 'unknown'}"
					
					//do box stats
					if (tunnelSession && input.statsEnabled == true) {
						// Box stats use the tunnel session, so they run only for tunnelled checks
						// with stats enabled; the success flag is removed before encoding.
						def tmpBoxStats = collectBoxStats(tunnelSession)
						log.debug("box stats: ${tmpBoxStats}")
						if (tmpBoxStats.success == true) {
							tmpBoxStats.remove('success')
							rtn.lastBoxStats = JsonOutput.toJson(tmpBoxStats)
						}
					}					
				} else {
					rtn.message = rtn.message ?: 'No valid host defined to connect to ES customer'
				}
			} else {
				rtn.message = 'Invalid ES cluster host'
			}
		} catch (Exception e) {
			log.error(e)
			rtn.message = "error executing ES check: ${e.message}"
			rtn.error = "${e}"
		} finally {
			try {
				// Errors while disconnecting are swallowed, so they cannot replace the check
				// result already in rtn.
				if (tunnelPort || tunnelSession) SshUtility.disconnectSsh(tunnelSession, tunnelPort)
			} catch (Exception e) {}
		}
		
		return rtn
	}
	
	def getCheckItem(url) {
		// Returns the parsed check document, or null when it cannot be read.
		getItem(url, checkIndex, checkCategory, checkId)
	}
	
	def getItem(url, index, category, itemId) {
		def rtn = null
		
		try {
			def tmpResponse = null
			
			def http = new HTTPBuilder(url)
			http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
			http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
			
			http.request(Method.GET, ContentType.TEXT) {
				uri.path = "/${index}/${category}/${itemId}"
				response.success = { resp, reader ->
					tmpResponse = reader.text
					log.debug("response status: ${resp.status} content: ${tmpResponse}")
				}
			}
			
			// The result stays null when the request fails, returns an empty body, or throws.
			if (tmpResponse) rtn = new JsonSlurper().parseText(tmpResponse)
		} catch (Exception e) {
			log.error("HappyElasticSearchService.getItem error: ${e}", e)
		}
		
		rtn
	}
	
	def checkHealth(host, port) {
		def rtn = [success:false, healthy:false, stats:[:]]
		
		try {
			def url = "http://${host}:${port}"
			def http = new HTTPBuilder(url)
			http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
			http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
			
			def tmpResponse = null
			http.request(Method.GET, ContentType.TEXT) {
				uri.path = '/_cluster/stats'
				// The empty human parameter asks Elasticsearch for human-readable values.
				uri.query = [human:'']
				response.success = { resp, reader ->
					rtn.success = true
					tmpResponse = reader.text
				}
				// On an HTTP error, the status is recorded in message, msg and lastMetric; the
				// fallback below leaves these keys in place.
				response.failure = { resp ->
					rtn.message = "http error: ${resp.status}"
					rtn.msg = "Error Performing Elastic Check Status ${resp.status}"
					rtn.lastMetric = resp.status
				}
			}
			
			if (tmpResponse) {
				log.debug("response: ${tmpResponse}")
				rtn.stats = new JsonSlurper().parseText(tmpResponse)
			}
		} catch (Exception e) {
			log.error(e)
		}
		
		// fall back to the cluster health endpoint
		if (!rtn.success) {
			// This runs only when the stats request failed or threw; its own errors are discarded,
			// so success stays false and stats stays an empty map.
			try {
				def url = "http://${host}:${port}"
				def http = new HTTPBuilder(url)
				http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
				http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
				
				def tmpResponse = null
				http.request(Method.GET, ContentType.TEXT) {
					uri.path = '/_cluster/health'
					uri.query = [human:'']
					response.success = { resp, reader ->
						rtn.success = true
						tmpResponse = reader.text
					}
					response.failure = { resp ->
						log.error("error: resp: ${resp.data}")
					}
				}
				
				if (tmpResponse) {
					log.debug("response: ${tmpResponse}")
					rtn.stats = new JsonSlurper().parseText(tmpResponse)
				}
			} catch (Exception e) {
			}
		}
		
		rtn
	}
	
	def addCheckItem(url) {
		// Stores a document holding checkName under the fixed checkId, which getCheckItem reads
		// back.
		updateItem(url, checkIndex, checkCategory, [checkName:checkName], [id: checkId])
	}
	
	def updateItem(url, index, category, item, opts=[:]) {
		try {
			// The id in the item wins over opts.id; addCheckItem supplies it only through opts.
			def tmpId = item.id ?: opts.id
			log.debug("HappyElasticSearchService.updateItem: ${tmpId}")
		
			def http = new HTTPBuilder(url)
			http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
			http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
			
			log.debug("requesting: ${url}/${index}/${category}/${tmpId}")
			// POSTs the item as a JSON body to index/category/id; errors are only logged and
			// nothing is returned to the caller.
			http.request(Method.POST, ContentType.JSON) {
				uri.path = "/${index}/${category}/${tmpId}"
				body = item
				response.success = { resp ->
					log.debug("response status: ${resp.status}")
				}
				response.failure = { resp ->
					log.error("error: resp: ${resp.data}")
				}
			}
		} catch (Exception e) {
			log.error("HappyElasticSearchService.updateItem error: ${e}", e)
		}
	}
	
	def deleteItem(url, index, category, itemId, opts=[:]) {		
		try {
			def http = new HTTPBuilder(url)
			http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
			http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
			
			http.request(Method.DELETE) {
				uri.path = "/${index}/${category}/${itemId}"				
				response.success = { resp ->
					log.debug("response status: ${resp}")
				}
			}
		} catch (Exception e) {
			log.error("LoggingElasticSearchService.deleteItem error: ${e}", e)
		}
	}
	
}
