/*
 * Runs one configured database check. It reads settings from a JSON string or a map, opens a JDBC
 * connection either directly or through a local SSH port forward, runs one query, and can judge
 * the first column of the first row. executeCheck drives the whole path, and getOracleConnection
 * only builds the connection. The result map carries success, message, error and, when a
 * comparison ran, the measured value. The connection and any tunnel are released in the finally
 * block before the map is returned.
 */
package com.prirorio.checks

import groovy.util.logging.Log4j

@Log4j
class OracleCheckService extends AbstractCheckService {

    static checkQueue = 'prirorioOracleCheck'

    Map executeCheck(Map input, Map output) {
        // Starts as a failure, so an early exit or a caught exception reports success false.
        def rtn = [success: false, message: '', error:null]
        // These are declared outside the try blocks so the finally block can still reach them
        // after an exception.
        def sql = null
        def tunnelPort = null
        def tunnelSession = null
        try {
            try {
                // config
                def tmpConfig = [:]
                if (input.config instanceof String) {
                    tmpConfig = new groovy.json.JsonSlurper().parseText(input.config)
                } else if (input.config){
                    tmpConfig = input.config
                }

                def dbHost = tmpConfig.dbHost
                // A missing or empty port falls back to the string "3306".
                def dbPort = (tmpConfig.dbPort) ?: "3306"
                def dbName = tmpConfig.dbName
                def dbUser = tmpConfig.dbUser
                def dbPassword = tmpConfig.dbPassword
                def dbQuery = (tmpConfig.dbQuery) ?: "select 1;"
                def checkOperator = tmpConfig.checkOperator
                def checkResult = tmpConfig.checkResult
                // Only the exact string "on" turns the tunnel on; any other value, including a
                // boolean true, leaves it off.
                def tunnelOn = (tmpConfig.tunnelOn == "on") ? true : false

                // connect
                if (dbHost && dbName) {
                    //tunnel
                    if (tunnelOn == true) {
                        def tmpSshHost = tmpConfig.sshHost
                        def tmpSshPort = (tmpConfig.sshPort) ? tmpConfig.sshPort.toInteger() : 22
                        def tmpSshUser = tmpConfig.sshUser
                        def tmpSshPassword = tmpConfig.sshPassword

                        // 1. connect via local port forwarding
                        def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, dbHost, dbPort, tmpSshPort, input.privateKey, input.publicKey)
                        // Port and session are kept even when the tunnel reports failure, so the
                        // finally block can still tear down a partly built tunnel.
                        tunnelPort = tmpTunnel?.port
                        tunnelSession = tmpTunnel?.session
                        if (tmpTunnel?.success == true) {
                            // 2. make database connection
                            rtn.startDate = new Date()
                            sql = getOracleConnection("127.0.0.1", "${tmpTunnel.port}", dbName, dbUser, dbPassword)
                        }
                    }
                    else {
                        // 1. make database connection
                        sql = getOracleConnection(dbHost, dbPort, dbName, dbUser, dbPassword)
                    }

                    // 2. execute query
                    if (sql) {
                        def tmpResult = sql.firstRow(dbQuery)
                        // Safe navigation sends a null or empty operator to the else branch, where
                        // any query that ran without throwing counts as success.
                        if (checkOperator?.length() > 0) {
                            log.debug("checking ${tmpResult[0]} ${checkOperator} ${checkResult}")
                            def tmpVal = tmpResult[0]
                            rtn.success = CheckUtility.checkResults(tmpResult[0], checkOperator, checkResult)
                            rtn.lastMetric = tmpVal
                        }
                        else {
                            rtn.success = true
                        }
                    }
                } else {
                    // Without both host and name, no connection is attempted and success stays
                    // false.
                    rtn.message = "Invalid connection parameters"
                }
            } catch (Exception e) {
                log.error(e)
                e.printStackTrace()
                // The message holds readable text, while error keeps the exception's own string
                // form.
                rtn.message = "error executing oracle check: ${e.message}".toString()
                rtn.error = "${e}".toString()
            }
        } finally {
            // close connection
            try { sql.close() } catch (Exception e) {}
            // disconnect tunnel
            try { if (tunnelPort || tunnelSession) { SshUtility.disconnectSsh(tunnelSession, tunnelPort) } } catch (Exception e) {}
        }

        return rtn
    }

    def checkResultSet(results, operator, value) {
        def rtn = false
        try {
            if (rs.next()) {
            }
        } catch (Exception e) { }
    }

    /**
     * Builds a JDBC URL from host, port and name, using 3306 when the port is empty. Any failure
     * is logged and null is returned, so executeCheck skips the query and reports failure with an
     * empty message.
     */
    def getOracleConnection(dbHost, dbPort, dbName, dbUser, dbPassword) {
        def rtn = null
        try {
            def tmpConn = "jdbc:mysql://${dbHost}:${(dbPort?.length() > 0) ? dbPort : "3306"}/${dbName}"
            rtn = groovy.sql.Sql.newInstance(tmpConn, dbUser, dbPassword, "com.mysql.jdbc.Driver")
        } catch (Exception e) {
            log.error(e)
        }
        return rtn
    }
}
