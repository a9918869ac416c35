/*
 * Samples one Docker container's resource usage on each run and hands the numbers to the result
 * publisher. run() stamps a timestamp, then getContainerStats() asks docker inspect for the
 * container's id and state, reads cgroup accounting files for CPU, memory and block IO, enters the
 * container's network namespace for interface counters, and adds filesystem stats for the
 * container's mount directory. CPU, block IO and network are rates: each run stores its raw
 * counters in instance fields and the next run diffs against them, so the first run on an instance
 * reports zeros for them.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ResultPublisher

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

/**
 * Checks stats on Docker Containers
 *
 * Reads container resource usage at the linux OS level and reports container metrics
 *
 */
@Slf4j
class ContainerStats extends  StatCollector {

	ContainerStats(ResultPublisher resultPublisher, typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}


	@Override
	void run() {
		// The result is published even when collection fails or no container name is set, in which
		// case values holds only ts.
		def results = [typeCode:typeCode, objectId:objectId, values:[:]]
		Map resultValues = results.values as Map
		resultValues.ts = currentTimeRelativeToServer()
		try {
			if(containerName) {
				resultValues.putAll(getContainerStats())
			}
		} catch(e) {
			log.error("Error Occurred Checking Container Stats: {}", e.message, e)
		}
		resultPublisher.appendResult(results)
	}

	Map getContainerStats() {
		def rtn = [:]
		if(!containerName) {
			return rtn
		}
		//Grab the FileSystem
		rtn += getContainerFileSystemStats()
		// Without inspect data there is no docker id to locate the cgroup files, so only
		// filesystem stats are returned.
		def info = getContainerInfo()
		if(info) {
			def dockerId = info['Id'].toString()
			// A paused container counts as not running, even though Docker reports it as running.
			rtn.running = info['State']['Running'] && !info['State']['Paused']
			//Grab the CPU
			rtn += getContainerCpuStats(dockerId, info)
			//Grab the Memory
			rtn += getContainerMemoryStats(dockerId, info, true)
			//Grab the FileSystem
			rtn += getContainerFileSystemStats()
			//Grab the Block IO
			rtn += getContainerBlkIOStats(dockerId, info)
			//Network
			rtn += getContainerNetworkStats(dockerId)
		}
		return rtn
	}

