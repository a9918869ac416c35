/*
 * Starts one or more monitoring agents that talk to a server over STOMP. main reads command-line
 * options, loads configuration into ConfigHolder and starts one Agent per configured key. run()
 * then builds the components in a fixed order. The STOMP client must exist before the publisher,
 * pollers, log monitor, monitor and action handler, because each of them receives it, and the
 * pollers start only after the server-init message has been sent. Static getters read the 'agent'
 * section of the configuration and supply defaults, and serverTimeOffset is shared by every Agent
 * in the process.
 */
package com.ixdavex.agent

import com.bertramlabs.plugins.gstomp.StompClient
import com.jezhumble.javasysmon.JavaSysMon
import com.ixdavex.agent.logs.LogMonitor
import com.ixdavex.agent.monitoring.Monitor
import com.ixdavex.agent.stats.ApiPoller
import com.ixdavex.agent.stats.StatsJob
import groovy.cli.picocli.CliBuilder
import groovy.io.FileType
import groovy.util.logging.Slf4j

import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters

@Slf4j
class Agent {

	/**
	 * These component references are filled in by run() and its helpers, so they stay null until
	 * run() reaches the matching step.
	 */
	ResultPublisher resultPublisher
	ApiPoller statsPoller
	LogMonitor logMonitor
	Monitor monitor
	StompClient stompClient
	ActionHandler actionHandler
	/**
	 * Local clock minus server clock in milliseconds, shared across all agents in the JVM and set
	 * through setServerTimeOffsetFromServerTime.
	 */
	static Long serverTimeOffset = 0L

	public String apiKey
	public String agentType

	/**
	 * Constructor for the Agent
	 * @param apiKey the apiKey that will be used for communication with the morpheus server
	 */
	Agent(String apiKey) {
		log.info("Initializing Agent With Key ****")
		this.apiKey = apiKey
	}

	/**
	 * Leaves apiKey null, so the STOMP headers built later would carry no key unless it is
	 * assigned first.
	 */
	Agent() {
	}

	/**
	 * Main method to run the morpheus agent
	 * @param args arguments used for configuration of the agent
	 */
	static void main(String... args) {
		def cli = new CliBuilder(usage: '')
		cli.with {
			h(longOpt: 'help', 'Show usage information')
			c(longOpt: 'configuration-file', args: 1, argName: 'config', 'Path to Groovy configuration file')
			j(longOpt: 'config-json', args: 1, argName: 'jsonConfig', 'Json encoded configuration')
		}

		def params = cli.parse(args)
		String configPath = 'Config.groovy'
		if (params.h) {
			cli.usage()
			return
		}

		// Configuration
		if (params.j) {
			ConfigHolder.loadJsonConfig(params.j)
		} else {
			if (params.c) {
				configPath = params.c
			}
			ConfigHolder.loadConfig(configPath)
		}

		// A non-empty apiKeys collection wins over a single apiKey. Each key gets its own agent on
		// a separate thread, and the threads start 500 ms apart.
		if (getAgentKeys()) {
			def thread
			getAgentKeys().each { agentKey ->
				thread = Thread.start {
					new Agent(agentKey).run()
				}

				sleep 500
			}

			thread.join()

		} else if (getAgentKey()) {
			new Agent(getAgentKey()).run()
		} else {
			println 'CONFIGURATION ERROR: NO API KEY SPECIFIED!'
		}
	}

	/**
	 * Starts the agent
	 */
	void run() {
		log.debug "Starting Up..."

		Integer collectorThreads = getCollectorThreads()

		displayApplicationBanner()
		// Installs the process-wide default HTTPS socket factory before any connection is opened.
		installSniSocketFactory()
		initializeStompClient()
		initializePublisher()
		setBlockScheduler()

		log.info 'Initializing Stats Collection Job Threads...'
		// The stats job's worker threads start here, but polling does not begin until
		// statsPoller.start() at the end of run().
		StatsJob statsJob = new StatsJob(collectorThreads)
		statsJob.start()

		// Stats Gathering
		initializePoller(statsJob)

		// Log Gathering
		logMonitor = new LogMonitor(stompClient, apiKey, 8514, 6514)
		logMonitor.initialize()

		monitor = new Monitor()
		monitor.initialize(stompClient)

		// Needs statsPoller and monitor.apiPoller, so it must come after initializePoller and
		// monitor.initialize.
		initializeActionHandler()

		registerServerWithAppliance()

		// Polling starts only once the server-init message has been sent.
		statsPoller.start()
		monitor.apiPoller.start()

		log.info("Agent Online!")
	}

