/*
 * Samples host memory, swap, CPU, storage and network counters on each run, puts them in one
 * result map typed "server" and passes it to the result publisher. Memory comes from /proc/meminfo
 * when that file exists, otherwise from JavaSysMon. Storage figures depend on the agent's VM-mode
 * and LVM flags, and come from lsblk, blockdev or filesystem space queries. CPU usage and network
 * rates are differences against the previous run's sample, which is kept in fields. As a result,
 * the first run reports zero for both.
 */
package com.ixdavex.agent.stats

import com.jezhumble.javasysmon.CpuTimes
import com.jezhumble.javasysmon.JavaSysMon
import com.jezhumble.javasysmon.MemoryStats
import com.ixdavex.agent.Agent
import com.ixdavex.agent.ResultPublisher
import groovy.util.logging.Slf4j

@Slf4j
class ServerStats extends StatCollector {

	JavaSysMon systemMonitor = new JavaSysMon()
	/**
	 * CPU sample from the previous run. It is null until one run finishes, and getCpuUsage needs
	 * it as the baseline.
	 */
	CpuTimes previousCpuCheck
	/**
	 * Byte totals from the previous network sample, used as the baseline for the next rate.
	 */
	Map<String, Long> lastNetStats

	ServerStats(ResultPublisher resultPublisher, String typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}

	void run() {
		log.debug "Collecting Server Stats for ${objectId}"
		LinkedHashMap results = [
			typeCode: "server",
			objectId: objectId,
			values: [:]
		]
		Map resultValues = results.values as Map
		resultValues.ts = currentTimeRelativeToServer()
		MemoryStats physicalMemory = systemMonitor.physical()
		MemoryStats swap = systemMonitor.swap()

		try {
			File memStatFile = new File('/proc/meminfo')
			if (memStatFile.exists()) {
				String memStats = memStatFile.getText()
				String[] memLines = memStats.split("\n")
				// A line such as "MemFree: 1024 kB" tokenizes to [MemFree, 1024, kB] and is stored
				// as 1048576. A line with fewer than two tokens throws, and the catch below then
				// leaves both memory fields unset.
				Map rawStats = memLines.collectEntries { line ->
					List lineArgs = line.tokenize(": ")
					[("${lineArgs[0].trim()}".toString()): "${lineArgs[1].trim()}".toLong()*1024]
				}
				// Buffers and page cache count as free, so used memory is MemTotal minus MemFree,
				// Buffers and Cached.
				resultValues.freeMemory =  rawStats['MemFree'] + rawStats['Buffers'] + rawStats['Cached']
				resultValues.usedMemory = rawStats['MemTotal'] - (resultValues.freeMemory as Long)
			} else {
				resultValues.freeMemory = physicalMemory.getFreeBytes()
				resultValues.usedMemory = physicalMemory.getTotalBytes() - physicalMemory.getFreeBytes()
			}
		} catch (Exception e) {
			log.error("Error Fetching Memory Stats for Server ${objectId} ${e}", e)
		}
		resultValues.freeSwap = swap.getFreeBytes()
		resultValues.usedSwap = swap.getTotalBytes() - swap.getFreeBytes()
		CpuTimes cpuStats = systemMonitor.cpuTimes()
		resultValues.cpuIdleTime = cpuStats.getIdleMillis()
		resultValues.cpuSystemTime = cpuStats.getSystemMillis()
		resultValues.cpuUserTime = cpuStats.getUserMillis()
		resultValues.cpuTotalTime = cpuStats.getTotalMillis()
		// With no earlier sample there is no interval to measure, so usage is reported as 0.
		if (previousCpuCheck) {
			resultValues.cpuUsage = ((double) cpuStats.getCpuUsage(previousCpuCheck)*100)
		} else {
			resultValues.cpuUsage = 0L
		}
		resultValues.putAll(getBlockDeviceSize())
		resultValues.putAll(getNetworkStatistics())
		// Stored only after this run's values are built, so the next usage figure covers exactly
		// one interval.
		previousCpuCheck = cpuStats
		resultPublisher.appendResult(results)
	}

