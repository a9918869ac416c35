/*
 * Starts one TDS server for the whole class on an OS-chosen port and stops it after the last test.
 * Each test passes config as a Map, not JSON text, built by config() from fixed values plus
 * overrides. The tests cover a passing comparison, a numeric port, a refused login and a failing
 * query.
 */
package com.prirorio.checks

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import standin.targets.TdsStandIn

class SqlServerCheckServiceTest {

	static TdsStandIn server

	@BeforeClass
	static void startServer() {
		// Port 0 lets the OS choose, and config() reads server.port after start to get the bound
		// port.
		server = new TdsStandIn(port: 0)
		server.start()
	}

	@AfterClass
	static void stopServer() {
		server.stop()
	}

	static Map config(Map overrides = [:]) {
		// toString turns the GString into a String, so the default port is a plain string and
		// portGivenAsNumberConnects covers the numeric case.
		[dbHost: '127.0.0.1', dbPort: "${server.port}".toString(), dbName: 'agent', dbUser: 'sa', dbPassword: 'agent',
			dbQuery: 'select 1;', checkOperator: '==', checkResult: '1'] + overrides
	}

	@Test
	void queryResultPassesComparison() {
		Map result = new SqlServerCheckService().executeCheck([checkId: 1, checkType: 'sqlCheck', config: config()], [:])
		assert result.success == true
		assert result.lastMetric == 1
	}

	@Test
	void portGivenAsNumberConnects() {
		Map result = new SqlServerCheckService().executeCheck([checkId: 1, checkType: 'sqlCheck', config: config(dbPort: server.port)], [:])
		assert result.success == true
	}

	@Test
	void wrongPasswordOrBadQueryFails() {
		Map result = new SqlServerCheckService().executeCheck([checkId: 1, checkType: 'sqlCheck', config: config(dbPassword: 'wrong')], [:])
		assert result.success == false
		assert result.message == 'Error connecting to SQL Server - check host, port, user and password'

		result = new SqlServerCheckService().executeCheck([checkId: 1, checkType: 'sqlCheck', config: config(dbQuery: 'select * from missing_table')], [:])
		assert result.success == false
		// The error must name the table upper-cased, as the server's error text reports it.
		assert result.message.startsWith('error executing sql server check:') && result.message.contains('MISSING_TABLE')
	}
}
