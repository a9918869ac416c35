/*
 * Runs a SQL Server health check, reaching the server either directly or through an SSH tunnel,
 * and reports the outcome as a result map. Config arrives as JSON text or an already-parsed map.
 * It supplies the host, credentials and query, plus an optional operator and expected value. The
 * query's first column of the first row is either compared with the expected value or, with no
 * comparison set, any query that runs counts as success. The finally block always attempts to
 * close the JDBC connection and tear down any tunnel that was opened.
 */
package com.prirorio.checks

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.Sql
import org.apache.log4j.Logger
import org.apache.log4j.Priority

class SqlServerCheckService extends AbstractCheckService {

    static def checkQueue = 'prirorioSqlServerCheck'

    private static final transient Logger log = Logger.getLogger('com.prirorio.checks.SqlServerCheckService')

    @Override
    Map executeCheck(Map input, Map output) {
        // Starts as a failure, and each failing branch below only fills in message, so the caller
        // must check success rather than the message.
        def rtn = [success:false, message:'', error:null]
        def sql = null
        def tunnelPort = null
        def tunnelSession = null
        try {
            def tmpConfig = [:]
            // Any falsy config leaves an empty map, so dbHost and dbName are missing and the
            // result becomes 'Invalid connection parameters'.
            if (input.config instanceof String) {
                tmpConfig = new JsonSlurper().parseText(input.config)
            } else if (input.config){
                tmpConfig = input.config
            }
            def dbHost = tmpConfig.dbHost
            def dbPort = tmpConfig.dbPort ?: '1433'
            def dbName = tmpConfig.dbName
            def dbUser = tmpConfig.dbUser
            def dbPassword = tmpConfig.dbPassword
            def dbQuery = tmpConfig.dbQuery ?: 'select 1;'
            def checkOperator = tmpConfig.checkOperator
            def checkResult = tmpConfig.checkResult
            // Only the exact string 'on' enables tunnelling; a boolean true would not equal 'on'.
            def tunnelOn = tmpConfig.tunnelOn == 'on'

            if (dbHost && dbName) {
                if (log.isEnabledFor(Priority.DEBUG)) {
                    log.debug("doing sql server check: $dbUser@$dbHost:$dbPort - $dbQuery")
                }

                if (tunnelOn == true) {
                    //-- tunnel via ssh
                    def tmpSshHost = tmpConfig.sshHost
                    def tmpSshPort = tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22
                    def tmpSshUser = tmpConfig.sshUser
                    def tmpSshPassword = tmpConfig.sshPassword
                    def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, dbHost, dbPort.toInteger(), tmpSshPort, input.privateKey, input.publicKey)
					// Port and session are captured before the success test so the finally block
					// can disconnect even a partly opened tunnel.
					tunnelPort = tmpTunnel?.port
					tunnelSession = tmpTunnel?.session
                    if (tmpTunnel?.success == true) {
                        rtn.startDate = new Date()
                        // Connects to the local end of the forwarded port on loopback instead of
                        // dbHost.
                        sql = getSqlServerConnection("127.0.0.1", "${tmpTunnel.port}", dbName, dbUser, dbPassword)
                    } else {
                        rtn.message = 'Error on ssh tunnel'
                    }

                } else {
                    sql = getSqlServerConnection(dbHost, dbPort, dbName, dbUser, dbPassword)
                }

                if (sql) {
                    //-- execute query
                    def tmpResult = sql.firstRow(dbQuery)
                    // Compares only when both operator and expected value are non-empty; otherwise
                    // reaching here without an exception is success.
                    if (checkOperator?.length() > 0 && checkResult?.toString()?.length() > 0) {
                        if (log.isEnabledFor(Priority.DEBUG)) {
                            log.debug("checking ${tmpResult?.getAt(0)} $checkOperator $checkResult")
                        }
                        def tmpVal = tmpResult?.getAt(0)
                        rtn.success = CheckUtility.checkResults(tmpVal, checkOperator, checkResult)
                        // Stores the raw first-column value so the measured metric is reported
                        // even when the comparison fails.
                        rtn.lastMetric = tmpVal
                    } else {
                        rtn.success = true
                    }
                    //-- box stats?
                    if (tunnelSession && input.statsEnabled == true) {
                        def tmpBoxStats = collectBoxStats(tunnelSession)
                        if (log.isEnabledFor(Priority.DEBUG)) {
                            log.debug("box stats: ${tmpBoxStats}")
                        }
                        if (tmpBoxStats.success == true) {
                            tmpBoxStats.remove('success')
                            rtn.lastBoxStats = new JsonOutput().toJson(tmpBoxStats)
                        }
                    }

                } else {
                    rtn.message = 'Error connecting to SQL Server - check host, port, user and password'
                }
            } else {
                rtn.message = 'Invalid connection parameters'
            }

        } catch (Exception ex) {
            // Exceptions are turned into a failed result carrying the message and error text,
            // never rethrown to the caller.
            log.error(ex)
            ex.printStackTrace()
            rtn.message = "error executing sql server check: ${ex.message}".toString()
            rtn.error = "$ex".toString()
        } finally {
            // Each cleanup step has its own try, so a failing close cannot skip the tunnel
            // disconnect.
            try {
                sql.close()
            } catch (Exception ex2){}
            try {
				if (tunnelPort || tunnelSession) {
                    SshUtility.disconnectSsh(tunnelSession, tunnelPort)
	            }
            } catch (Exception ex2) {}
        }

        return rtn

    }

    def checkResultSet(results, operator, value) {
        def rtn = false
        try {
            if (rs.next()) {
            }
        } catch (Exception ex) {
        }
    }

    def getSqlServerConnection(def dbHost, def dbPort, def dbName, def dbUser, def dbPassword) {
        def rtn = null
        try {
            def tmpConn = "jdbc:jtds:sqlserver://${dbHost}:${dbPort?.toString()?.length() > 0 ? dbPort : '1433'}/${dbName}"
            rtn = Sql.newInstance(tmpConn, dbUser, dbPassword, "net.sourceforge.jtds.jdbc.Driver")
        } catch (Exception ex) {
            log.error(ex)
        }
        return rtn
    }
}
