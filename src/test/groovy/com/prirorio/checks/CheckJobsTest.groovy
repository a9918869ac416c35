/*
 * Each test resolves a check type to its class, builds the check by reflection and runs it against
 * a real endpoint, then asserts on the result map's success, message, lastMetric, lastStats or
 * lastBoxStats. The endpoints are either in-process servers started on a port from freePort(), or
 * local services that assumeListening() probes first. Most tests then run the same check against a
 * port with nothing listening, to cover the failure message. Servers are stopped in finally
 * blocks, so the failure run always comes after the stop.
 */
package com.prirorio.checks

import com.ixdavex.agent.monitoring.QueueService
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.junit.Assume
import org.junit.Test
import standin.targets.ElasticSearchStandIn
import standin.targets.MongoStandIn
import standin.targets.RiakStandIn

/**
 * Each check job run as CheckRunner runs it: the class QueueService maps the type to, loaded by
 * name, with the config as JSON text. The service-backed jobs expect the local services on their
 * default ports with the agent/agent account, and are skipped when a port is closed.
 */
class CheckJobsTest {

	/**
	 * Class.forName throws if the type maps to a class missing from com.prirorio.checks, and
	 * newInstance needs a no-argument constructor. The config is serialised to JSON text, so
	 * numbers and strings reach the check as JSON types.
	 */
	static Map run(String checkType, Map config) {
		String checkClass = new QueueService(null).checkClassForType(checkType)
		def checker = Class.forName('com.prirorio.checks.' + checkClass).newInstance()
		return checker.executeCheck([checkId: 1, checkType: checkType, config: JsonOutput.toJson(config)], [:])
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket at once. Callers use the
	 * port either to start a server on it or as a port where nothing listens.
	 */
	static int freePort() {
		new ServerSocket(0).withCloseable { it.localPort }
	}

	/**
	 * Any IOException, such as a refused connection, leaves open false. Assume then marks the test
	 * as skipped rather than failed.
	 */
	static void assumeListening(int port) {
		boolean open = false
		try { new Socket('127.0.0.1', port).close(); open = true } catch(IOException e) {}
		Assume.assumeTrue("nothing listens on 127.0.0.1:${port}".toString(), open)
	}

	@Test
	void pingCheck() {
		Map result = run('pingCheck', [host: '127.0.0.1'])
		assert result.success && result.message.startsWith('Ping Response')
	}

	@Test
	void socketCheck() {
		// Binds to loopback on an OS-chosen port with a backlog of 1. One connection is all the
		// first check makes.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName('127.0.0.1'))
		// Accepts exactly one connection, writes a single line and closes it. A second connection
		// therefore finds nothing accepting it.
		Thread.start { server.accept().withCloseable { it.outputStream.write('+OK ready\r\n'.bytes) } }
		// The server sends '+OK' while the match text is 'ok', so this passes only if the check
		// matches without regard to case. The port is given as a string here.
		Map result = run('socketCheck', [host: '127.0.0.1', port: "${server.localPort}", responseMatch: 'ok'])
		// Closing here, before the second run, is what turns that run into a refused connection.
		server.close()
		assert result.success && result.message == 'Socket - matched ok'
		// The port is a number this time, which covers the numeric form of the config value as
		// well as the error path.
		result = run('socketCheck', [host: '127.0.0.1', port: server.localPort])
		assert !result.success && result.message.startsWith('socket error:')
	}

	@Test
	void webGetCheck() {
		HttpServer server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
		server.createContext('/') { ex ->
			ex.sendResponseHeaders(200, 0)
			ex.responseBody.withStream { it.write('<p>agent up</p>'.bytes) }
		}
		server.start()
		String url = "http://127.0.0.1:${server.address.port}/"
		try {
			// checkOn 'on' turns on body matching, so 'agent up' must appear in the page and
			// 'agent down' must not.
			assert run('webGetCheck', [webUrl: url, checkOn: 'on', checkMatch: 'agent up']).success
			assert !run('webGetCheck', [webUrl: url, checkOn: 'on', checkMatch: 'agent down']).success
		} finally {
			server.stop(0)
		}
		// This runs after server.stop(0), so the URL refuses connections and the check must report
		// a web get error.
		Map result = run('webGetCheck', [webUrl: url])
		assert !result.success && result.message.startsWith('web get error')
	}

	@Test
	void mongoCheck() {
		int port = freePort()
		def server = MongoStandIn.start(port)
		try {
			Map result = run('mongoCheck', [dbHost: '127.0.0.1', dbPort: "${port}", dbName: 'agent'])
			assert result.success && result.lastStats.contains('uptime')
		} finally {
			server.shutdownNow()
		}
	}

	@Test
	void elasticSearchCheckAndCheckDocument() {
		int port = freePort()
		ElasticSearchStandIn server = ElasticSearchStandIn.start(port)
		try {
			Map result = run('elasticSearchCheck', [esHost: '127.0.0.1', esPort: "${port}"])
			assert result.success && result.message == 'ES cluster status: green'

			// Calls the service directly to test the round trip of the check document on the same
			// server: add it, read it back, delete it.
			def check = new ElasticSearchCheckService()
			String url = "http://127.0.0.1:${port}"
			check.addCheckItem(url)
			// The stored _source must hold only the checkName field.
			assert check.getCheckItem(url)._source == [checkName: check.checkName]
			check.deleteItem(url, check.checkIndex, check.checkCategory, check.checkId)
			// After the delete, getCheckItem must return null rather than throw.
			assert check.getCheckItem(url) == null
		} finally {
			server.stop()
		}
		// The server is stopped, so cluster status can't be read and the message falls back to
		// 'unknown'. The port is numeric here.
		Map result = run('elasticSearchCheck', [esHost: '127.0.0.1', esPort: port])
		assert !result.success && result.message == 'ES cluster status: unknown'
	}

	@Test
	void riakCheck() {
		int port = freePort()
		RiakStandIn server = RiakStandIn.start(port)
		try {
			Map result = run('riakCheck', [riakHost: '127.0.0.1', riakPort: "${port}"])
			assert result.success && result.lastStats.contains('"nodename"')
		} finally {
			server.stop()
		}
		// Same failure path as above: a stopped server on a numeric port must give the 'Error'
		// status message.
		Map result = run('riakCheck', [riakHost: '127.0.0.1', riakPort: port])
		assert !result.success && result.message == 'Riak status: Error'
	}

	@Test
	void redisCheck() {
		assumeListening(6379)
		// No redisPort is given, so this passes only if the check defaults to 6379, the port just
		// probed.
		Map result = run('redisCheck', [redisHost: '127.0.0.1'])
		assert result.success && result.message == 'redis status: Ok'
		assert !run('redisCheck', [redisHost: '127.0.0.1', redisPort: "${freePort()}"]).success
	}

	@Test
	void mysqlCheck() {
		assumeListening(3306)
		// The query returns 2, and 2 > 1 holds, so the check passes with lastMetric 2.
		Map config = [dbHost: '127.0.0.1', dbName: 'agent', dbUser: 'agent', dbPassword: 'agent', dbQuery: 'select 2', checkOperator: '>', checkResult: '1']
		Map result = run('mysqlCheck', config)
		assert result.success && result.lastMetric == 2 && result.lastStats.contains('connectionCount')
		// Flipping the operator makes 2 < 1, which is false. The message shows the value, the
		// operator and the expected value in that order.
		result = run('mysqlCheck', config + [checkOperator: '<'])
		assert !result.success && result.message == 'check failed: 2 < 1 is not true'
		// A closed port from freePort() must fail at connect time, before any query runs.
		result = run('mysqlCheck', config + [dbPort: "${freePort()}"])
		assert !result.success && result.message.startsWith('Error connecting to mysql')
	}

	@Test
	void mysqlCheckThroughSshTunnelWithBoxStats() {
		assumeListening(22)
		assumeListening(3306)
		Map config = [dbHost: '127.0.0.1', dbName: 'agent', dbUser: 'agent', dbPassword: 'agent', tunnelOn: 'on', sshHost: '127.0.0.1', sshPort: 22, sshUser: 'agent', sshPassword: 'agent']
		// The first /proc/stat line is the aggregate cpu line, and its fifth token is the idle
		// tick count. Sampling it before and after the check brackets the idle value the check
		// reports.
		long idleBefore = new File('/proc/stat').readLines()[0].tokenize()[4] as long
		// Called directly instead of through run(), because only the job map can carry
		// statsEnabled, which asks for box stats.
		Map result = new MysqlCheckService().executeCheck([checkId: 1, checkType: 'mysqlCheck', config: JsonOutput.toJson(config), statsEnabled: true], [:])
		long idleAfter = new File('/proc/stat').readLines()[0].tokenize()[4] as long
		assert result.success
		Map box = new JsonSlurper().parseText(result.lastBoxStats)
		// memTotal must equal the number on the MemTotal line of /proc/meminfo, which is in kB.
		assert box.memoryInfo.memTotal == (new File('/proc/meminfo').readLines().find { it.startsWith('MemTotal') }.tokenize()[1] as long)
		// the aggregate cpu line, not cpu0
		assert box.cpuInfo.cpuIdle >= idleBefore && box.cpuInfo.cpuIdle <= idleAfter
	}

	@Test
	void postgresCheck() {
		assumeListening(5432)
		// checkResult is a number here, unlike the string form in the MySQL test, so the
		// comparison must accept both.
		Map config = [dbHost: '127.0.0.1', dbName: 'agent', dbUser: 'agent', dbPassword: 'agent', dbQuery: 'select 1;', checkOperator: '==', checkResult: 1]
		assert run('postgresCheck', config).success
		// select 1 compared == 0 is false, so only the comparison makes this run fail, not the
		// connection.
		assert !run('postgresCheck', config + [checkResult: 0]).success
		Map result = run('postgresCheck', config + [dbPort: "${freePort()}"])
		assert !result.success && result.message.startsWith('Error connecting to PostgreSQL')
	}

	@Test
	void rabbitCheckWithManagementStats() {
		assumeListening(5672)
		// apiOn 'on' asks for management API stats, which must come back in lastStats as JSON with
		// success true.
		Map result = run('rabbitCheck', [host: '127.0.0.1', username: 'agent', password: 'agent', apiOn: 'on'])
		assert result.success && result.lastStats.contains('"success":true')
		result = run('rabbitCheck', [host: '127.0.0.1', port: "${freePort()}", username: 'agent', password: 'agent'])
		assert !result.success && result.message.startsWith('error connecting to rabbit')
	}

	@Test
	void containerCheckReportsAStubContainerRunningEveryTimeThenStopped() {
		// The process id makes the container name unique, so parallel or leftover runs don't
		// collide.
		String name = "check-test-${ProcessHandle.current().pid()}"
		// A long-running sleep gives a live process id to register as the container.
		Process busy = ['sleep', '600'].execute()
		try {
			Process add = ['stubs/bin/docker', 'stub-add', name, busy.pid().toString()].execute()
			// Skips the test unless the docker script registered the name and 'sudo docker
			// inspect' finds it without failing.
			Assume.assumeTrue('sudo reaches stubs/bin/docker', add.waitFor() == 0 && ['sudo', 'docker', 'inspect', name].execute().waitFor() == 0)
			// the inspect output is read before it has all arrived when the reader threads are not joined
			assert (1..10).collect { run('containerCheck', [containerName: name]).message }.unique() == ['Container Status: Running']
			// The check must report Stopped only after the registered process has exited. waitFor
			// makes sure it is gone before the check runs.
			busy.destroy()
			busy.waitFor()
			assert run('containerCheck', [containerName: name]).message == 'Container Status: Stopped'
		} finally {
			// The process may already have been destroyed above; destroying an exited process has
			// no effect. The registration is removed on every path.
			busy.destroy()
			['stubs/bin/docker', 'stub-rm', name].execute().waitFor()
		}
	}
}
