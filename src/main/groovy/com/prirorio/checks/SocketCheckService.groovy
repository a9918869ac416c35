/*
 * Checks that a TCP endpoint described by a config map or JSON string accepts a connection,
 * reporting the outcome as a map with success, message, error and startDate. executeCheck reads
 * host, port and optional send/match settings, and if the tunnel is on it opens one through
 * SshUtility and redirects the connection to the local tunnel port. It then connects, optionally
 * writes one line, and optionally reads one line to match against. The socket is closed in an
 * inner finally block and any tunnel is torn down in an outer one, so cleanup runs whether the
 * check passes, fails or throws.
 */
package com.prirorio.checks

import groovy.json.JsonSlurper
import org.apache.log4j.Logger

/**
 * Basic Socket Service making a socket connection with the configuration details provided in input.
 */
class SocketCheckService extends AbstractCheckService {

    def static SOCKET_CONNECTION_TIMEOUT = 10 * 1000
    /**
     * Read timeout in milliseconds (20 s); a read that waits longer throws and ends up as a socket
     * error below.
     */
    def static SOCKET_TIMEOUT = 20 * 1000
    private static final Logger log = Logger.getLogger('com.prirorio.checks.SocketCheckService')

    Map executeCheck(Map input, Map output) {
        def rtn = [success: false, message: '', error: null]
        def tunnelPort = null
        def tunnelSession = null
        try {
            def tmpConfig = [:]
            if (input.config instanceof String) {
                tmpConfig = new JsonSlurper().parseText(input.config)
            } else if (input.config) {
                tmpConfig = input.config
            }
            def checkHost = tmpConfig.host
            // A port of "8080" becomes 8080, while a missing or zero port falls back to 80.
            def checkPort = tmpConfig.port?.toInteger() ?: 80
            def tmpSend = tmpConfig.send
            def tmpResponse = tmpConfig.responseMatch
            def tunnelOn = tmpConfig.tunnelOn == 'on'

            //is tunnel turned on? Establish ssh tunnel
            if (tunnelOn == true) {
                def tmpSshHost = tmpConfig.sshHost
                def tmpSshPort = tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22
                def tmpSshUser = tmpConfig.sshUser
                def tmpSshPassword = tmpConfig.sshPassword
                def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, checkHost, checkPort, tmpSshPort, input.privateKey, input.publicKey)
                tunnelPort = tmpTunnel?.port
                tunnelSession = tmpTunnel?.session
                if (tmpTunnel?.success == true) {
                    //reroute the host and port to the newly established ssh tunnel
                    checkHost = '127.0.0.1'
                    checkPort = tmpTunnel.port
                } else {
                    // Execution still continues and tries the original host and port directly, and
                    // the socket result then replaces this message.
                    rtn.message = 'tunnel error - failed to connect'
                }
            }

            //execute Socket request
            Socket client = null
            try {
                // Recorded before connecting, so it marks the start of the connection attempt
                // itself.
                rtn.startDate = new Date()
                client = new Socket()
                client.connect(new InetSocketAddress(checkHost, checkPort), SOCKET_CONNECTION_TIMEOUT)
                client.setSoTimeout(SOCKET_TIMEOUT)

                if (tmpSend) {
                    // Autoflush is on, so println sends the line straight away.
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true)
                    out.println(tmpSend)
                    out.flush()
                }
                if (tmpResponse) {
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(client.inputStream))
                    String response = inputReader.readLine()
                    // Only the first line is read, and the match is a case-insensitive substring
                    // test: for example, "+OK Ready" matches "ok".
                    if (response?.toLowerCase().indexOf(tmpResponse.toLowerCase()) > -1) {
                        rtn.success = true
                        rtn.message = "Socket - matched ${tmpResponse}".toString()
                    } else {
                        rtn.message = 'Socket - match not found'
                    }
                } else {
                    rtn.message = "Socket Connected"
                    rtn.success = true
                }
            } finally {
                if (client?.isConnected()) {
                    client.close()
                }
            }
        } catch (Exception e) {
            // success stays false, so connection refusals, timeouts and tunnel exceptions all
            // report as failures.
            rtn.message = "socket error: ${e.message}".toString()
            rtn.error = "${e.message}".toString()
        } finally {
            try {
                // Teardown runs if either the port or the session was set, and its errors are
                // ignored so the result is still returned.
                if (tunnelPort || tunnelSession) {
                    SshUtility.disconnectSsh(tunnelSession, tunnelPort)
                }
            } catch (Exception e) {
                //ignore
            }
        }

        return rtn
    }
}
