/*
 * Abstract Runnable base for stat collectors. It holds the public settings that subclasses and
 * callers share, such as type code, target ids, publisher and config, and provides helpers for
 * server-adjusted time and filesystem storage usage.
 */
package com.ixdavex.agent.stats

import com.jezhumble.javasysmon.JavaSysMon
import com.ixdavex.agent.Agent
import com.ixdavex.agent.ResultPublisher

import groovy.util.logging.Slf4j

import org.apache.commons.io.FileUtils

@Slf4j
abstract class StatCollector implements Runnable {

	public Long runFrequency = 60000l
	public String typeCode = 'container'
	public Date lastRunDate = null
	public String objectId
	public String containerName
	public String containerId
	public ResultPublisher resultPublisher
	public Map config = [:]

	protected Map lastContainerCpuStats
	protected Map lastContainerBlkIOStats
	protected Map lastBlkStats
	protected Map lastMemStats
	protected Map<String,Long> lastNetStats

	JavaSysMon systemMonitor = new JavaSysMon()

	/**
	 * Does nothing by default; subclasses override it to do their collection.
	 */
	void run() {
	}

	public Date currentTimeRelativeToServer() {
		// Subtracts the agent's server time offset so times follow the server's clock; a null
		// offset counts as zero.
		return new Date(new Date().time - (Agent.getServerTimeOffset() ?: 0l))
	}

	public Map getFileSystemStats(String mountPoint) {
		File mountFile = new File(mountPoint)
		// A mount point that does not exist returns these zeros.
		def rtn = [maxStorage: 0, usedStorage: 0]
		if(mountFile.exists()) {

			try {
				if(log.isDebugEnabled()) {
					log.debug('mountFile exists: ' + mountFile)
				}
				// In LVM or VM mode, usage comes from filesystem totals: used is total minus free.
				// Otherwise the maximum comes from config and may be null, and used is the
				// recursive size of the directory, or 0 for a plain file.
				if(Agent.getLvmEnabled() || Agent.getVmMode()) {
					rtn.maxStorage = mountFile.getTotalSpace()
					rtn.usedStorage = mountFile.getTotalSpace() - mountFile.getFreeSpace()
				} else {
					log.debug('lvm is disabled')
					if(log.isDebugEnabled()) {
						log.debug('config.maxStorage: ' + config.maxStorage)
					}
					rtn.maxStorage = config.maxStorage
					if(mountFile.isDirectory()) {
						rtn.usedStorage = FileUtils.sizeOfDirectory(mountFile)
					} else {
						rtn.usedStorage = 0
					}
				}
			} catch(Exception e) {
				// After an error, the map keeps whatever values were set before the failure.
				log.error("Error collecting filesytem stats ${e}".toString(), e)
			}
		}
		return rtn
	}
}