	/**
	 * Initializes the result publisher
	 */
	void initializePublisher() {
		log.info 'Initializing Result Publisher...'
		resultPublisher = new ResultPublisher(stompClient)
		resultPublisher.start()
	}

	void initializeActionHandler() {
		actionHandler = new ActionHandler(stompClient, statsPoller, monitor.apiPoller)
	}

	/**
	 * Configures the default ssl socket factory with SNI for the agent url
	 */
	void installSniSocketFactory() {
		// A truthy verifyPeer leaves the JDK default factory untouched. Otherwise a context with
		// null key and trust managers is built, which means the JDK defaults are used, and the
		// factory is wrapped so that the host of the agent URL is sent as SNI. Any failure, such
		// as a malformed URL, is swallowed and the default factory is kept.
		Boolean forceVerifyCerts = getConfig().verifyPeer as Boolean
		if (!forceVerifyCerts) {
			try {
				SSLContext sc = SSLContext.getInstance('SSL')
				sc.init(null, null, new SecureRandom())
				def url = getAgentUrl()
				def urlObj = new URL(url)
				SSLParameters sslParameters = new SSLParameters()
				List sniHostNames = new ArrayList(1)
				sniHostNames.add(new SNIHostName(urlObj.host))
				sslParameters.setServerNames(sniHostNames)
				SniSSLSocketFactory sniSslSocketFactory = new SniSSLSocketFactory(sc.getSocketFactory(), sslParameters)
				HttpsURLConnection.setDefaultSSLSocketFactory(sniSslSocketFactory)
			} catch (ex) {
			}
		}
	}

	/**
	 * Initializes the stomp client that communicates with the morpheus server
	 */
	void initializeStompClient() {
		def url = getAgentUrl()
		if (!url.endsWith('/')) {
			url += '/'
		}
		url += 'stomp/'
		stompClient = StompClient.overSockJs(new URL(url), apiKey, ['X-API-KEY': apiKey, 'X-MOR-PROTO-VERSION': '2'])
		stompClient.setAutoReconnect(true)
		def attempts = 0
		// Makes up to 10 connection attempts 5 seconds apart, so about 50 seconds at most. If
		// every attempt fails, run() carries on without an exception, relying on auto-reconnect.
		while (attempts < 10) {
			try {
				stompClient.connect()
				break
			} catch (Exception e) {
				attempts++
				sleep 5000
			}
		}
	}

	/**
	 * Sends the appliance information to the morpheus server
	 * @return the request object
	 */
	protected registerServerWithAppliance() {
		def systemMonitor = new JavaSysMon()
		def physicalMemory = systemMonitor.physical()
		def capacityInfo = [:]
		capacityInfo.maxMemory = physicalMemory.totalBytes
		capacityInfo.maxCores = systemMonitor.numCpus()

		// Map addition merges the storage keys in, and on a key collision the block-device value
		// wins.
		capacityInfo = capacityInfo + getBlockDeviceSize()

		Map serverReleaseMap = [:]

		// Parses KEY=VALUE lines from every /etc file whose name ends in "release". Later files
		// overwrite earlier keys, and only the part between the first and second '=' is kept, so
		// "A=b=c" stores "b".
		new File('/etc').eachFile(FileType.FILES) { file ->
			if (file.name.endsWith('release')) {
				file.eachLine { line ->
					def varSet = line.split('=')
					if (varSet.size() > 1) {
						serverReleaseMap[varSet[0]] = varSet[1]
					}
				}
			}
		}

		log.debug("registerServerWithAppliance serverReleaseMap: ${serverReleaseMap}")
		log.debug("registerServerWithAppliance System.getProperty('os.version'): ${System.getProperty('os.version')}")
		log.debug("registerServerWithAppliance serverReleaseMap['ID']: ${serverReleaseMap['ID']}")

		// The release ID is used when present, otherwise the os.version property. Quotes are then
		// removed, so "\"ubuntu\"" becomes ubuntu.
		def osName = serverReleaseMap['ID'] ?: System.getProperty('os.version')
		//strip quotes
		if (osName.contains('"')) {
			osName = osName.replace('"', "")
		}
		def initMap = [
				osName      : osName,
				osVersion   : serverReleaseMap['DISTRIB_RELEASE'] ?: System.getProperty('os.version'),
				agentVersion: getVersion(),
				capacityInfo: capacityInfo
		]

		log.debug("registerServerWithAppliance initMap: ${initMap}")

		// Sent with empty STOMP headers, as the capacity and OS snapshot for this server.
		stompClient.send('/app/serverInit', [:], initMap)
	}

