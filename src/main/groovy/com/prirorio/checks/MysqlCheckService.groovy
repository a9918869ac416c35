/*
 * Runs a MySQL health check and returns a result map with success, message, error, start date,
 * metric and JSON-encoded stats. It reads the config from a JSON string or a map and can open an
 * SSH tunnel, then connects through a local port. It runs a query and may compare the first column
 * against an expected value. While the connection is open it also summarises the server process
 * list by database and host, and over a tunnel it can add box stats from the SSH session. The
 * finally block closes the connection and tunnel on every exit, ignoring errors.
 */
package com.prirorio.checks

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.Sql

import java.sql.DriverManager

import org.apache.log4j.Logger

class MysqlCheckService extends AbstractCheckService {

	static checkQueue = "prirorioMySqlCheck"

	// mysql specific stats / process list query
	static statsQuery = "select * from information_schema.processList"

	private static final transient Logger log = Logger.getLogger("com.prirorio.checks.MysqlCheckService")

	@Override
	public Map executeCheck(Map input, Map output) {
		// Defaults to failure, so success is true only when a branch below sets it.
		def rtn = [success: false, message: "", error: null]

		// These three are declared outside the try so the finally block can release them after an
		// exception or an early return.
		def sql = null
		def tunnelPort = null
		def tunnelSession = null
		try {
			def tmpConfig = [:]
			if (input.config instanceof String) {
				tmpConfig = new JsonSlurper().parseText(input.config)
			} else if (input.config) {
				tmpConfig = input.config
			}
			def dbHost = tmpConfig.dbHost
			// When dbPort is missing or empty, the MySQL default port is used.
			def dbPort = tmpConfig.dbPort ? tmpConfig.dbPort.toInteger() : 3306
			def dbName = tmpConfig.dbName
			def dbUser = tmpConfig.dbUser
			def dbPassword = tmpConfig.dbPassword
			// The default query only proves that the connection works.
			def dbQuery = tmpConfig.dbQuery ?: "select 1;"
			def checkOperator = tmpConfig.checkOperator
			def checkResult = tmpConfig.checkResult

			// Only the exact string "on" turns tunnelling on; any other value connects directly.
			def tunnelOn = tmpConfig.tunnelOn == "on"

			if (dbHost && dbName) {
				if (log.isEnabledFor(org.apache.log4j.Priority.DEBUG)) {
					log.debug "doing mysql check: ${dbUser}@${dbHost}:${dbPort} - ${dbQuery}"
				}

				if (tunnelOn == true) {
					log.debug "tunneling mysql"
					def tmpSshHost = tmpConfig.sshHost
					def tmpSshPort = tmpConfig.sshPort && tmpConfig.sshPort?.toString()?.length() > 0 ? tmpConfig.sshPort.toInteger() : 22
					def tmpSshUser = tmpConfig.sshUser
					def tmpSshPassword = tmpConfig.sshPassword

					def tmpTunnel = SshUtility.tunnelSsh(tmpSshHost, tmpSshUser, tmpSshPassword, dbHost, dbPort, tmpSshPort, input.privateKey, input.publicKey)
					tunnelPort = tmpTunnel?.port
					tunnelSession = tmpTunnel?.session
					if (tmpTunnel?.success == true) {
						rtn.startDate = new Date()
						// The tunnel forwards a local port to dbHost:dbPort, so the JDBC
						// connection goes to localhost at that port.
						sql = getMysqlConnection("127.0.0.1", "${tmpTunnel.port}", dbName, dbUser, dbPassword)
					} else {
						rtn.message = "Error creating SSH tunnel to MySQL"
						log.error "Error creating SSH tunnel to MySQL"
						// Returning here still runs finally, which disconnects any partly opened
						// tunnel.
						return rtn
					}
				} else {
					sql = getMysqlConnection(dbHost, dbPort, dbName, dbUser, dbPassword)
					rtn.startDate = new Date()
				}

				if (sql) {
					def tmpResult = sql.firstRow(dbQuery)

					// check and see if we are doing a value comparison for success
					if (checkOperator?.length() > 0 && checkResult?.toString()?.length() > 0) {
						// The value checked is the first column of the first row.
						def tmpVal = tmpResult?.getAt(0)
						rtn.success = CheckUtility.checkResults(tmpVal, checkOperator, checkResult)
						if (!rtn.success) {
							rtn.message = CheckUtility.checkFailMessage(tmpVal, checkOperator, checkResult)
						}
						rtn.lastMetric = tmpVal
					} else {
						// if we get a result, then success
						rtn.success = true
					}

					// get the mysql process list
					// do it before closing the connection
					def tmpStats = collectStats(sql, tmpConfig)
					// The map is empty if collectStats failed before adding any entry.
					if (tmpStats?.size() > 0) {
						rtn.lastStats = new JsonOutput().toJson(tmpStats)
					}

					if (tunnelSession && input.statsEnabled == true) {
						def tmpBoxStats = collectBoxStats(tunnelSession)
						if (log.isEnabledFor(org.apache.log4j.Priority.DEBUG)) {
							log.debug "box stats: ${tmpBoxStats}"
						}
						if (tmpBoxStats.success == true) {
							// The flag is dropped so the stored JSON holds only measurements.
							tmpBoxStats.remove("success")
							rtn.lastBoxStats = new JsonOutput().toJson(tmpBoxStats)
						}
					}
				} else {
					rtn.message = "Error connecting to mysql - check host, port, user and password"
				}
			} else {
				rtn.message = "Error connecting to mysql - check host and database"
			}
		} catch (Exception e) {
			log.error e
			e.printStackTrace()
			rtn.message = "error executing mysql check: ${e.message}".toString()
			rtn.error = "${e}".toString()
		} finally {
			try {
				sql.close()
			} catch (Exception e) {
				// ignore close errors
			}
			try {
				// Disconnect is attempted whenever either part of the tunnel was obtained.
				if(tunnelPort || tunnelSession) {
					SshUtility.disconnectSsh(tunnelSession, tunnelPort)
				}
			} catch (Exception e) {
				// ignore disconnect errors
			}
		}
		return rtn
	}

