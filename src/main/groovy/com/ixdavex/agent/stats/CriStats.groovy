/*
 * Collects resource statistics for one container managed through crictl and publishes them as one
 * result map per run. run builds the result envelope, and getContainerStats fills it. Filesystem
 * stats come first; then, if crictl inspect returns JSON, it adds running state, CPU, memory,
 * block I/O and network figures read from cgroup v1 files and netstat output. CPU, block I/O and
 * network figures are deltas against the previous sample kept in fields, so the first sample
 * reports zeros and later ones assume runs spaced by runFrequency.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ResultPublisher

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class CriStats extends StatCollector {
	CriStats(ResultPublisher resultPublisher, def typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}

	void run() {
		// Stats are written into the nested values map, so publishers see typeCode and objectId at
		// the top and the figures underneath.
		def results = [typeCode:typeCode, objectId:objectId, values:[:]]
		Map resultValues = results.values as Map
		// The timestamp is set before any collection, so a run whose collection throws still
		// publishes a timestamped, otherwise empty result.
		resultValues.ts = currentTimeRelativeToServer()
		try {
			if(containerId) {
				resultValues.putAll(getContainerStats())
			}
		} catch(Exception ex) {
			// Failures are only logged; the result is appended below either way.
			log.error("Error Occurred Checking Container Stats: {}", ex.message, ex)
		}
		resultPublisher.appendResult(results)
	}

	Map getContainerStats() {
		def rtn = [:]
		if(containerId) {
			rtn += getContainerFileSystemStats()
			def info = getContainerInfo()
			if(info) {
				// crictl inspect nests the container's id and state under status.
				def dockerId = info['status']['id'].toString()
				// Reported as running only when status.state is CONTAINER_RUNNING.
				rtn.running = info['status']['state'] == 'CONTAINER_RUNNING'
				rtn += getContainerCpuStats(dockerId, info)
				rtn += getContainerMemoryStats(dockerId, info, true)
				rtn += getContainerFileSystemStats()
				rtn += getContainerBlkIOStats(dockerId, info)
				rtn += getContainerNetworkStats(dockerId)
			}
		}
		return rtn
	}

	def getContainerInfo() {
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			// Output is drained into the buffers while the process runs, and the process is killed
			// after 10 seconds if it has not finished.
			def proc = "sudo crictl inspect ${containerId}".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			// Empty stdout yields null, which makes getContainerStats skip every per-container
			// figure.
			if(sout) {
				def json = new JsonSlurper().parseText(sout.toString())
				if(json) {
					// Inspect output may be a single object or an array; an array gives its first
					// element, and an empty array falls through to null.
					if(json instanceof Map)
						return json
					else if(json instanceof Collection && json.size() > 0)
						return json[0]
				}
			} else {
				log.error("Error getting data from docker inspect")
				return null
			}
		} catch(e) {
			log.error("Error Inspecting Cri Container ${e}", e)
		}
		return null
	}

	Map getContainerCpuStats(String dockerId, Map info) {
		//CPU Percent
		def stats = [userCpuUsage:0.0, systemCpuUsage:0.0]
		try {
			// Candidate cgroup paths are tried in order (HostConfig Cgroup, CgroupParent, docker,
			// system.slice), each only when the previous file is missing; if none exists the zeros
			// are returned.
			def cpuStatFile = null
			//1st Try using Cgroup defined on Host Config
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/cpuacct.stat")
			}
			//next try CgroupParent
			if(cpuStatFile == null || (cpuStatFile.exists() == false && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct" + info['HostConfig']?.get('CgroupParent') + "/" + dockerId + "/cpuacct.stat")
			}

			//then try default
			if(cpuStatFile == null || cpuStatFile.exists() == false)
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct/docker/${dockerId}/cpuacct.stat")

			//fallback to the systemd slice path
			if(cpuStatFile.exists() == false)
				cpuStatFile = new File("/sys/fs/cgroup/cpuacct/system.slice/docker-${dockerId}.slice/cpuacct.stat")

			if(cpuStatFile.exists()) {
				def cpuStats = cpuStatFile.text
				def cpuLines = cpuStats.split('\n')
				// cpuacct.stat lines look like "user 1200" and "system 300", giving a map of tick
				// counters keyed by name.
				def rawStats = cpuLines.collectEntries { line ->
					def lineArgs = line.split(' ')
					return [("${lineArgs[0].trim()}".toString()):"${lineArgs[1].trim()}".toLong()]
				}
				// The first /proc/stat line is the aggregate cpu line; every field after its label
				// is summed into total host ticks.
				def procCpuStats = new File('/proc/stat').text?.split('\n')[0]
				rawStats.totalTime = (procCpuStats.split('\\s+')[1..-1]*.toLong()).sum()
				if(lastContainerCpuStats) {
					// Counters that went backwards leave both usages at zero for this run.
					if(rawStats.user >= lastContainerCpuStats.user && rawStats.system >= lastContainerCpuStats.system && rawStats.totalTime >= lastContainerCpuStats.totalTime) {
						// Example: user 1200 to 1250 while totalTime goes 100000 to 101000 gives
						// 100 * 50 / 1000 = 5 percent.
						stats.userCpuUsage = 100 * (rawStats.user - lastContainerCpuStats.user) / (rawStats.totalTime - lastContainerCpuStats.totalTime)
						stats.systemCpuUsage = 100 * (rawStats.system - lastContainerCpuStats.system) / (rawStats.totalTime - lastContainerCpuStats.totalTime)
					}
				}
				// Saved whenever the file was read, even when no percentage was computed, so the
				// next run compares against this sample.
				lastContainerCpuStats = rawStats
			}
		} catch(e) {
			log.error("Error Fetching Memory Stats for ${dockerId} ${e}", e)
		}
		return stats
	}

	Map getContainerMemoryStats(String dockerId, Map info, Boolean retry) {
		def stats = [usedMemory:0, maxMemory:0, cacheMemory:0]
		try {
			def memStatFile = null
			//1st Try using Cgroup defined on Host Config
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				memStatFile = new File("/sys/fs/cgroup/memory" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/memory.stat")
			}
			//2nd try using CgroupParent
			if(memStatFile == null || (memStatFile.exists() == false && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				memStatFile = new File("/sys/fs/cgroup/memory" + info['HostConfig']?.get('CgroupParent') + "/" + dockerId + "/memory.stat")
			}

			//then try default
			if(memStatFile == null || memStatFile.exists() == false)
				memStatFile = new File("/sys/fs/cgroup/memory/docker/${dockerId}/memory.stat")

			//fallback to the systemd slice path
			if(memStatFile.exists() == false)
				memStatFile = new File("/sys/fs/cgroup/memory/system.slice/docker-${dockerId}.slice/memory.stat")

			if(memStatFile.exists()) {
				def memStats = memStatFile.text
				def memLines = memStats.split('\n')
				def rawStats = memLines.collectEntries { line ->
					def lineArgs = line.split(' ')
					return [("${lineArgs[0].trim()}".toString()):"${lineArgs[1].trim()}".toLong()]
				}
				// Keys missing from memory.stat leave these values null.
				stats.usedMemory = rawStats['total_rss']
				stats.cacheMemory = rawStats['total_cache']
				stats.maxMemory = rawStats['hierarchical_memory_limit']
				// A zero or missing RSS triggers one retry after a second; passing false stops the
				// recursion after that attempt.
				if(!stats.usedMemory) {
					//try again?
					if(retry) {
						sleep(1000)
						return getContainerMemoryStats(dockerId, info, false)
					}
				}
				// lastMemStats is returned in place of fresh figures when the retry also throws.
				lastMemStats = stats
			}
		} catch(e) {
			if(retry) {
				sleep(1000)
				return getContainerMemoryStats(dockerId, info, false)
			} else {
				log.error("Error Fetching Memory Stats for ${dockerId} ${e}", e)
				if(lastMemStats)
					return lastMemStats
			}
		}
		return stats
	}

	Map getContainerBlkIOStats(String dockerId, Map info) {
		def stats = [readIOPS:0, writeIOPS:0, totalIOPS:0]

		try {
			def blkStatFile = null
			//1st Try using Cgroup defined on Host Config
			if(info['HostConfig'] && info['HostConfig']['Cgroup']) {
				blkStatFile = new File("/sys/fs/cgroup/blkio" + info['HostConfig']['Cgroup'] + "/" + dockerId + "/blkio.io_serviced")
			}
			//2nd Try using CgroupParent
			if(blkStatFile == null || (blkStatFile.exists() == false && info['HostConfig'] && info['HostConfig']['CgroupParent'])) {
				blkStatFile = new File("/sys/fs/cgroup/blkio" + info['HostConfig']?.get('CgroupParent') + "/" + dockerId + "/blkio.io_serviced")
			}
			//then default
			if(blkStatFile == null || blkStatFile.exists() == false)
				blkStatFile = new File("/sys/fs/cgroup/blkio/docker/${dockerId}/blkio.io_serviced")

			//fallback to the systemd slice path
			if(blkStatFile.exists() == false)
				blkStatFile = new File("/sys/fs/cgroup/blkio/system.slice/docker-${dockerId}.slice/blkio.io_serviced")

			if(blkStatFile.exists()) {
				def blkStats = blkStatFile.text
				def blkLines = blkStats.split('\n')
				// io_serviced has per-device lines like "8:0 Read 120" summed across devices, plus
				// a final "Total N" line.
				def rawStats = [read:0, write:0, total:0]
				blkLines.each { line ->
					def lineArgs = line.split(' ')
					if(lineArgs.length > 2) {
						if(lineArgs[1].trim() == 'Read') {
							try {
								rawStats.read += lineArgs[2].trim()?.toLong()
							} catch(ex) {
								//skip values that can't be parsed
							}
						}
						if(lineArgs[1].trim() == 'Write') {
							try {
								rawStats.write += lineArgs[2].trim()?.toLong()
							} catch(ex) {
								//skip values that can't be parsed
							}
						}
					} else if(lineArgs.length > 1) {
						if(lineArgs[0].trim() == 'Total') {
							try {
								rawStats.total += lineArgs[1].trim()?.toLong()
							} catch(ex) {
								//skip values that can't be parsed
							}
						}
					}
				}
				if(lastContainerBlkIOStats) {
					// Example: runFrequency 60000 gives a divisor of 60, so reads rising from 1200
					// to 1800 give 10 IOPS.
					stats.readIOPS = (rawStats.read - lastContainerBlkIOStats.read) / (runFrequency / 1000l)
					stats.writeIOPS = (rawStats.write - lastContainerBlkIOStats.write) / (runFrequency / 1000l)
					stats.totalIOPS = (rawStats.total - lastContainerBlkIOStats.total) / (runFrequency / 1000l)
					// lastBlkStats is only set once a delta exists, and the catch below returns it
					// on later failures.
					lastBlkStats = stats
				}
				// Raw counters are stored on every successful read so the next run has a baseline.
				lastContainerBlkIOStats = rawStats
			}
		} catch(e) {
			log.error("Error Fetching BLKIO Stats for ${dockerId} ${e}", e)
			if(lastBlkStats)
				return lastBlkStats
		}
		return stats
	}

	Map getContainerNetworkStats(String dockerId) {
		def networkStatistics = [netTxUsage:0l, netRxUsage:0l]
		def sout = new StringBuffer()
		def serr = new StringBuffer()
		try {
			//first get pid
			def tasks = new File("/sys/fs/cgroup/devices/docker/${dockerId}/tasks")?.text?.split('\n')
			def pid = null
			if(tasks)
				pid = tasks[0]
			//clear namespace
			"sudo rm /var/run/netns/${dockerId}".execute().waitFor()
			//link
			"sudo ln -sf /proc/${pid}/ns/net /var/run/netns/${dockerId}".execute().waitFor()
			//exec
			def proc = "ip netns exec ${dockerId} netstat -i".execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			proc.waitForOrKill(10000)
			readers*.join()
			if(sout) {
				def output = sout.toString().split('\n')
				def rawStats = [rxBytes:0l, txBytes:0l]
				// The two header lines are dropped before summing per-interface
				// counters.
				// the packet counters are found by their column titles, with or without a Met column
				def header = output[1].split('\\s+') as List
				output[2..-1]?.each { row ->
					def cols = row.split('\\s+')
					if(cols && cols.size() > 7) {
						//rx bytes
						rawStats.rxBytes += cols[header.indexOf('RX-OK')]?.toLong()
						//tx bytes
						rawStats.txBytes += cols[header.indexOf('TX-OK')]?.toLong()
					}
				}
				if(lastNetStats) {
					// Per-second rate truncated to long; for example, 6000 more bytes over a 60000
					// ms runFrequency gives 100.
					networkStatistics.netRxUsage = ((rawStats.rxBytes - lastNetStats.rxBytes) / (runFrequency / 1000)).toLong()
					networkStatistics.netTxUsage = ((rawStats.txBytes - lastNetStats.txBytes) / (runFrequency / 1000)).toLong()
				}
				lastNetStats = rawStats
			}
		} catch(e) {
			// Any failure returns the zero map initialised above.
			log.error("Error Inspecting Cri Network Stats ${e}", e)
		}
		return networkStatistics
	}

	Map getContainerFileSystemStats() {
		// The /mnt/morpheus mount point is preferred when its container directory exists;
		// otherwise the /morpheus path is used.
		def oldPoint = new File("/mnt/morpheus", "container_${objectId}")
		if(oldPoint.exists())
			return getFileSystemStats("/mnt/morpheus/container_${objectId}")
		else
			return getFileSystemStats("/morpheus/container_${objectId}")
	}
}
