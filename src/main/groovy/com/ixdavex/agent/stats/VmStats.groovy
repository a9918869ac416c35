/*
 * Takes one resource snapshot of the machine the agent runs on and hands it to a result publisher.
 * run() builds a result tagged with type code 'vm', the object id and a timestamp relative to the
 * server clock, then merges in the map from getVmStats(), which joins the CPU, memory, disk-size,
 * block-I/O and network collectors in turn. The CPU, block-I/O and network figures are deltas
 * against readings kept in fields from the previous run, so the first run reports zeros for them.
 * Each collector catches its own exceptions and returns its default map, so one failing source
 * does not drop the whole result.
 */
package com.ixdavex.agent.stats

import com.ixdavex.agent.ResultPublisher
import groovy.util.logging.Slf4j

@Slf4j
class VmStats extends StatCollector {
	VmStats(ResultPublisher resultPublisher, String typeCode) {
		this.resultPublisher = resultPublisher
		this.typeCode = typeCode
	}

	public void run() {
		log.debug "Collecting Vm Stats for ${objectId}"
		// The result is tagged 'vm' regardless of the typeCode passed to the constructor.
		Map results = [typeCode: 'vm', objectId: objectId, values: [:]]
		Map resultValues = results.values as Map
		resultValues.ts = currentTimeRelativeToServer()
		resultValues.putAll(getVmStats())
		resultPublisher.appendResult(results)
	}

	Map getVmStats() {
		def rtn = [:]
		rtn.running = true
		// Groovy map addition returns a new map, and later keys overwrite earlier ones, so the
		// sub-collectors must use distinct key names.
		rtn += getVmCpuStats()
		rtn += getVmMemoryStats()
		rtn += getVmBlockDeviceSize()
		rtn += getVmBlkIOStats()
		rtn += getVmNetworkStatistics()
		return rtn
	}

	Map getVmCpuStats() {
		def stats = [
			userCpuUsage  : 0.0,
			systemCpuUsage: 0.0
		]
		try {
			def cpuStats = systemMonitor.cpuTimes()
			def rawStats = [
				userMillis: cpuStats.userMillis,
				systemMillis: cpuStats.systemMillis,
				totalMillis: cpuStats.totalMillis
			]
			// With no previous reading the usages stay 0.0; e.g. user 1000→1300 ms and total
			// 4000→5000 ms gives 100*300/1000 = 30%.
			if (lastContainerCpuStats) {
				stats.userCpuUsage = 100 * (rawStats.userMillis - lastContainerCpuStats.userMillis) / (rawStats.totalMillis - lastContainerCpuStats.totalMillis)
				stats.systemCpuUsage = 100 * (rawStats.systemMillis - lastContainerCpuStats.systemMillis) / (rawStats.totalMillis - lastContainerCpuStats.totalMillis)
			}
			// Saved even on the first pass so that the next run has a baseline.
			lastContainerCpuStats = rawStats
		} catch (Exception e) {
			log.error("Error Fetching Memory Stats for ${objectId} ${e}", e)
		}
		return stats
	}

	Map getVmMemoryStats() {
		def stats = [
			usedMemory : 0,
			maxMemory  : 0,
			cacheMemory: 0
		]
		def physicalMemory = systemMonitor.physical()
		// The swap reading is taken but not used.
		systemMonitor.swap()
		try {
			def memStatFile = new File("/proc/meminfo")
			if (memStatFile.exists()) {
				def memStats = memStatFile.text
				def memLines = memStats.split("\n")
				def rawStats = memLines.collectEntries { line ->
					def lineArgs = line.tokenize(': ')
					// A line such as "MemTotal:  2048 kB" tokenizes to [MemTotal, 2048, kB], which
					// stores 2048 * 1024 = 2097152 under "MemTotal".
					[("${lineArgs[0].trim()}".toString()): "${lineArgs[1].trim()}".toLong() * 1024]
				}
				// used memory leaves out buffers and cache
				stats.usedMemory = (rawStats['MemTotal'] - rawStats['MemFree'] - rawStats['Buffers'] - rawStats['Cached'])
				stats.cacheMemory = rawStats['Cached']
				stats.maxMemory = rawStats['MemTotal']
			} else {
				// fallback to what the system monitor can provide
				stats.usedMemory = physicalMemory.totalBytes - physicalMemory.freeBytes
				stats.maxMemory = physicalMemory.totalBytes
			}
		} catch (Exception e) {
			log.error("Error Fetching Memory Stats for ${objectId} ${e}", e)
		}
		return stats
	}