	// aggregates stats from the mysql process list
	def collectStats(sql, config) {
		// On an exception the entries already added are still returned.
		def stats = [:]
		try {
			def processList = sql.rows(statsQuery)

			// extract relevant and aggregated bits of info
			def slowCutoff = config.slowCutoff ?: 5000
			stats.connectionCount = processList?.size() ?: 0
			// Rows with null info have no running statement, so they never count as slow; for
			// example, with a cutoff of 5000, a row with time 6000 counts.
			stats.slowCount = processList.findAll { it.time > slowCutoff && it.info != null && it.db != "information_schema" }?.size() ?: 0
			def dbList = processList.collect { it.db }?.unique()
			def dbCounts = [:]
			dbList?.each {
				if (it != null) {
					// For rows with db values a, a, b and null, dbCounts becomes [a:2, b:1] and
					// dbCount is 2.
					def count = processList.findAll { pit -> pit.db == it }?.size() ?: 0
					dbCounts[it] = count
				}
			}
			stats.dbCounts = dbCounts
			stats.dbCount = dbCounts?.size()

			// distinct queries prefixed with their db, skipping the stats query itself
			def queryList = processList.findAll { it.info != null && it.db != "information_schema" && it.info != statsQuery}?.collect { "${it.db} ${it.info}" }?.unique()
			stats.queryList = queryList
			stats.queryCount = queryList?.size()

			// distinct slow queries
			def slowQueryList = processList.findAll { it.info != null && it.db != "information_schema" && it.time > slowCutoff }?.collect { it.info }?.unique()
			stats.slowQueryList = slowQueryList

			// The port is stripped from host, so connections from one client with different ports
			// group together; "app1:51234" becomes "app1".
			def hostList = processList.collect { it.host.tokenize(":")[0] }?.unique()
			def hostCounts = [:]
			hostList?.each {
				if (it != null) {
					def count = processList.findAll { pit -> pit.host.tokenize(":")[0] == it }?.size() ?: 0
					hostCounts[it] = count
				}
			}

			stats.hostCount = hostCounts?.size()
			stats.hostCounts = hostCounts

			if (log.isEnabledFor(org.apache.log4j.Priority.DEBUG)) {
				log.debug "stats: ${stats}"
			}
		} catch (Exception e) {
			log.error e
			e.printStackTrace()
		}
		return stats
	}

	def getMysqlConnection(dbHost, dbPort, dbName, dbUser, dbPassword) {
		def rtn = null
		try {
			if (log.isEnabledFor(org.apache.log4j.Priority.DEBUG)) {
				log.debug "${DriverManager.getDrivers().toList().each{it.dump()}}"
			}
			// Connect and socket timeouts are 20 seconds each at the driver level.
			def tmpConn = "jdbc:mysql://${dbHost}:${dbPort}/${dbName}?connectTimeout=20000&socketTimeout=20000"
			// A missing driver class throws here and lands in the catch, so null is returned.
			def driver = Class.forName('com.mysql.jdbc.Driver').newInstance()
			if (!driver) {
				log.warn("MySQL driver class not found")
				return rtn
			}
			rtn = Sql.newInstance(tmpConn, dbUser, dbPassword, "com.mysql.jdbc.Driver")
			// Each statement this Sql object creates later gets a 10-second query timeout.
			rtn.withStatement { stmt -> stmt.queryTimeout = 10 }
		} catch (Exception e) {
			// Any failure yields null, which executeCheck reports as a connection error.
			log.error e
		}
		return rtn
	}
}
