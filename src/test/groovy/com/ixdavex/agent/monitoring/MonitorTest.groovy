/*
 * Runs the monitoring setup built by Monitor.initialize against a STOMP client that only records,
 * and feeds checks straight into ApiPoller.onReceivedMonitorJobs. Checks run on the queue
 * service's threads, so results are read back by polling what the client sent to
 * /app/publishMonitorResults. ConfigHolder.config is replaced with statsEnabled on for each test
 * and restored afterwards.
 */
package com.ixdavex.agent.monitoring

import com.bertramlabs.plugins.gstomp.StompClient
import com.ixdavex.agent.ConfigHolder
import com.prirorio.checks.CheckJobsTest
import org.junit.After
import org.junit.Before
import org.junit.Test

import java.util.concurrent.CopyOnWriteArrayList

class MonitorTest {

	static class CapturingStompClient extends StompClient {
		List sent = new CopyOnWriteArrayList()

		CapturingStompClient() {
			super(new URI('ws://127.0.0.1:1/stomp/websocket'), 'test-key', [:])
		}

		@Override
		void send(String destination, Object body = null) {
			// the publishers clear their list once send returns, so a copy is kept
			sent << [destination: destination, body: body instanceof List ? new ArrayList(body) : body]
		}

		@Override
		void send(String destination, Map headers, Object body) {
			send(destination, body)
		}

		/**
		 * Searches every published batch for the check id, checking every 200 ms for up to 15 s,
		 * and returns null when time runs out.
		 */
		Map waitForResult(Object checkId) {
			long until = System.currentTimeMillis() + 15000
			while(System.currentTimeMillis() < until) {
				def found = sent.findAll { it.destination == '/app/publishMonitorResults' }*.body.flatten().find { it.checkId == checkId }
				if(found) {
					return found as Map
				}
				sleep 200
			}
			return null
		}
	}

	Map savedConfig

	@Before
	void setUp() {
		savedConfig = ConfigHolder.config
		ConfigHolder.config = [agent: [statsEnabled: true]]
	}

	@After
	void tearDown() {
		ConfigHolder.config = savedConfig
	}

	@Test
	void monitorJobsReceivedFromTheServerAreRunAndTheirResultsPublished() {
		def client = new CapturingStompClient()
		def monitor = new Monitor()
		monitor.initialize(client)
		// A listening socket on a free port gives the first check something to connect to, while
		// port 1 in the second check is expected to refuse.
		def server = new ServerSocket(0, 5, InetAddress.getByName('127.0.0.1'))
		try {
			monitor.apiPoller.onReceivedMonitorJobs([action: 'monitorJobs', serverTime: new Date().time, checks: [
					[checkId: 11, checkType: 'socketCheck', checkInterval: 60000, config: [host: '127.0.0.1', port: server.localPort]],
					// a check that already failed is published at once instead of going to the retry queue
					[checkId: 12, checkType: 'socketCheck', checkInterval: 60000, lastCheckStatus: 'error', config: '{"host":"127.0.0.1","port":1}']
			]])
			Map passed = client.waitForResult(11)
			assert passed?.success == true
			assert passed.message == 'Socket Connected'
			Map failed = client.waitForResult(12)
			assert failed?.success == false
			assert failed.message.startsWith('socket error')
			// The check that had already failed was published directly and never reached the retry
			// queue.
			assert monitor.retryService.queuedItems.isEmpty()
		} finally {
			server.close()
		}
	}

	@Test
	void aFirstFailureGoesToTheRetryQueueAndIsNotPublished() {
		def client = new CapturingStompClient()
		def monitor = new Monitor()
		monitor.initialize(client)
		monitor.apiPoller.onReceivedMonitorJobs([checks: [[checkId: 21, checkType: 'socketCheck', checkInterval: 60000, config: [host: '127.0.0.1', port: 1]]]])
		long until = System.currentTimeMillis() + 10000
		// The check runs on another thread, so the test waits up to 10 s for the retry queue to
		// fill.
		while(!monitor.retryService.queuedItems && System.currentTimeMillis() < until) {
			sleep 200
		}
		assert monitor.retryService.queuedItems*.check*.checkId == [21]
		assert monitor.retryService.queuedItems[0].checkQueue == 'socketCheck'
		// Six seconds with nothing published shows that a first failure is held back, at least for
		// that span.
		sleep 6000
		assert !client.sent.any { it.destination == '/app/publishMonitorResults' }
	}

	@Test
	void tunnelledCheckPublishesBoxStatsWhenTheConfigEnablesThem() {
		// Skipped unless SSH and Redis listen on this host.
		CheckJobsTest.assumeListening(22)
		CheckJobsTest.assumeListening(6379)
		def client = new CapturingStompClient()
		new Monitor().with {
			initialize(client)
			apiPoller.onReceivedMonitorJobs([checks: [
					[checkId: 31, checkType: 'redisCheck', checkInterval: 60000, config: [redisHost: '127.0.0.1', tunnelOn: 'on', sshHost: '127.0.0.1', sshUser: 'agent', sshPassword: 'agent']],
					[checkId: 32, checkType: 'redisCheck', checkInterval: 60000, lastCheckStatus: 'error', config: [redisHost: '127.0.0.1', tunnelOn: 'on', sshHost: '127.0.0.1', sshUser: 'agent', sshPassword: 'wrong']]
			]])
		}
		Map result = client.waitForResult(31)
		assert result?.success && result.lastBoxStats.contains('"loadNow"') && result.lastBoxStats.contains('"fsList"')
		result = client.waitForResult(32)
		// The wrong SSH password breaks the tunnel, and since lastCheckStatus is error the failure
		// is published at once.
		assert result?.success == false && result.message == 'Error on ssh tunnel'
	}
}