	private Map getVmBlockDeviceSize() {
		Map rtn = [maxStorage: 0l, usedStorage: 0l]
		try {
			def sout = new StringBuffer()
			def serr = new StringBuffer()
			// Lists every block device with sizes in bytes (-b) and plain ASCII output (-i); the
			// default columns end with SIZE RO TYPE and an optional MOUNTPOINT, so fields are read
			// from the right.
			def proc = 'lsblk --list -ib'.execute()
			def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
			// If lsblk has not finished within 10 seconds it is killed, and only the output read
			// so far is parsed.
			proc.waitForOrKill(10000)
			readers*.join()
			List storageDevices = []
			// lineNo 0 is the column header and is skipped.
			sout.toString().eachLine { line, lineNo ->
				if (lineNo > 0) {
					def lineArgs = line.tokenize(' ')
					if (!lineArgs[-1].toLowerCase().contains("swap")) { // don't include swap mounts in results
						def mountPoint = null

						def totalStorage = null
						def type = null
						// When the last token is a type, there is no mount column, so SIZE is
						// third from the end; otherwise the mount pushes it to fourth.
						if (['disk', 'part', 'lvm', 'rom'].contains(lineArgs[-1])) { // no mount
							type = lineArgs[-1]
							mountPoint = null
							totalStorage = lineArgs[-3]?.toLong()
						} else { //lvm or part types can have mount points
							type = lineArgs[-2]
							mountPoint = lineArgs[-1]
							totalStorage = lineArgs[-4]?.toLong()
						}
						storageDevices << [name: lineArgs[0], mount: mountPoint, type: type, totalStorage: totalStorage]
					}
				}
			}
			// Only whole disks count toward capacity, so partitions and LVM volumes on them are
			// not counted twice.
			rtn.maxStorage = storageDevices?.findAll { it.type == 'disk' }?.collect { it.totalStorage }?.sum()
			def mountPoints = storageDevices.findAll{ it.mount && !it.mount.toLowerCase().contains("swap") }.collect { it.mount }
			rtn.usedStorage = 0l
			mountPoints?.each { mountPoint ->
				def mountFile = new File(mountPoint)
				// Used space is summed per mount point via the JVM's file-system totals, so two
				// mounts of the same file system are both counted.
				rtn.usedStorage += (mountFile.getTotalSpace() - mountFile.getFreeSpace())
			}
		} catch (Exception e) {
			log.error("Error Fetching block device stats ${e}", e)
		}
		return rtn
	}