	def getContainerInfo() {
		// run a docker inspect
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			// docker inspect prints a JSON array; a single name yields one element, which is
			// returned. Output is read asynchronously and the process is killed after 10 seconds; the
			// output is used only once the readers have finished.
			def proc = "sudo docker inspect ${containerName}".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			if(!sout) {
				log.error("Error getting data from docker inspect")
				return null
			}
			def json = new JsonSlurper().parseText(sout.toString())
			if(json && json.size() > 0) {
				return json[0]
			}
		} catch(Exception e) {
			log.error("Error Inspecting Docker Container ${e}", e)
		}
		return null
	}

	Map getContainerCpuStats(String dockerId, Map info) {
		def stats = [userCpuUsage:0.0, systemCpuUsage:0.0]
		try {
			def cpuStatFile = null
			// The stat file is looked up in this order: the container's Cgroup setting, then its
			// CgroupParent if the first file is missing, then the default docker hierarchy, then
			// the systemd system.slice layout. The memory and block IO readers repeat this order.
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/cpuacct.stat")
			}
			if(cpuStatFile == null || (!cpuStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct" + info['HostConfig']['CgroupParent'] + "/" + dockerId + "/cpuacct.stat")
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
				// cpuacct.stat holds lines like "user 1000" and "system 400", in clock ticks since
				// the cgroup started.
				def rawStats = cpuLines.collectEntries { line ->
					def lineArgs = line.split(" ")
					[("${lineArgs[0].trim()}".toString()):"${lineArgs[1].trim()}".toLong()]
				}
				// The first /proc/stat line sums every CPU time column for the whole host, giving
				// the elapsed-time denominator.
				def procCpuStats = (new File("/proc/stat")).text?.split("\n")[0]
				rawStats.totalTime = procCpuStats.split("\\s+")[1..-1]*.toLong().sum()
				// If any counter went backwards the usage stays 0 and the new sample only becomes
				// the baseline. Example: user 1000 to 1050 while host total goes 200000 to 201000
				// gives 100 * 50 / 1000 = 5.0 percent.
				if(lastContainerCpuStats && rawStats.user >= lastContainerCpuStats.user &&
						rawStats.system >= lastContainerCpuStats.system && rawStats.totalTime >= lastContainerCpuStats.totalTime) {
					stats.userCpuUsage = (100 * (rawStats.user - lastContainerCpuStats.user) / (rawStats.totalTime - lastContainerCpuStats.totalTime))
					stats.systemCpuUsage = (100 * (rawStats.system - lastContainerCpuStats.system) / (rawStats.totalTime - lastContainerCpuStats.totalTime))
				}
				lastContainerCpuStats = rawStats
			}
		} catch(Exception e) {
			log.error("Error Fetching CPU Stats for ${dockerId} ${e}", e)
		}
		return stats
	}

	Map getContainerMemoryStats(String dockerId, Map info, Boolean retry) {
		def stats = [usedMemory:0, maxMemory:0, cacheMemory:0]
		try {
			def memStatFile = null
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				memStatFile = new File("/sys/fs/cgroup/memory" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/memory.stat")
			}
			if(memStatFile == null || (!memStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				memStatFile = new File("/sys/fs/cgroup/memory" + info['HostConfig']['CgroupParent'] + "/" + dockerId + "/memory.stat")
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
					def lineArgs = line.split(" ")
					[("${lineArgs[0].trim()}".toString()):"${lineArgs[1].trim()}".toLong()]
				}
				// total_rss, total_cache and hierarchical_memory_limit are the cgroup's
				// whole-hierarchy counters in bytes.
				stats.usedMemory = rawStats['total_rss']
				stats.cacheMemory = rawStats['total_cache']
				stats.maxMemory = rawStats['hierarchical_memory_limit']
				// A missing or zero rss triggers one retry after a second; the retry passes false
				// so it cannot recurse again.
				if(!stats.usedMemory && retry) {
					sleep(1000)
					return getContainerMemoryStats(dockerId, info, false)
				}
				lastMemStats = stats
			}
		} catch(Exception e) {
			// On an error the call is retried once; if that also fails the last good memory sample
			// is returned in place of zeros.
			if(retry) {
				sleep(1000)
				return getContainerMemoryStats(dockerId, info, false)
			}
			log.error("Error Fetching Memory Stats for ${dockerId} ${e}", e)
			if(lastMemStats) {
				return lastMemStats
			}
		}
		return stats
	}

	Map getContainerBlkIOStats(String dockerId, Map info) {
		def stats = [readIOPS:0, writeIOPS:0, totalIOPS:0]
		try {
			def blkStatFile = null
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				blkStatFile = new File("/sys/fs/cgroup/blkio" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/blkio.io_serviced")
			}
			if(blkStatFile == null || (!blkStatFile.exists() && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				blkStatFile = new File("/sys/fs/cgroup/blkio" + info['HostConfig']['CgroupParent'] + "/" + dockerId + "/blkio.io_serviced")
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
				// blkio.io_serviced has per-device lines such as "8:0 Read 120" plus a final
				// "Total 300" line; per-device reads and writes are summed, and the total comes
				// from the Total line.
				blkLines.each { line ->
					def lineArgs = line.split(" ")
					if(lineArgs.length > 2) {
						if(lineArgs[1].trim() == "Read") {
							try {
								rawStats.read += lineArgs[2].trim()?.toLong()
							} catch(ingore) { }
						}
						if(lineArgs[1].trim() == "Write") {
							try {
								rawStats.write += lineArgs[2].trim()?.toLong()
							} catch(ingore) { }
						}
					} else if(lineArgs.length > 1) {
						if(lineArgs[0].trim() == "Total") {
							try {
								rawStats.total += lineArgs[1].trim()?.toLong()
							} catch(ingore) { }
						}
					}
				}
				if(lastContainerBlkIOStats) {
					// runFrequency is in milliseconds, so the divisor is the interval in seconds.
					// Example: 60000 ms and reads going 3000 to 3600 give 600 / 60 = 10 read IOPS.
					stats.readIOPS = ((rawStats.read - lastContainerBlkIOStats.read) / (runFrequency / 1000L))
					stats.writeIOPS = ((rawStats.write - lastContainerBlkIOStats.write) / (runFrequency / 1000L))
					stats.totalIOPS = ((rawStats.total - lastContainerBlkIOStats.total) / (runFrequency / 1000L))
					lastBlkStats = stats
				}
				lastContainerBlkIOStats = rawStats
			}
		} catch(Exception e) {
			log.error("Error Fetching BLKIO Stats for ${dockerId} ${e}", e)
			if(lastBlkStats) {
				return lastBlkStats
			}
		}
		return stats
	}

	Map getContainerNetworkStats(String dockerId) {
		def networkStatistics = [netTxUsage:0l, netRxUsage:0l]
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			// The first pid in the container's device cgroup is used to reach its network
			// namespace.
			def tasks = new File("/sys/fs/cgroup/devices/docker/${dockerId}/tasks")?.text?.split("\n")
			def pid
			if(tasks) {
				pid = tasks[0]
			}
			// link the container's network namespace so netstat can run inside it
			"sudo rm /var/run/netns/${dockerId}".execute().waitFor()
			"sudo ln -sf /proc/${pid}/ns/net /var/run/netns/${dockerId}".execute().waitFor()
			def proc = "ip netns exec ${dockerId} netstat -i".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			if(sout) {
				def output = sout.toString().split("\n")
				def rawStats = [rxBytes:0L, txBytes:0L]
				// The two header lines of netstat -i output are skipped; rows are summed across all
				// interfaces.
				// the packet counters are found by their column titles, with or without a Met column
				def header = output[1].split("\\s+") as List
				output[2..-1]?.each { row ->
					def cols = row.split("\\s+")
					if(cols && cols.size() > 7) {
						rawStats.rxBytes += cols[header.indexOf('RX-OK')]?.toLong()
						rawStats.txBytes += cols[header.indexOf('TX-OK')]?.toLong()
					}
				}
				if(lastNetStats) {
					// The byte deltas are divided by the interval in seconds, giving bytes per
					// second cut down to a whole long.
					networkStatistics.netRxUsage = ((rawStats.rxBytes - lastNetStats.rxBytes) / (runFrequency / 1000)).toLong()
					networkStatistics.netTxUsage = ((rawStats.txBytes - lastNetStats.txBytes) / (runFrequency / 1000)).toLong()
				}
				lastNetStats = rawStats
			}
		} catch(Exception e) {
			log.error("Error Inspecting Docker Network Stats ${e}", e)
		}

		return networkStatistics
	}

	Map getContainerFileSystemStats() {
		//check old location
		def oldPoint = new File("/mnt/morpheus", "container_${objectId}")
		if(oldPoint.exists()) {
			return getFileSystemStats("/mnt/morpheus/container_${objectId}")
		} else {
			return getFileSystemStats("/morpheus/container_${objectId}")
		}
	}
}