	private Map getBlockDeviceSize() {
		LinkedHashMap rtn = [:]
		String blockDeviceName = Agent.getConfig().get("blockDeviceName") as String
		try {
			Boolean vmMode = Agent.getVmMode()
			if (vmMode) {
				StringBuffer sout = new StringBuffer(), serr = new StringBuffer()
				Process proc = "lsblk --list -ib".execute()
				def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
				// Output is drained on background threads, and the command is killed after 10
				// seconds so a hung lsblk can't stall the run.
				proc.waitForOrKill(10000)
				readers*.join()
				List storageDevices = []
				// lineNo starts at 0, so the lsblk header row is skipped.
				sout.toString().eachLine { line, lineNo ->
					if (lineNo > 0) {
						List lineArgs = line.tokenize(" ")
						def mountPoint = null
						Long totalStorage = null
						String type = null
						// lines without a mount point end with the type column
						if (['disk', 'part', 'lvm', 'rom'].contains(lineArgs[-1])) {
							type = lineArgs[-1]
							mountPoint = null
							// The default columns end in SIZE RO TYPE [MOUNTPOINT], so SIZE is
							// third from last without a mount point and fourth from last with one.
							// With -b, SIZE is in bytes.
							totalStorage = lineArgs[-3]?.toLong()
						} else {
							type = lineArgs[-2]
							mountPoint = lineArgs[-1]
							totalStorage = lineArgs[-4]?.toLong()
						}
						storageDevices << [name: lineArgs[0], mount: mountPoint, type: type, totalStorage: totalStorage]
					}
				}
				// Only whole disks are summed, so partitions on them are not counted twice. If no
				// disks are found, the sum is null.
				rtn.maxStorage = storageDevices?.findAll {
					it.type == 'disk'
				}?.collect { it.totalStorage }?.sum()
				Collection mountPoints = storageDevices.findAll {
					it.mount && !(it.mount as String).toLowerCase().contains('swap')
				}.collect { it.mount }
				rtn.usedStorage = 0L
				rtn.reservedStorage = 0L
				if (mountPoints != null) {
					for (def mountPoint in mountPoints) {
						File mountFile = new File(mountPoint as String)
						rtn.usedStorage += (mountFile.getTotalSpace() - mountFile.getFreeSpace())
						rtn.reservedStorage += mountFile.getTotalSpace()
					}
				}
			} else {
				File mountFile = new File("/morpheus")
				// Lvm Setup
				if(!Agent.getLvmEnabled()) {
					mountFile = new File("/")
				}
				if (!blockDeviceName) {
					rtn.maxStorage = mountFile.getTotalSpace()
					return rtn
				}
				rtn.usedStorage = 0L
				rtn.reservedStorage = 0L
				if (Agent.getLvmEnabled() && !Agent.getVmMode()) {
					// Each subdirectory of /morpheus is measured and added up.
					for (file in mountFile.listFiles()) {
						if (file.isDirectory()) {
							rtn.reservedStorage += file.getTotalSpace()
							rtn.usedStorage += file.getTotalSpace() - file.getFreeSpace()
						}
					}
				} else {
					rtn.usedStorage = mountFile.getTotalSpace() - mountFile.getFreeSpace()
					rtn.reservedStorage = mountFile.getTotalSpace()
				}

				StringBuffer sout = new StringBuffer(), serr = new StringBuffer()
				// blockdev prints the device size in bytes. If it prints nothing, maxStorage stays
				// unset.
				Process proc = "sudo blockdev --getsize64 /dev/${blockDeviceName}".execute()
				def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
				proc.waitForOrKill(10000)
				readers*.join()
				if (sout) {
					rtn.maxStorage = sout.toString().toLong()
				}
			}
		} catch (Exception e) {
			log.error("Error Fetching block device stats ${e.getMessage()}",e)
		}
		return rtn
	}

	private Map getNetworkStatistics(String interfaceName=null) {
		LinkedHashMap networkStatistics = [netTxUsage: 0L, netRxUsage: 0L]
		try {
			List netInterfaces = new File("/sys/class/net").listFiles().collect { it.name}
			LinkedHashMap rawStats = [
				txBytes: 0L,
				rxBytes: 0L,
				bandwidth: 0L
			]
			netInterfaces?.each { currentNetName ->
				def text = new File("/sys/class/net/${currentNetName}/type").getText()
				//Doing this check as loopback device effects stats
				if(text?.toInteger() == 1 && !(new File("/sys/class/net/${currentNetName}/brport").exists()) && !(new File("/sys/class/net/${currentNetName}/brif").exists())) {
					rawStats.rxBytes += new File("/sys/class/net/${currentNetName}/statistics/rx_bytes").getText()?.toLong()
					rawStats.txBytes += new File("/sys/class/net/${currentNetName}/statistics/tx_bytes").getText()?.toLong()
					try {
						// Reading speed fails with "Invalid argument" when a link has no speed.
						// That case is silent, and the bandwidth total stays unchanged.
						rawStats.bandwidth += new File("/sys/class/net/${currentNetName}/speed").getText()?.toLong()
					} catch (IOException e) {
						if(e.getMessage() != "Invalid argument") {
							log.error("Error Fetching Network Speed, ${e}")
						}
					}
				}
			}
			if (lastNetStats) {
				// The byte delta is divided by runFrequency/1000. For example, with runFrequency
				// 60000 and a delta of 6,000,000, the result is 100,000.
				networkStatistics.netRxUsage = ((rawStats.rxBytes - lastNetStats.rxBytes)/(runFrequency/1000)).toLong()
				networkStatistics.netTxUsage = ((rawStats.txBytes - lastNetStats.txBytes)/(runFrequency/1000)).toLong()
				// link speed is reported in megabits, converted here to bytes
				networkStatistics.networkBandwidth = rawStats.bandwidth * 131072L
			}
			// On the first call only the baseline is saved, so the usages stay 0 and
			// networkBandwidth is absent.
			lastNetStats = rawStats
		} catch (Exception e) {
			log.error("Error Fetching Network Statistics, ${e}")
		}
		return networkStatistics
	}
}