	/**
	 * Gets the size of any block devices that are being used on the server
	 * @return the block device information
	 */
	private Map getBlockDeviceSize() {
		// Errors are logged and whatever keys were filled before the failure are still returned.
		Map rtn = [:]
		String blockDeviceName = getConfig().blockDeviceName as String
		try {
			if (getVmMode()) {
				def sout = new StringBuffer()
				def serr = new StringBuffer()
				// -b reports sizes in bytes and -i keeps device names in plain ASCII. The process
				// is killed if it runs longer than 10 seconds.
				def proc = 'lsblk --list -ib'.execute()
				def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
				proc.waitForOrKill(10000)
				readers*.join()
				def storageDevices = []
				// skip the header line, then read name, size, type and an optional mount point
				sout.toString().eachLine { line, lineNo ->
					if (lineNo > 0) {
						def lineArgs = line.tokenize(' ')
						def mountPoint = null
						def totalStorage = null
						def type = null
						// When the last token is a type, there is no mount point. For "sda 8:0 0
						// 53687091200 0 disk", the type is disk and the size is the third token
						// from the end, 53687091200. For "sda1 8:1 0 1000 0 part /boot", the mount
						// is /boot, the type is part and the size is the fourth token from the
						// end, 1000.
						if (['disk', 'part', 'lvm', 'rom'].contains(lineArgs[-1])) {
							type = lineArgs[-1]
							mountPoint = null
							totalStorage = lineArgs[-3]?.toLong()
						} else {
							type = lineArgs[-2]
							mountPoint = lineArgs[-1]
							totalStorage = lineArgs[-4]?.toLong()
						}
						storageDevices << [name: lineArgs[0], mount: mountPoint, type: type, totalStorage: totalStorage]
					}
				}
				// Capacity is the sum of whole-disk sizes only, so partitions and LVM volumes are
				// not counted twice. With no disks, sum() yields null.
				rtn.maxStorage = storageDevices?.findAll { it.type == 'disk' }?.collect { it.totalStorage }?.sum()
				// Swap mounts are excluded. Used space is summed as total minus free per mount,
				// and reserved space is the sum of the mount totals.
				def mountPoints = storageDevices.findAll { it.mount && !it.mount.toLowerCase().contains('swap') }.collect { it.mount }
				rtn.usedStorage = 0L
				rtn.reservedStorage = 0L
				//for every mount point capture the total and used space
				mountPoints?.each { mountPoint ->
					def mountFile = new File(mountPoint)
					rtn.usedStorage += (mountFile.totalSpace - mountFile.freeSpace)
					rtn.reservedStorage += mountFile.totalSpace
				}
			} else {
				// /morpheus is measured when lvmEnabled is true, which is its default, and /
				// otherwise.
				def mountFile = new File('/morpheus')
				if (!getLvmEnabled()) {
					mountFile = new File('/')
				}

				if (blockDeviceName) {
					rtn.usedStorage = 0L
					rtn.reservedStorage = 0L
					// This branch runs only outside VM mode, so the vmMode test is always true
					// here and the choice rests on lvmEnabled alone.
					if (getLvmEnabled() && !getVmMode()) {
						//multiple volumes
						mountFile.listFiles().each { file ->
							if (file.isDirectory()) {
								rtn.reservedStorage += file.totalSpace
								rtn.usedStorage += (file.totalSpace - file.freeSpace)
							}
						}
					} else {
						rtn.usedStorage = (mountFile.totalSpace - mountFile.freeSpace)
						rtn.reservedStorage = mountFile.totalSpace
					}

					def sout = new StringBuffer()
					def serr = new StringBuffer()
					// Reads the device size in bytes through sudo. If nothing is printed,
					// maxStorage is left unset.
					def proc = "sudo blockdev --getsize64 /dev/${blockDeviceName}".execute()
					def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
					proc.waitForOrKill(10000)
					readers*.join()

					if (sout) {
						rtn.maxStorage = sout.toString().toLong()
					}
				} else {
					// Without a device name, only maxStorage is reported, and usedStorage and
					// reservedStorage are absent.
					rtn.maxStorage = mountFile.totalSpace
				}
			}
		} catch (Exception e) {
			log.error("Error Fetching block device stats ${e.message}", e)
		}
		return rtn
	}

	/**
	 * Initializes the api poller
	 * @param statsJob the stats job for polling the stats
	 */
	void initializePoller(StatsJob statsJob) {
		log.info 'Initializing Stat Poller...'
		statsPoller = new ApiPoller(stompClient, statsJob, resultPublisher)
	}

