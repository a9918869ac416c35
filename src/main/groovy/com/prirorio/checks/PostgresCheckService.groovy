/*
 * Runs a configured SQL query against a PostgreSQL database and reports whether its first value
 * passes a comparison. executeCheck reads its settings from input.config, which may be a JSON
 * string or a map. It can open an SSH tunnel through SshUtility, gets a connection from
 * getPostgresConnection, and compares the first column of the first row using CheckUtility. The
 * connection and any tunnel are released in the finally block.
 */
package com.prirorio.checks

import groovy.sql.Sql
import groovy.util.logging.Log4j

import java.sql.DriverManager

@Log4j
class PostgresCheckService extends AbstractCheckService {

	static checkQueue = 'prirorioPostgresCheck'

	/** {"dbHost":"","dbPort":"5432","dbName":"","dbUser":"","dbPassword":"","dbQuery":"select 1;","checkOperator":"==","checkResult":1} */
	@Override
	Map executeCheck(Map input, Map output) {
		def rtn = [success:false, message:'', error:null]
		def sql = null
		def tunnelPort = null
		def tunnelSession = null
		try {
			def tmpConfig = [:]
			if (input.config instanceof String) {
				tmpConfig = new groovy.json.JsonSlurper().parseText(input.config)
			} else if (input.config) {
				tmpConfig = input.config
			}
			def dbHost = tmpConfig.dbHost
			// A missing or blank port falls back to 5432, and toInteger accepts the string form,
			// such as "5432".
			def dbPort = (tmpConfig.dbPort ? tmpConfig.dbPort.toInteger() : 5432)
			def dbName = tmpConfig.dbName
			def dbUser = tmpConfig.dbUser
			def dbPassword = tmpConfig.dbPassword
			def dbQuery = (tmpConfig.dbQuery ? tmpConfig.dbQuery : 'select 1;')
			def checkOperator = tmpConfig.checkOperator
			def checkResult = tmpConfig.checkResult
			// Tunnelling is used only when the value is exactly the string 'on'.
			def tunnelOn = (tmpConfig.tunnelOn=='on')
			if (dbHost && dbName) {
				log.debug("doing postgres check: ${dbUser}@${dbHost}:${dbPort} - ${dbQuery}")
				if (tunnelOn==true) {
					log.debug("tunneling postgres")
					def tmpSshHost = tmpConfig.sshHost
					def tmpSshPort = (tmpConfig.sshPort ? tmpConfig.sshPort.toInteger() : 22)
					def tmpSshUser = tmpConfig.sshUser
					def tmpSshPassword = tmpConfig.sshPassword
					def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, dbHost, dbPort, tmpSshPort, input.privateKey, input.publicKey)
					tunnelPort = tmpTunnel?.port
					tunnelSession = tmpTunnel?.session
					if (tmpTunnel?.success==true) {
						rtn.startDate = new Date()
						// The tunnel forwards a local port to dbHost:dbPort, so the connection
						// goes to the loopback address on that port.
						sql = getPostgresConnection('127.0.0.1', "${tmpTunnel.port}", dbName, dbUser, dbPassword)
					} else {
						rtn.message = 'Error on ssh tunnel'
					}
				} else {
					sql = getPostgresConnection(dbHost, dbPort, dbName, dbUser, dbPassword)
				}
				if (sql) {
					def tmpResult = sql.firstRow(dbQuery)
					// An empty checkResult skips the comparison, so the check succeeds whenever
					// the query runs.
					if (checkOperator?.length() > 0 && checkResult?.toString()?.length() > 0) {
						log.debug("checking ${tmpResult?.getAt(0)} ${checkOperator} ${checkResult}")
						def tmpVal = tmpResult?.getAt(0)
						rtn.success = CheckUtility.checkResults(tmpVal, checkOperator, checkResult)
						rtn.lastMetric = tmpVal
					} else {
						rtn.success = true
					}
				} else {
					rtn.message = 'Error connecting to PostgreSQL - check host, port, user and password'
				}
			} else {
				rtn.message = 'Invalid connection parameters'
			}
		} catch (Exception e) {
			log.error(e)
			e.printStackTrace()
			rtn.message = "error executing postgres check: ${e.message}".toString()
			rtn.error = "${e}".toString()
		} finally {
			// Each cleanup step has its own try, so a failure closing the connection still lets
			// the tunnel be torn down and leaves rtn unchanged.
			try { sql.close() } catch (Exception e) {}
			try { if (tunnelPort || tunnelSession) { SshUtility.disconnectSsh(tunnelSession, tunnelPort) } } catch (Exception e) {}
		}
		return rtn
	}

	def checkResultSet(results, operator, value) {
		def rtn = false

		try {
			if (rs.next()) {
				
			}
		} catch (Exception e) {

		}
		return null
	}

	/**
	 * Returns a Sql instance, or null on any exception, which executeCheck reports as a connection
	 * error.
	 */
	def getPostgresConnection(dbHost, dbPort, dbName, dbUser, dbPassword) {
		def rtn = null
		try {
			log.debug("${DriverManager.getDrivers().toList().each{ it.dump() }}")

			def tmpConn = "jdbc:postgresql://${dbHost}:${dbPort}/${dbName}"

			def d = Class.forName('org.postgresql.Driver').newInstance()

			if (!d) {
				log.warn("Postgres driver class not found")
				return rtn
			}

			rtn = Sql.newInstance(tmpConn, dbUser, dbPassword, 'org.postgresql.Driver')
		} catch (Exception e) {
			log.error(e)
		}
		return rtn
	}

}
