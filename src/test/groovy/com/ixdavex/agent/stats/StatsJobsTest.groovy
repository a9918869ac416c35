/*
 * Tests the stats collectors against this machine, a local HTTP server answering a
 * Prometheus-style query, and the docker stub under stubs/bin. ApiPoller turns stat definitions
 * into collectors held by statsJob, and each test runs a collector directly and reads the single
 * result it put into the publisher's results list. ConfigHolder.config is replaced with lvmEnabled
 * off for each test and restored afterwards, when the job's thread executor is also shut down.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ConfigHolder
import com.ixdavex.agent.ResultPublisher
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assume
import org.junit.Before
import org.junit.Test

class StatsJobsTest {

	/**
	 * Built without a STOMP client; the tests read its results list directly.
	 */
	ResultPublisher publisher = new ResultPublisher(null)
	StatsJob statsJob = new StatsJob(1)
	ApiPoller poller = new ApiPoller(null, statsJob, publisher)
	HttpServer prometheus
	Map savedConfig

	@Before
	void setUp() {
		savedConfig = ConfigHolder.config
		ConfigHolder.config = [agent: [lvmEnabled: false]]
		prometheus = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
		prometheus.createContext('/api/v1/query') { exchange ->
			byte[] body = '{"data":{"result":[{"metric":{"__name__":"up","namespace":"ns","job":"node"},"value":[1700000000.5,"1"]}]}}'.bytes
			exchange.sendResponseHeaders(200, body.length)
			exchange.responseBody.withStream { it << body }
		}
		prometheus.start()
	}

	@After
	void tearDown() {
		prometheus.stop(0)
		statsJob.threadExecutor.shutdownNow()
		ConfigHolder.config = savedConfig
	}

	private Map runAndTake(StatCollector collector) {
		publisher.results.clear()
		collector.run()
		assert publisher.results.size() == 1
		return publisher.results[0] as Map
	}

	@Test
	void statJobsFromServerDefinitionsPublishResults() {
		poller.onReceivedStatCommands([stats: [
			[typeCode: 'server', objectId: 's1', frequency: 1000],
			[typeCode: 'vm', objectId: 'v1', frequency: 1000],
			[typeCode: 'metric', objectId: 'm1', frequency: 1000, config: [type: 'api', apiHost: '127.0.0.1',
				apiPort: prometheus.address.port, apiPath: '/api/v1/query', resultType: 'prometheus']]
		]])
		Map collectors = statsJob.statCollectors.collectEntries { [(it.objectId): it] }

		Map server = runAndTake(collectors.s1).values as Map
		// The first sample has no earlier CPU time to compare with, so cpuUsage is 0.
		assert server.usedMemory > 0 && server.cpuTotalTime > 0 && server.cpuUsage == 0L && server.maxStorage > 0
		(1..2000000).sum() // some CPU time between the samples
		// The second sample is measured against the first and must be a percentage above 0 and at
		// most 100.
		Number cpuUsage = (runAndTake(collectors.s1).values as Map).cpuUsage
		assert cpuUsage > 0 && cpuUsage <= 100

		Map vm = runAndTake(collectors.v1)
		assert vm.typeCode == 'vm' && vm.values.running && vm.values.maxMemory > vm.values.usedMemory

		Map metric = runAndTake(collectors.m1)
		assert metric.typeCode == 'cluster' && metric.objectId == 'm1'
		// metricKey joins namespace and job as ns.node, and metricType is the __name__ label.
		assert metric.values.metricKey == 'ns.node' && metric.values.metricType == 'up'
		// The reply's time 1700000000.5 s becomes 1700000000500 ms.
		assert metric.values.metricValue == '1' && metric.values.ts == 1700000000500L
	}

	@Test
	void pollerUpdatesMatchingCollectorsAndDropsTheRest() {
		// A server collector s1 and a container collector c1, whose typeCode web yields a
		// DockerStats.
		poller.onReceivedStatCommands([stats: [[typeCode: 'server', objectId: 's1'], [typeCode: 'web', objectId: 'c1', containerId: 'a']]])
		StatCollector container = statsJob.statCollectors.find { it.objectId == 'c1' }
		assert container instanceof DockerStats && container.containerId == 'a'

		// The new list holds only c1, so s1's collector is dropped while c1 keeps the same object
		// with its new containerId and frequency.
		poller.onReceivedStatCommands([stats: [[typeCode: 'web', objectId: 'c1', containerId: 'b', frequency: 5000]]])
		assert statsJob.statCollectors == [container]
		assert container.containerId == 'b' && container.runFrequency == 5000L
	}

	@Test
	void containerCollectorsReadARegisteredContainer() {
		String name = "stats-test-${ProcessHandle.current().pid()}"
		// a busy process stands for the container
		Process busy = ['sh', '-c', 'while :; do :; done'].execute()
		try {
			Process add = ['stubs/bin/docker', 'stub-add', name, busy.pid().toString()].execute()
			// Skipped when the stub cannot register the process, such as without writable cgroups.
			Assume.assumeTrue('cgroups writable', add.waitFor() == 0)
			String id = add.text.trim()
			// the collector runs "sudo docker": stubs/bin must be what sudo finds on the PATH
			Assume.assumeTrue('sudo reaches stubs/bin/docker', ['sudo', 'docker', 'inspect', name].execute().text.contains(id))

			DockerStats stats = new DockerStats(publisher, 'web')
			stats.objectId = 'c1'
			stats.containerName = name
			stats.runFrequency = 1000L
			assert (runAndTake(stats).values as Map).running == true && stats.lastNetStats.rxBytes > 0
			// Gives the busy loop time to use CPU between the two samples, so the second has a CPU
			// delta.
			sleep(1500)
			Map values = runAndTake(stats).values as Map
			assert values.running == true && values.userCpuUsage > 0

			// crictl inspect gives the id and state under status
			CriStats cri = new CriStats(publisher, 'web')
			cri.objectId = 'c2'
			cri.containerId = id
			assert (runAndTake(cri).values as Map).running == true && cri.lastNetStats.rxBytes > 0

			ContainerStats container = new ContainerStats(publisher, 'web')
			container.objectId = 'c3'
			container.containerName = name
			assert (runAndTake(container).values as Map).running == true && container.lastNetStats.rxBytes > 0

			busy.destroy()
			busy.waitFor()
			// Once the process has ended, the same collector reports the container as not running.
			assert (runAndTake(stats).values as Map).running == false
		} finally {
			busy.destroy()
			// stub-rm unregisters the container whatever the outcome of the test.
			['stubs/bin/docker', 'stub-rm', name].execute().waitFor()
		}
	}
}