	/**
	 * Sets the scheduler of the block device if found in the configuration
	 */
	void setBlockScheduler() {
		String blockDeviceName = getConfig().get('blockDeviceName') as String

		// Runs only when a blockDeviceName is configured. Failures are logged rather than thrown,
		// so startup continues.
		if (blockDeviceName) {
			try {
				new File("/sys/block/${blockDeviceName}/queue/scheduler").text = 'cfq'
			} catch (Exception ex) {
				log.error("Error Setting Block Device Scheduler. IOPS Stats Collection may not work")
			}
		}
	}

	/**
	 * Displays the banner on startup
	 */
	private void displayApplicationBanner() {
		println '======================================================================'
		printAppBannerCentered()
		println '  Configuration:                                                      '
		println "    API Url: ${getAgentUrl()}"
		println '======================================================================'
	}

	/**
	 * Prints the application banner in the correct alignment
	 */
	protected void printAppBannerCentered() {
		Integer length = 70
		String name = "Application: morpheus-agent ${getVersion()}"
		String underline = '-' * name.size()
		// The spacer takes half of the remaining width, and the String * Number multiplication
		// truncates it. A 41-character name gives (70-41)/2 = 14.5, so 14 spaces on each side.
		String spacer = ' ' * ((length - name.size()) / 2)
		name = spacer + name + spacer
		underline = spacer + underline + spacer
		println name
		println underline
	}

	/**
	 * Returns the current version for the agent
	 * @return  returns the version
	 */
	static String getVersion() {
		Package pkg = Agent.class.getPackage()
		// DEV-SNAPSHOT is returned only when no Package object exists. A package without a
		// manifest version returns null.
		if (pkg) {
			return pkg.implementationVersion
		}
		return 'DEV-SNAPSHOT'
	}

	/**
	 * The agent key being used by this agent
	 * @return the agent key
	 */
	static String getAgentKey() {
		return getConfig().get('apiKey') as String
	}

	/**
	 * The agent keys being used by this agent
	 * @return the agent keys
	 */
	static Collection<String> getAgentKeys() {
		return getConfig().get('apiKeys') as Collection
	}

	/**
	 * The agent url to connect to
	 * @return the url to connect to when authenticating
	 */
	static String getAgentUrl() {
		String url = getConfig().get('url') as String
		if (!url) {
			url = 'https://api.appliance.example'
		}
		return url
	}

	/**
	 * The amount of threads that are going to be used while collecting stats
	 * @return the thread count
	 */
	static Integer getCollectorThreads() {
		Integer threadCount = getConfig().get('collectorThreads') as Integer
		// A missing value or a value of 0 falls back to 10 threads.
		if (!threadCount) {
			threadCount = 10
		}
		return threadCount
	}

	/**
	 * The id of the server
	 * @return the server id
	 */
	static Integer getServerId() {
		// The value is read as a Long and narrowed to Integer. A missing value stays null.
		return (Integer) (getConfig().get('serverId') as Long)
	}

	/**
	 * Can the logical volume be utilized
	 * @return the boolean value that represents if the logical volume can be utilized
	 */
	static Boolean getLvmEnabled() {
		// Defaults to true only when the key is absent, so an explicit value, even false, is used
		// as given.
		return getConfig().containsKey('lvmEnabled') ? getConfig().get('lvmEnabled') as Boolean : true
	}

	/**
	 * Can the Virtual Machine mode be utilized
	 * @return the boolean value that represents if the Virtual Machine mode can be utilized
	 */
	static Boolean getVmMode() {
		return getConfig().containsKey('vmMode') ? getConfig().get('vmMode') as Boolean : false
	}

	static String getContainerRuntime() {
		return getConfig().containsKey('containerRuntime') ? getConfig().get('containerRuntime') as String : 'docker'
	}

	/**
	 * The id of the container
	 * @return the container id
	 */
	static Integer getContainerId() {
		return getConfig().get('containerId') as Integer
	}

	/**
	 * The type of the container
	 * @return the type of the container
	 */
	static String getContainerType() {
		return getConfig().get('containerType') as String
	}

	/**
	 * The agent's mode
	 * @return the current config mode of the agent
	 */
	static String getAgentMode() {
		return getConfig().containsKey('mode') ? getConfig().get('mode') as String : 'node'
	}

	/**
	 * Every static getter goes through this method and reads the 'agent' sub-map of the loaded
	 * configuration.
	 */
	static Map<String, Object> getConfig() {
		return ConfigHolder.getConfig().get('agent') as Map
	}

	static Long getServerTimeOffset() {
		return serverTimeOffset
	}

	static void setServerTimeOffsetFromServerTime(Long serverTime) {
		Long now = new Date().time
		// A positive result means the local clock is ahead. With a local time of 1000 and a server
		// time of 900, the offset is 100.
		serverTimeOffset = now - serverTime
	}
}
