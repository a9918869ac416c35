/*
 * Collects resource figures for one Docker container and hands them to a ResultPublisher, one
 * result map per run. run stamps a time and, when containerName is set, fills the values from
 * getContainerStats. getContainerStats first reads file system figures, then asks docker inspect
 * for the container's Id and HostConfig. With those it reads cgroup files for CPU, memory and
 * block IO, and netstat output from inside the container's network namespace. CPU, block IO and
 * network figures are rates built from counters kept from the previous call, so the first call
 * yields zeros. Failures are logged and give zeros or the last values kept.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ResultPublisher

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class DockerStats extends StatCollector {

	/**
	 * Only the publisher and typeCode are set here, so containerName and objectId must be set
	 * before run; with no containerName a run publishes only the time stamp.
	 */
	DockerStats(ResultPublisher resultPublisher, def typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}

	void run() {
		def results = [typeCode:typeCode, objectId:objectId, values:[:]]
		Map resultValues = results.values as Map
		// The stamp is set before collecting, so a published result always carries ts even when
		// the collection throws.
		resultValues.ts = currentTimeRelativeToServer()
		try {
			if(containerName) {
				resultValues.putAll(getContainerStats())
			}
		} catch(e) {
			log.error("Error Occurred Checking Container Stats: {}" , e.message, e)
		}
		// Publishing sits outside the try, so a failed collection still sends a result holding
		// whatever was gathered.
		resultPublisher.appendResult(results)
	}

	Map getContainerStats() {
		def rtn = [:]
		if (!containerName) {
			return rtn
		}

		rtn += getContainerFileSystemStats()

		def info = getContainerInfo()
		if (info) {
			def dockerId = info['Id'].toString()
			// A paused container counts as not running even though Docker reports it as Running.
			rtn['running'] = info['State']['Running'] && !info['State']['Paused']
			rtn += getContainerCpuStats(dockerId, info)
			rtn += getContainerMemoryStats(dockerId, info, true)
			rtn += getContainerFileSystemStats()
			rtn += getContainerBlkIOStats(dockerId, info)
			rtn += getContainerNetworkStats(dockerId)
		}
		return rtn
	}

	def getContainerInfo() {
		def json
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			// docker inspect prints a JSON array; both streams are drained into buffers, and the
			// process is killed after 10 seconds if it has not finished.
			def proc = "sudo docker inspect ${containerName}".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			// Empty output, an empty array or any exception all lead to null, and
			// getContainerStats then skips every cgroup and network figure.
			if(sout) {
				json = new JsonSlurper().parseText(sout.toString())
				if(json && json.size() > 0) {
					return json[0]
				}
			} else {
				log.error "Error getting data from docker inspect"
			}
		} catch(ex) {
			log.error "Error Inspecting Docker Container ${ex}" , ex
		}
		return null
	}

	Map getContainerCpuStats(String dockerId, Map info) {
		def stats = [userCpuUsage: 0.0, systemCpuUsage: 0.0]
		try {
			// try the cgroup layouts in turn until a stat file is found
			def cpuStatFile
			// Paths are tried in order: the Cgroup path, then CgroupParent, then docker/<id>, then
			// system.slice/docker-<id>.slice; the first one that exists is read.
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct${info['HostConfig']['Cgroup']}/${dockerId}/cpuacct.stat")
			}
			if(cpuStatFile == null || (!cpuStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct${info['HostConfig']['CgroupParent']}/${dockerId}/cpuacct.stat")
			}
			if(cpuStatFile == null || !cpuStatFile.exists()) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct/docker/${dockerId}/cpuacct.stat")
			}
			if(!cpuStatFile.exists()) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct/system.slice/docker-${dockerId}.slice/cpuacct.stat")
			}
			if(cpuStatFile.exists()) {
				def cpuStats = cpuStatFile.text
				def cpuLines = cpuStats.split("\n")
				def rawStats = cpuLines.collectEntries { line ->
					def lineArgs = line.split(' ')
					// Each line "name value" becomes a name-to-Long entry, for example "user 420"
					// becomes user: 420.
					[("${lineArgs[0].trim()}".toString()): "${lineArgs[1].trim()}".toLong()]
				}
				// The first line of /proc/stat starts with the cpu label; summing every later
				// field gives the host's total CPU ticks.
				def procCpuStats = new File("/proc/stat").text?.split("\n")[0]
				rawStats['totalTime'] = procCpuStats.split("\\s+")[1..-1]*.toLong().sum()
				if(lastContainerCpuStats) {
					// A rate is worked out only when no counter went backwards, so a reset counter
					// leaves the zeros for that round.
					if(rawStats.user >= lastContainerCpuStats.user && rawStats.system >= lastContainerCpuStats.system &&
						rawStats.totalTime >= lastContainerCpuStats.totalTime) {
						// Example: user rising by 50 ticks while the host total rises by 1000
						// gives 100 * 50 / 1000 = 5.0 percent.
						stats['userCpuUsage'] = 100 * (rawStats.user - lastContainerCpuStats.user) /
								(rawStats.totalTime - lastContainerCpuStats.totalTime)
						stats['systemCpuUsage'] = 100 * (rawStats.system - lastContainerCpuStats.system) /
								(rawStats.totalTime - lastContainerCpuStats.totalTime)
					}
				}
				lastContainerCpuStats = rawStats
			}
		} catch(ex) {
			log.error "Error Fetching Memory Stats for ${dockerId} ${ex}" , ex
		}
		return stats
	}

	Map getContainerMemoryStats(String dockerId, Map info, Boolean retry) {
		def stats = [usedMemory: 0, maxMemory: 0, cacheMemory: 0]
		try {
			def memStatFile
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				memStatFile = new File("/sys/fs/cgroup/memory${info['HostConfig']['Cgroup']}/${dockerId}/memory.stat")
			}
			if(memStatFile == null || (!memStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				memStatFile = new File("/sys/fs/cgroup/memory${info['HostConfig']['CgroupParent']}/${dockerId}/memory.stat")
			}
			if(memStatFile == null || !memStatFile.exists()) {
				memStatFile = new File("/sys/fs/cgroup/memory/docker/${dockerId}/memory.stat")
			}
			if(!memStatFile.exists()) {
				memStatFile = new File("/sys/fs/cgroup/memory/system.slice/docker-${dockerId}.slice/memory.stat")
			}
			if(memStatFile.exists()) {
				def memStats = memStatFile.text
				def memLines = memStats.split("\n")
				def rawStats = memLines.collectEntries { line ->
					def lineArgs = line.split(' ')
					[("${lineArgs[0].trim()}".toString()): "${lineArgs[1].trim()}".toLong()]
				}
				stats.usedMemory = rawStats['total_rss']
				stats.cacheMemory = rawStats['total_cache']
				stats.maxMemory = rawStats['hierarchical_memory_limit']
				// A missing or zero total_rss triggers one retry after a second; the retry passes
				// false, so it cannot recurse again.
				if(!stats.usedMemory && retry) {
					sleep(1000)
					return getContainerMemoryStats(dockerId, info, false)
				} else {
					lastMemStats = stats
				}
			}
		} catch(ex) {
			// A first failure also retries once; only the second failure is logged and falls back
			// to the last good memory figures.
			if(retry) {
				sleep(1000)
				return getContainerMemoryStats(dockerId, info, false)
			}
			log.error "Error Fetching Memory Stats for ${dockerId} ${ex}" , ex
			if(lastMemStats) {
				return lastMemStats
			}
		}
		return stats
	}

	Map getContainerBlkIOStats(String dockerId, Map info) {
		def stats = [readIOPS: 0, writeIOPS: 0, totalIOPS: 0]
		try {
			def blkStatFile
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				blkStatFile = new File("/sys/fs/cgroup/blkio${info['HostConfig']['Cgroup']}/${dockerId}/blkio.io_serviced")
			}
			if(blkStatFile == null || (!blkStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				blkStatFile = new File("/sys/fs/cgroup/blkio${info['HostConfig']['CgroupParent']}/${dockerId}/blkio.io_serviced")
			}
			if(blkStatFile == null || !blkStatFile.exists()) {
				blkStatFile = new File("/sys/fs/cgroup/blkio/docker/${dockerId}/blkio.io_serviced")
			}
			if(!blkStatFile.exists()) {
				blkStatFile = new File("/sys/fs/cgroup/blkio/system.slice/docker-${dockerId}.slice/blkio.io_serviced")
			}
			if(blkStatFile.exists()) {
				def blkStats = blkStatFile.text
				def blkLines = blkStats.split("\n")
				def rawStats = [read:0, write:0, total:0]
				blkLines.each { line ->
					def lineArgs = line.split(' ')
					// Per-device lines have three fields (device, operation, count) and are summed
					// across devices; the Total line has two fields.
					if(lineArgs.length > 2) {
						if(lineArgs[1].trim() == 'Read') {
							try {
								// A count that does not parse is skipped, so it adds nothing.
								rawStats['read'] += lineArgs[2].trim()?.toLong()
							} catch(ex2) {
								// do nothing
							}
						}
						if (lineArgs[1].trim() == 'Write') {
							try {
								rawStats['write'] += lineArgs[2].trim()?.toLong()
							} catch(ex2) {
								// do nothing
							}
						}
					} else if(lineArgs.length > 1) {
						if (lineArgs[0].trim() == 'Total') {
							try {
								rawStats['total'] += lineArgs[1].trim()?.toLong()
							} catch(ex2) {
								// do nothing
							}
						}
					}
				}
				if(lastContainerBlkIOStats) {
					// runFrequency is read as milliseconds: with 5000 the divisor is 5, so 100 new
					// reads give 20 read IOPS.
					stats['readIOPS'] = (rawStats['read'] - lastContainerBlkIOStats['read']) /
							(runFrequency/1000L)
					stats['writeIOPS'] = (rawStats['write'] - lastContainerBlkIOStats['write']) /
							(runFrequency/1000L)
					stats['totalIOPS'] = (rawStats['total'] - lastContainerBlkIOStats['total']) /
							(runFrequency/1000L)
					// lastBlkStats is kept only once a rate exists, so an error before that
					// returns the zeros.
					lastBlkStats = stats
				}
				lastContainerBlkIOStats = rawStats
			}
		} catch(ex) {
			log.error "Error Fetching BLKIO Stats for ${dockerId} ${ex}" , ex
			if(lastBlkStats) {
				return lastBlkStats
			}
		}
		return stats
	}

	Map getContainerNetworkStats(String dockerId) {
		def networkStatistics = [netTxUsage: 0l, netRxUsage: 0l]
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			// The first task pid in the container's devices cgroup is linked into /var/run/netns
			// under the Docker Id, so that ip netns exec can run netstat inside the container.
			def tasks = new File("/sys/fs/cgroup/devices/docker/${dockerId}/tasks")?.text?.split("\n")
			def pid = null
			if(tasks) { pid = tasks[0] }
			"sudo rm /var/run/netns/${dockerId}".execute().waitFor()
			"sudo ln -sf /proc/${pid}/ns/net /var/run/netns/${dockerId}".execute().waitFor()
			def proc = "ip netns exec ${dockerId} netstat -i".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			if(sout) {
				def output = sout.toString().split("\n")
				def rawStats = [rxBytes: 0l, txBytes: 0l]
				// The two header rows of the netstat output are skipped; only rows that split into
				// more than seven pieces add to the counters.
				// the packet counters are found by their column titles, with or without a Met column
				def header = output[1].split("\\s+") as List
				output[2..-1]?.each { row ->
					def cols = row.split("\\s+")
					if(cols && cols.size() > 7) {
						rawStats['rxBytes'] += cols[header.indexOf('RX-OK')]?.toLong()
						rawStats['txBytes'] += cols[header.indexOf('TX-OK')]?.toLong()
					}
				}
				if(lastNetStats) {
					// Example: 10240 more bytes received with a runFrequency of 10000 gives 10240
					// / 10 = 1024 per second, truncated to a Long.
					networkStatistics.netRxUsage = ((rawStats.rxBytes - lastNetStats.rxBytes) / (runFrequency / 1000)).toLong()
					networkStatistics.netTxUsage = ((rawStats.txBytes - lastNetStats.txBytes) / (runFrequency / 1000)).toLong()
				}
				lastNetStats = rawStats
			}
		} catch(ex) {
			log.error "Error Inspecting Docker Network Stats ${ex}" , ex
		}
		return networkStatistics
	}

	Map getContainerFileSystemStats() {
		// The directory under /mnt is used when it exists; otherwise the path at the root is
		// passed to getFileSystemStats.
		def oldPoint = new File("/mnt/morpheus", "container_${this.objectId}")
		if (oldPoint.exists())
			return getFileSystemStats("/mnt/morpheus/container_${this.objectId}")
		else
			return getFileSystemStats("/morpheus/container_${this.objectId}")
	}
}
