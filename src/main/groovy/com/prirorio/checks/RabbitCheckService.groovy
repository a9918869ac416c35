/*
 * Runs a RabbitMQ health check from a config given as a JSON string or a map, connecting straight
 * to the broker or through an SSH tunnel. executeCheck opens an AMQP connection, optionally pulls
 * the queue list from the management HTTP API through getStats, then passively declares one named
 * queue to read its message count. That count is compared against the configured operator and
 * expected result. The finally block always closes the connection and both tunnels, whichever step
 * failed.
 */
package com.prirorio.checks

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.ConnectionFactory
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.util.logging.Log4j
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method

@Log4j
class RabbitCheckService extends AbstractCheckService {

	static transactional = false
    /**
     * Timeouts in milliseconds used by getStats: 10 seconds to connect and 20 seconds to wait for
     * data.
     */
    def static WEB_CONNECTION_TIMEOUT=10*1000
    def static WEB_SOCKET_TIMEOUT=20*1000

    @Override
	Map executeCheck(Map input,Map output) {
        // Result map returned to the caller; success stays false unless a branch below sets it, so
        // any early exit reports failure.
        def rtn=[success:false,message:'',error:null]
        // Declared outside the try blocks so the finally block can release whatever was opened
        // before an error.
        def tunnelPort=null
        def tunnelSession=null
        def tunnelPortApi=null
        def tunnelSessionApi=null
        def tmpConnection=null
        // The inner catch turns exceptions into the result message, while the outer finally does
        // cleanup on every path.
        try {
            try {
                def tmpConfig=[:]
                // A missing config leaves an empty map, so host is null and the check ends with
                // "invalid rabbit host".
                if(input.config instanceof String) {
                    tmpConfig = new JsonSlurper().parseText(input.config)
                } else if(input.config) {
                    tmpConfig=input.config
                }
                def rabbitHost=tmpConfig.host
                // Falls back to 5672 for AMQP and 15672 for the management API when no port is
                // configured.
                def rabbitPort=tmpConfig.port?tmpConfig.port.toInteger():5672
                def rabbitApiPort=tmpConfig.apiPort?tmpConfig.apiPort.toInteger():15672
                def checkOperator=tmpConfig.checkOperator
                def checkResult=tmpConfig.checkResult
                // Only the exact string 'on' enables the tunnel or the API stats; any other value
                // disables them.
                def tunnelOn=tmpConfig.tunnelOn=='on'
                def apiOn=tmpConfig.apiOn=='on'
                if(rabbitHost) {
                    ConnectionFactory factory = new ConnectionFactory()

                    if(tunnelOn==true) {
                        log.debug("tunneling rabbitmq")
                        def tmpSshHost=tmpConfig.sshHost
                        def tmpSshPort=tmpConfig.sshPort?tmpConfig.sshPort.toInteger():22
                        def tmpSshUser=tmpConfig.sshUser
                        def tmpSshPassword=tmpConfig.sshPassword
                        // The tunnel result is read only for port, session and success; port and
                        // session are kept even on failure so the finally block can disconnect
                        // them.
                        def tmpTunnel=SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, rabbitHost, rabbitPort, tmpSshPort, input.privateKey, input.publicKey)
                        tunnelPort=tmpTunnel?.port
                        tunnelSession=tmpTunnel?.session
                        // On tunnel failure tmpConnection stays null, so none of the checks below
                        // run and success remains false.
                        if(tmpTunnel?.success==true) {
                            // set to localhost port
                            factory.setHost("127.0.0.1")
                            if(tmpConfig.vhost) {
                                factory.setVirtualHost(tmpConfig.vhost)
                            }
                            // The factory targets the local end of the tunnel rather than
                            // rabbitHost.
                            factory.setPort(tmpTunnel.port)
                            if(tmpConfig.username) {
                                factory.setUsername(tmpConfig.username)
                            }
                            if(tmpConfig.password) {
                                factory.setPassword(tmpConfig.password)
                            }
                            if(tmpConfig.heartbeat) {
                                // The requested heartbeat defaults to 50 when the config gives
                                // none.
                                factory.setRequestedHeartbeat(tmpConfig.heartbeat)
                            } else {
                                factory.setRequestedHeartbeat(50)
                            }
                            // startDate is recorded only on the tunnelled path, just before
                            // connecting.
                            rtn.startDate=new java.util.Date()
                            tmpConnection = factory.newConnection()
                            if(apiOn==true) {
                                // tunnel to api
                                def tmpTunnelApi=SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, rabbitHost, rabbitApiPort, tmpSshPort, input.privateKey, input.publicKey)
                                tunnelPortApi=tmpTunnelApi?.port
                                tunnelSessionApi=tmpTunnelApi?.session
                                // A failed API tunnel only turns off the stats step; the queue
                                // check still runs.
                                if(tmpTunnelApi?.success!=true) {
                                    apiOn=false
                                }
                            }
                        } else {
                            rtn.message="tunnel error - failed to connect"
                        }
                    } else {
                        factory.setHost(rabbitHost)
                        if(tmpConfig.vhost) {
                            factory.setVirtualHost(tmpConfig.vhost)
                        }
                        factory.setPort(rabbitPort)
                        if(tmpConfig.username) {
                            factory.setUsername(tmpConfig.username)
                        }
                        if(tmpConfig.password) {
                            factory.setPassword(tmpConfig.password)
                        }
                        if(tmpConfig.heartbeat) {
                            factory.setRequestedHeartbeat(tmpConfig.heartbeat)
                        } else {
                            factory.setRequestedHeartbeat(50)
                        }
                        tmpConnection = factory.newConnection()
                    }

                    //based on rabbit stats, return count, consumers, etc.
                    if(tmpConnection) {
                        // get stats through Rabbit Api if on
                        if(apiOn==true) {
                            // use localhost and local ssh port if tunneled
                            def tmpApiHost=(tunnelOn==true?"127.0.0.1":rabbitHost)
                            // When tunnelled, the API is reached through the second tunnel's local
                            // port, not through rabbitApiPort.
                            def tmpApiPort=(tunnelOn==true?tunnelPortApi:rabbitApiPort)
                            // getStats returns a two-key map, so lastStats gets both its success
                            // flag and its stats serialized as JSON.
                            def tmpStats=getStats(tmpApiHost, tmpApiPort, tmpConfig.username, tmpConfig.password)
                            if(tmpStats?.size()>0) {
                                rtn.lastStats=new JsonOutput().toJson(tmpStats)
                            }
                        }
                        // get count from specific queue
                        def tmpCheckOn=tmpConfig.queueCheckOn=='on'
                        // Without an enabled check and a queue name, a working connection alone
                        // counts as success.
                        if(tmpCheckOn==true && tmpConfig.queueCheckName) {
                            def tmpCheckQueue=tmpConfig.queueCheckName

                            def tmpCount=[:]
                            // todo:  could add failure if 0 consumers...
                            AMQP.Queue.DeclareOk dok = tmpConnection.createChannel().queueDeclarePassive(tmpCheckQueue)
                            tmpCount=dok.getMessageCount()
                            log.debug("rabbit count: ${tmpCount}")
                            // For example, a queue named orders holding 12 messages gives the
                            // message "orders count: 12".
                            rtn.message="${tmpCheckQueue} count: ${tmpCount}".toString()
                            rtn.lastMetric=tmpCount
                            if (checkOperator?.length()>0) {
                                // do a check against success patterns/conditions
                                rtn.success = CheckUtility.checkResults(tmpCount,checkOperator,checkResult)
                                if(!rtn.success) {
                                    rtn.message = CheckUtility.checkFailMessage(tmpCount,checkOperator,checkResult)
                                }
                            } else {
                                // With no operator, any readable count passes.
                                rtn.success = true
                            }
                        } else {
                            rtn.success = true
                        }
                        // box stats - can execute even if another check failed
                        if(tunnelSession && input.statsEnabled==true) {
                            def tmpBoxStats=collectBoxStats(tunnelSession)
                            log.debug("box stats: ${tmpBoxStats}")
                            if(tmpBoxStats.success==true) {
                                // The success flag is removed so only the gathered figures are
                                // stored.
                                tmpBoxStats.remove("success")
                                rtn.lastBoxStats=new JsonOutput().toJson(tmpBoxStats)
                            }
                        }
                    }
                } else {
                    rtn.message="invalid rabbit host"
                }
            } catch(Exception e) {
                log.error(e)
                e.printStackTrace()
                // Any exception leaves success false and puts both the message and the exception
                // text into the result.
                rtn.message="error connecting to rabbit: ${e.message}".toString()
                rtn.error="${e}".toString()
            }
        } finally {
            // close the connection and clean up
            try { if(tmpConnection) { tmpConnection.close() } } catch(Exception e) {}
            try { if(tunnelPort || tunnelSession) { SshUtility.disconnectSsh(tunnelSession, tunnelPort) } } catch(Exception e) {}
            try { if(tunnelPortApi || tunnelSessionApi) { SshUtility.disconnectSsh(tunnelSessionApi, tunnelPortApi) } } catch(Exception e) {}
        }
        return rtn
    }

    /**
     * Queries the management API queue list and returns [success, stats], where stats holds
     * queueCount and queueList once a response is parsed.
     */
    def getStats(host,port,username,password) {
        def rtn=[success:false,stats:[:]]
        try {

            // The management API is called over plain HTTP on the given host and port.
            def url="http://${host}:${port}"
            def http = new HTTPBuilder( url )
            http.getClient().getParams().setParameter("http.connection.timeout", new Integer(WEB_CONNECTION_TIMEOUT))
            http.getClient().getParams().setParameter("http.socket.timeout", new Integer(WEB_SOCKET_TIMEOUT))
            def tmpResponse=null
            // perform a GET request, expecting JSON response data
            http.request( Method.GET, ContentType.TEXT) {
              uri.path = '/api/queues'
              // the management API answers only requests that accept JSON
              headers.'Accept' = 'application/json'

              // basic auth header when credentials are given
              if(username?.length()>0 && password?.length()>0) {
                  def creds="${username}:${password}"
                  // Builds a Basic header from username:password encoded as Base64, and only when
                  // both values are non-empty.
                  headers.'Authorization' = "Basic ${creds.getBytes().encodeBase64().toString()}".toString()
              }
              
              // response handler for a success response code.
              response.success = { resp, reader ->
                // the reader can only be read once
                def tmpText=reader.text
                log.debug("rabbit got: ${tmpText}")
                rtn.success=true
                // keep the raw JSON text for parsing below
                tmpResponse=tmpText
              }

              // handler for any failure status code:
              response.failure = { resp ->
                log.error("rabbit error: ${resp.data}")
              }
            }
            // parse the queue list from the response
            if(tmpResponse) {
                // The API returns a JSON array with one object per queue, so each element yields
                // one entry.
                def tmpMap = new JsonSlurper().parseText(tmpResponse)
                if(tmpMap) {
                    def queueList=[]
                    tmpMap?.each {
                        // A queue with no message, consumer or ingress figures gets 0 for each;
                        // outRate has no default and may be null.
                        queueList << [name:it.name,status:it.state,count:it.messages?:0,consumers:it.consumers?:0,inRate:it.backing_queue_status?.avg_ingress_rate?:0,outRate:it.backing_queue_status?.avg_egress_rate]
                    }
                    rtn.stats.queueCount=queueList.size()
                    rtn.stats.queueList=queueList
                }
            } 

        } catch(Exception e) {
            // success reflects only the HTTP response, so a parse error here still leaves it true
            // with empty stats.
            log.error("getStats error: ${e}")
            log.error(e)
        }
        return rtn
    }
}