	Map getVmBlkIOStats() {
		def stats = [
			readIOPS : 0,
			writeIOPS: 0,
			totalIOPS: 0,
			iops     : [:]
		]
		try {
			// Only whole-disk names with these prefixes are read; partitions live in
			// subdirectories and are not listed here.
			def blockDevices = new File('/sys/block').listFiles()?.collect { it.name }.findAll {
				it.startsWith('sd') || it.startsWith('xvd') || it.startsWith('hd') || it.startsWith('vd')
			}
			Map rawStats = [total: [read: 0, write: 0, total: 0]]
			blockDevices?.each { blockDeviceName ->
				rawStats[blockDeviceName] = [read: 0, write: 0, total: 0]
				def ioStatFile = new File("/sys/block/${blockDeviceName}/stat")
				def ioStats = ioStatFile.text
				def ioArgs = ioStats?.trim()?.split("\\s+")
				if (ioArgs) {
					// In the kernel's block stat file, field 0 counts completed reads and field 4
					// completed writes.
					rawStats[blockDeviceName].read = ioArgs[0]?.toLong()
					rawStats[blockDeviceName].write = ioArgs[4]?.toLong()
					rawStats[blockDeviceName].total = rawStats[blockDeviceName].read + rawStats[blockDeviceName].write
				}
				rawStats.total.read += rawStats[blockDeviceName].read
				rawStats.total.write += rawStats[blockDeviceName].write
				rawStats.total.total += rawStats[blockDeviceName].total
			}
			if (lastContainerBlkIOStats) {
				// runFrequency is divided by 1000 to get seconds; e.g. 600 more reads over 60000
				// ms gives 10 IOPS.
				stats.readIOPS = (rawStats.total.read - lastContainerBlkIOStats.total.read) / (runFrequency / 1000l)
				stats.writeIOPS = (rawStats.total.write - lastContainerBlkIOStats.total.write) / (runFrequency / 1000l)
				stats.totalIOPS = (rawStats.total.total - lastContainerBlkIOStats.total.total) / (runFrequency / 1000l)
				lastBlkStats = stats
			}
			lastContainerBlkIOStats = rawStats
		} catch (Exception e) {
			log.error("Error Fetching BLKIO Stats for VM ${e}", e)
			// On failure the previous computed rates are returned instead of zeros, if any exist.
			if(lastBlkStats)
			{ // fall back to the last value
				return lastBlkStats
			}
		}
		return stats
	}

	//network stats
	private Map getVmNetworkStatistics(String interfaceName = null) {
		def networkStatistics = [
			netTxUsage: 0l,
			netRxUsage: 0l
		]
		try {
			def netInterfaces = null
			netInterfaces = new File("/sys/class/net").listFiles()?.collect { it.name }
			def rawStats = [
				txBytes  : 0l,
				rxBytes  : 0l,
				bandwidth: 0l
			] // bytes sent, bytes received, link speed
			netInterfaces?.each { currentNetName ->
				File typeFile = new File("/sys/class/net/${currentNetName}/type")
				// Type 1 is an Ethernet link; bridge ports (brport) and bridges (brif) are
				// excluded so traffic through a bridge is counted only once.
				if (typeFile.exists() && typeFile.text?.toInteger() == 1 && new File("/sys/class/net/${currentNetName}/brport").exists() == false &&
					new File("/sys/class/net/${currentNetName}/brif").exists() == false) // 1 is regular
				{
					rawStats.rxBytes += new File("/sys/class/net/${currentNetName}/statistics/rx_bytes").text?.toLong()
					rawStats.txBytes += new File("/sys/class/net/${currentNetName}/statistics/tx_bytes").text?.toLong()
					// interface speed
					try {
						rawStats.bandwidth += new File("/sys/class/net/${currentNetName}/speed").text?.toLong()
					} catch (IOException e) {
						// Reading speed raises "Invalid argument" for links without a reported
						// speed, which is expected and not logged.
						if (e.getMessage() != "Invalid argument") // interfaces without a readable speed are not logged
						{
							log.error("Error Fetching Network Speed, ${e}")
						}
					}
				}
			}
			if (lastNetStats) {
				// Bytes per second over the run interval; e.g. rx 5000000→5600000 with
				// runFrequency 60000 gives 600000/60 = 10000.
				networkStatistics.netRxUsage = ((rawStats.rxBytes - lastNetStats.rxBytes) / (runFrequency / 1000)).toLong()
				networkStatistics.netTxUsage = ((rawStats.txBytes - lastNetStats.txBytes) / (runFrequency / 1000)).toLong()
			}
			lastNetStats = rawStats
		} catch (Exception e) {
			log.error("Error Fetching Network Statistics, ${e}")
		}
		return networkStatistics
	}

	/**
	 * Not part of the map run() publishes; it measures /morpheus when that folder exists, else the
	 * root file system.
	 */
	Map getVmFileSystemStats() {
		//use /morpheus if exists
		File morpheusFolder = new File('/morpheus')
		if (morpheusFolder.exists()) {
			return getFileSystemStats('/morpheus')
		} else {
			return getFileSystemStats('/')
		}
	}
}
