/*
 * Runs a health check against a Redis server, optionally through an SSH tunnel, and reports a
 * success flag, a status message and server statistics. executeCheck reads connection settings
 * from input.config, opens the tunnel if asked, connects with Jedis and authenticates, then runs
 * checkHealth and collectStats on that one connection. With a tunnel and stats enabled it also
 * gathers host stats over the SSH session. The connection and tunnel are torn down in a finally
 * block whatever the outcome.
 */
package com.prirorio.checks

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.util.logging.Log4j

import redis.clients.jedis.Jedis

@Log4j
class RedisCheckService extends AbstractCheckService {

    static transactional = false

    def checkKey = 'prirorio'
    def checkValue = 'ds2lfa56js3lds6'

    @Override
    Map executeCheck(Map input, Map output) {
        // success starts false, so every early exit or caught exception reports failure.
        def rtn = [success:false, message:'', error:null]

        // Declared outside the try blocks so the finally block can close whatever was opened.
        def tunnelPort, tunnelSession
        def conn
        try {
            try {
                def tmpConfig = [:]
                // Config may arrive as JSON text or as a map; with no config the empty map leads
                // to the 'check host' message.
                if(input.config instanceof String)
                    tmpConfig = new JsonSlurper().parseText(input.config)
                else if(input.config)
                    tmpConfig = input.config

                def redisHost = tmpConfig.redisHost
                def redisPort = tmpConfig.redisPort ? tmpConfig.redisPort.toInteger() : 6379
                def redisPassword = tmpConfig.redisPassword
                // Tunnelling happens only when the value is exactly the string 'on'.
                def tunnelOn = tmpConfig.tunnelOn == 'on'

                if(redisHost) {
                    log.debug("doing redis check: ${redisHost}:${redisPort}")
                    //setup a ssh tunnel if required
                    def checkHost, checkPort
                    if(tunnelOn == true) {
                        log.debug('tunneling redis')
                        //we need to do an ssh tunnel - need: sshHost, sshUser, sshPassword or sshPrivateKey, db host and port
                        def tmpSshHost = tmpConfig.sshHost
                        def tmpSshPort = tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22
                        def tmpSshUser = tmpConfig.sshUser
                        def tmpSshPassword = tmpConfig.sshPassword
                        def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, redisHost, redisPort, tmpSshPort, input.privateKey, input.publicKey)
                        tunnelPort = tmpTunnel?.port
                        tunnelSession = tmpTunnel?.session

                        if(tmpTunnel?.success == true) {
                            // Connects to the local end of the tunnel, which forwards to
                            // redisHost:redisPort.
                            checkHost = '127.0.0.1'
                            checkPort = tmpTunnel.port
                        }
                        else
                            rtn.message = 'Error on ssh tunnel'
                    }
                    else {
                        checkHost = redisHost
                        checkPort = redisPort
                    }

                    // A failed tunnel leaves checkHost null, so this branch is skipped and the
                    // 'Error on ssh tunnel' message is kept by the ?: below.
                    if(checkHost && checkPort) {
                        conn = new Jedis(checkHost, checkPort.toInteger())
                        // A null or empty password skips AUTH.
                        if(redisPassword?.length() > 0)
                            conn.auth(redisPassword)

                        def results = checkHealth(conn)
                        // Overall success depends only on the echo round trip; stats problems do
                        // not change it.
                        rtn.success = results.success == true

                        def tmpStats = collectStats(conn)
                        if(tmpStats?.size() > 0) {
                            rtn.lastMetric = tmpStats.dbsize
                            rtn.lastStats = new JsonOutput().toJson(tmpStats)
                        }

                        // Host stats need an SSH session, so they are only gathered when
                        // tunnelling.
                        if(tunnelSession && input.statsEnabled == true) {
                            def tmpBoxStats = collectBoxStats(tunnelSession)
                            log.debug("box stats: ${tmpBoxStats}")
                            if(tmpBoxStats.success == true) {
                                tmpBoxStats.remove('success')
                                rtn.lastBoxStats = new JsonOutput().toJson(tmpBoxStats)
                            }
                        }

                        rtn.message = "redis status: ${results.success == true ? 'Ok' : 'Error'}".toString()
                    }
                    else
                        rtn.message = rtn.message ?: 'Error connecting to redis - check host and port'
                }
                else
                    rtn.message = 'Error connecting to redis - check host'
            }
            catch(e) {
                log.error(e)
                rtn.message = "error connecting to redis: ${e.message}".toString()
                rtn.error = "${e}".toString()
            }
        }
        finally {
            // Cleanup errors are swallowed so they cannot replace the result being returned.
            try { if(conn) conn.close() } catch(e) { }
            try { if(tunnelPort || tunnelSession) SshUtility.disconnectSsh(tunnelSession, tunnelPort) } catch(e) { }
        }

        return rtn
    }

    /**
     * Echoes 'ping' and expects it back; any exception is logged and leaves success and healthy
     * false.
     */
    def checkHealth(conn) {
        def rtn = [success:false, healthy:false]
        try {
            rtn.result = conn.echo('ping')

            rtn.success = rtn.result == 'ping'
            rtn.healthy = rtn.success
        }
        catch(e) {
            log.error(e)
        }

        return rtn
    }

    /**
     * Parses INFO output into a flat map plus dbsize; on an exception it returns whatever was
     * gathered so far.
     */
    def collectStats(conn) {
        def rtn = [:]
        try {
            rtn.dbsize = conn.dbSize()

            def tmpInfo = conn.info()
            if(tmpInfo?.length() > 0) {
                // tokenize treats \r and \n as separate delimiters, so blank lines drop out; '#'
                // section headers are skipped below.
                def tmpLines = tmpInfo.tokenize('\r\n')
                tmpLines?.each {
                    if(it?.length() > 0 && !it.startsWith('#')) {
                        // Splits on every colon, so 'redis_version:6.2.1' maps redis_version to
                        // '6.2.1', but 'a:b:c' keeps only 'b' and a line without a colon maps to
                        // null.
                        def tmpStat = it.tokenize(':')
                        if(tmpStat?.size() > 0) {
                            rtn[tmpStat[0]] = tmpStat[1]
                        }
                    }
                }
            }
        }
        catch(e) {
            log.error(e)
        }


        return rtn
    }


}
