/*
 * Drives ActionHandler with STOMP MESSAGE frames built from action JSON, then checks the reply
 * destination and the effects left on disk, on a local HTTP server, or in recorded iptables
 * command lines. Every test goes through run, which hands a frame to onActionReceived and picks
 * from sent the reply that carries the same action id. setUp points the agent url in
 * ConfigHolder.config at the HTTP server, and tearDown puts the saved config back. Tests that swap
 * metaclass methods of ProcessUtility or CloudFile, or static paths of the log classes, restore
 * them in finally blocks so later tests see the real behaviour.
 */
package com.ixdavex.agent

import com.bertramlabs.plugins.gstomp.StompClient
import com.bertramlabs.plugins.gstomp.StompFrame
import com.bertramlabs.plugins.karman.CloudFile
import com.ixdavex.agent.action.LogFileRefreshAction
import com.ixdavex.agent.action.ResetLogStateAction
import com.ixdavex.agent.logs.LogFileTailMonitor
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ActionHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder()

	/**
	 * Every send the handler makes, as destination and body; a copy-on-write list, so it can be
	 * read while other threads append to it.
	 */
	List sent = new CopyOnWriteArrayList()
	// requests the appliance stand-in below received: path, query and body
	List requests = new CopyOnWriteArrayList()
	/**
	 * Bound to port 0 so the OS picks a free port, which setUp reads back into the agent url.
	 */
	HttpServer appliance
	ActionHandler handler
	Map savedConfig

	@Before
	void setUp() {
		appliance = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
		// The root context answers 200 with no body (-1) for any path that no more specific
		// context claims; tests add such contexts for /files/, /api/agent/packages and
		// /api/upload-request/, and HttpServer routes to the longest matching prefix.
		appliance.createContext('/') { exchange ->
			requests << [path: exchange.requestURI.path, query: exchange.requestURI.query, body: exchange.requestBody.text]
			exchange.sendResponseHeaders(200, -1)
			exchange.close()
		}
		appliance.start()
		// Saved so tearDown can restore the global config that this test replaces.
		savedConfig = ConfigHolder.config
		// Only url and apiKey are set here; the ACL tests add vmMode to this same map.
		ConfigHolder.config = [agent: [url: "http://127.0.0.1:${appliance.address.port}/".toString(), apiKey: 'test-key']]
		// Anonymous subclass whose send only records into sent, so each reply the handler produces
		// can be looked up by the test.
		def client = new StompClient(new URI('ws://127.0.0.1:1/stomp/websocket'), 'test-key', [:]) {
			@Override
			void send(String destination, Object body) {
				sent << [destination: destination, body: body]
			}
		}
		handler = new ActionHandler(client, null, null)
	}

	@After
	void tearDown() {
		appliance.stop(0)
		ConfigHolder.config = savedConfig
	}

	/**
	 * Returns the destination and data of the reply to this id; both are null when no reply was
	 * sent. It also asserts that onActionReceived accepted the frame.
	 */
	private Map run(Map json) {
		assert handler.onActionReceived(new StompFrame('MESSAGE', [:], JsonOutput.toJson(json)))
		// A reply body is a list whose first element carries the action id, which keeps the
		// replies of separate runs in one test apart.
		Map reply = sent.find { it.body[0].id == json.id } as Map
		[destination: reply?.destination, data: reply?.body?.getAt(0)?.data]
	}

	@Test
	void writeFileWritesTheInlineContentWithItsPermissions() {
		// The conf folder does not exist yet, so passing this test needs the action to create
		// missing parent folders.
		File target = new File(tmp.root, 'conf/app.conf')
		// Inline content travels as base64 text; permissions '640' is octal and reads back below
		// as rw-r-----.
		def reply = run(id: 'w1', action: 'writeFile', targetPath: target.path, content: 'key=value'.bytes.encodeBase64().toString(), permissions: '640')
		assert reply.destination == '/app/actionAcknowledged'
		assert target.text == 'key=value'
		assert PosixFilePermissions.toString(Files.getPosixFilePermissions(target.toPath())) == 'rw-r-----'
	}

	// serves GET /files/NAME from the map: a zip as application/octet-stream, anything else as text named by disposition
	private void serveFiles(Map files, String disposition = null) {
		// Files are looked up by the path after /files/; a byte array body is sent as
		// octet-stream, any other value as its text.
		appliance.createContext('/files/') { exchange ->
			def body = files[exchange.requestURI.path.substring('/files/'.length())]
			exchange.responseHeaders.add('Content-Type', body instanceof byte[] ? 'application/octet-stream' : 'text/plain')
			if(disposition) {
				// The disposition name is sent exactly as given, letting a test offer a name such
				// as ../outside.txt.
				exchange.responseHeaders.add('Content-Disposition', "attachment; filename=\"${disposition}\"")
			}
			// Length 0 makes HttpServer use chunked transfer, so the body can be written after the
			// headers without knowing its size.
			exchange.sendResponseHeaders(200, 0)
			exchange.responseBody.withStream { it << (body instanceof byte[] ? body : body.toString().bytes) }
		}
	}

	@Test
	void writeFileKeepsArchiveEntriesAndTheServedFileNameInsideTheTargetPath() {
		// Builds a zip in memory whose single entry climbs out of the target folder with ../.
		def zipBytes = new ByteArrayOutputStream()
		new java.util.zip.ZipOutputStream(zipBytes).withStream { zip ->
			zip.putNextEntry(new java.util.zip.ZipEntry('../outside.txt'))
			zip << 'entry'.bytes
		}
		// The zip is offered both over HTTP and from the local bucket; the text file is served
		// under a Content-Disposition name that also climbs out.
		serveFiles(['site.zip': zipBytes.toByteArray(), 'notes.txt': 'notes'], '../outside.txt')
		// With provider 'local', bucket bkt is the folder bkt under basePath, which is why the zip
		// is copied to bkt/site.zip.
		Map provider = [provider: 'local', basePath: tmp.newFolder('store').path]
		new File(provider.basePath, 'bkt').mkdirs()
		new File(provider.basePath, 'bkt/site.zip').bytes = zipBytes.toByteArray()
		File dest = tmp.newFolder('dest')
		// Three sources run in turn: the zip over HTTP, the same zip from the bucket, and the text
		// file with the escaping served name; each must be unacknowledged and leave no outside.txt
		// next to dest.
		[[sourceUrl: 'files/site.zip'], [providerOptions: provider, bucketName: 'bkt', providerPath: 'site.zip'], [sourceUrl: 'files/notes.txt']].eachWithIndex { Map source, int i ->
			def reply = run([id: "o${i}", action: 'writeFile', targetPath: dest.path] + source)
			assert reply.destination == '/app/actionUnacknowledged'
			assert !new File(tmp.root, 'outside.txt').exists()
		}
	}

	@Test
	void writeFileOfASingleFileReportsAFailureWhenTheTargetPathIsNoDirectory() {
		serveFiles(['notes.txt': 'notes'], 'notes.txt')
		Map provider = [provider: 'local', basePath: tmp.newFolder('store').path]
		new File(provider.basePath, 'bkt').mkdirs()
		new File(provider.basePath, 'bkt/notes.txt').text = 'notes'
		// copy.txt does not exist, so the target is no directory; both the HTTP source and the
		// bucket source must be refused.
		File target = new File(tmp.newFolder('dest'), 'copy.txt')
		[[sourceUrl: 'files/notes.txt'], [providerOptions: provider, bucketName: 'bkt', providerPath: 'notes.txt']].eachWithIndex { Map source, int i ->
			assert run([id: "n${i}", action: 'writeFile', targetPath: target.path] + source).destination == '/app/actionUnacknowledged'
		}
	}

	@Test
	void writeFileClearsOnlyTheTargetPathWhoseNameHoldsASpace() {
		serveFiles(['notes.txt': 'notes'], 'notes.txt')
		// 'my' is the part of 'my dir' before the space; it must survive clearTarget, while
		// old.txt in the real target is removed and the fetched file keeps its served name.
		File sibling = tmp.newFolder('my')
		new File(sibling, 'keep.txt').text = 'keep'
		File dest = tmp.newFolder('my dir')
		new File(dest, 'old.txt').text = 'old'
		assert run(id: 'c1', action: 'writeFile', targetPath: dest.path, sourceUrl: 'files/notes.txt', clearTarget: true).destination == '/app/actionAcknowledged'
		assert new File(sibling, 'keep.txt').exists() && !new File(dest, 'old.txt').exists() && new File(dest, 'notes.txt').text == 'notes'
	}

	@Test
	void uploadFileStoresInTheBucketAndWriteFileFetchesItBack() {
		File source = tmp.newFile('report.txt')
		source.text = 'report body'
		Map provider = [provider: 'local', basePath: tmp.newFolder('store').path]
		// After storing the file under bkt/uploads, the action reports to /api/upload-complete/
		// followed by requestId r1.
		def reply = run(id: 'u1', action: 'uploadFile', sourcePath: source.path, providerOptions: provider, bucketName: 'bkt', targetPath: 'uploads', requestId: 'r1')
		assert reply.destination == '/app/actionAcknowledged'
		assert new File(provider.basePath, 'bkt/uploads/report.txt').text == 'report body'
		// Exactly one request reached the server, carrying the stored file's length as
		// contentLength.
		assert requests.collect { [it.path, it.query] } == [['/api/upload-complete/r1', "contentLength=${source.length()}".toString()]]

		File dest = tmp.newFolder('dest')
		// The second half fetches the uploaded file back from the same bucket into a fresh folder.
		reply = run(id: 'w2', action: 'writeFile', targetPath: dest.path, providerOptions: provider, bucketName: 'bkt', providerPath: 'uploads/report.txt')
		assert reply.destination == '/app/actionAcknowledged'
		assert new File(dest, 'report.txt').text == 'report body'
	}

	@Test
	void listPackagesSubmitsTheInstalledPackagesToTheAppliance() {
		// Lists the packages of this machine, so the dpkg assertion holds only on a host whose
		// list includes dpkg as a deb package.
		def reply = run(id: 'p1', action: 'listPackages', serverId: 5)
		assert reply.destination == '/app/actionAcknowledged'
		Map post = requests.find { it.path == '/api/agent/packages' } as Map
		// The configured apiKey travels as a query parameter of the package post.
		assert post.query.contains('apiKey=test-key')
		assert new JsonSlurper().parseText(post.body).packages.find { it.name == 'dpkg' }?.type == 'deb'
	}

	@Test
	void listPackagesReportsAFailureWhenTheApplianceRefusesTheList() {
		// This more specific context overrides the root one, so the package list is answered with
		// 401.
		appliance.createContext('/api/agent/packages') { exchange ->
			exchange.sendResponseHeaders(401, -1)
			exchange.close()
		}
		assert run(id: 'p2', action: 'listPackages', serverId: 5).destination == '/app/actionUnacknowledged'
	}

	@Test
	void uploadFileSendsWholeFilesToTheApplianceAlsoWhenTheCloudSaveStopsPartWay() {
		// Bodies sent to /api/upload-request/, keyed by the last path segment, which is the
		// requestId.
		Map uploads = new ConcurrentHashMap()
		appliance.createContext('/api/upload-request/') { exchange ->
			uploads[exchange.requestURI.path.tokenize('/').last()] = exchange.requestBody.bytes
			exchange.sendResponseHeaders(200, -1)
			exchange.close()
		}
		File gz = tmp.newFile('app.log.gz')
		gz.text = 'log lines'
		File dir = tmp.newFolder('dir')
		new File(dir, 'a.txt').text = 'alpha'
		Map cloud = [providerOptions: [provider: 'local', basePath: tmp.newFolder('store').path], bucketName: 'bkt', targetPath: 'up']
		// the storage stops after reading the first bytes, as when its connection drops
		CloudFile.metaClass.save = { -> delegate.inputStream.read(new byte[10]); throw new IOException('connection reset') }
		try {
			// No cloud options here; the gz file must still reach the server byte for byte under
			// request g1, neither unpacked nor repacked.
			run(id: 'u2', action: 'uploadFile', requestId: 'g1', sourcePath: gz.path)
			// One file from disk and one inline base64 file are zipped together under the desired
			// file name.
			run([id: 'u3', action: 'uploadFile', requestId: 'z1', desiredFilename: 'files.zip', sourceFiles: [[path: new File(dir, 'a.txt').path], [name: 'note.txt', content: 'bm90ZQ==']]] + cloud)
			// A folder source is zipped with entry names relative to that folder.
			run([id: 'u4', action: 'uploadFile', requestId: 'z2', desiredFilename: 'dir.zip', sourcePath: dir.path] + cloud)
			// Uploads arrive on other threads, so the test polls up to 100 times every 100 ms
			// until all three request ids are in.
			for(int i = 0; i < 100 && uploads.size() < 3; i++) {
				sleep(100)
			}
		} finally {
			// Removing the metaclass brings back the real save for later tests.
			GroovySystem.metaClassRegistry.removeMetaClass(CloudFile)
		}
		def entryNames = { byte[] zip ->
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))
			List names = []
			for(ZipEntry entry = zin.nextEntry; entry; entry = zin.nextEntry) {
				names << entry.name
			}
			names
		}
		assert uploads.g1 == gz.bytes
		// Entries keep the order of sourceFiles, and the inline file takes its given name.
		assert uploads.z1 && entryNames(uploads.z1) == ['a.txt', 'note.txt']
		assert uploads.z2 && entryNames(uploads.z2) == ['a.txt']
	}

	@Test
	void resetLogStateAndLogFileRefreshRemoveOnlyTheContainersStateAndLogFiles() {
		File stateDir = tmp.newFolder('rsyslog')
		String statePath = ResetLogStateAction.RSYSLOG_STATE_FILE_PATH
		// Both actions read the state folder from a static field, so it is pointed at a temporary
		// folder here and restored in finally.
		ResetLogStateAction.RSYSLOG_STATE_FILE_PATH = LogFileRefreshAction.RSYSLOG_STATE_FILE_PATH = stateDir.path
		// The log folder is absolute under /morpheus, so this test needs permission to create it.
		File logDir = new File('/morpheus/container_990001/logs')
		try {
			['resetLogState', 'logFileRefresh'].each { name ->
				logDir.mkdirs()
				File logFile = new File(logDir, 'app.log')
				logFile.text = 'old lines'
				File state = new File(stateDir, 'imfile-state:-morpheus-container_990001-logs-app.log')
				state.text = 'pos'
				// container_9900011 starts with container_990001; its state file must survive,
				// showing the match covers the whole container id.
				File otherState = new File(stateDir, 'imfile-state:-morpheus-container_9900011-logs-app.log')
				otherState.text = 'pos'
				def reply = run(id: name, action: name, containerId: 990001)
				assert reply.destination == '/app/actionAcknowledged'
				assert !state.exists() && !logFile.exists() && otherState.exists()
			}
		} finally {
			ResetLogStateAction.RSYSLOG_STATE_FILE_PATH = LogFileRefreshAction.RSYSLOG_STATE_FILE_PATH = statePath
			logDir.parentFile.deleteDir()
			// File.delete removes /morpheus only when it is empty.
			new File('/morpheus').delete()
		}
	}

	@Test
	void applyAclsBuildsTheChainsOfTheConfigInTheTableOfTheAgentMode() {
		List cmds = new CopyOnWriteArrayList()
		// records the iptables command lines instead of changing this machine's firewall
		ProcessUtility.metaClass.static.execute = { String cmd ->
			cmds << cmd
			[success: false, output: cmd.startsWith('iptables -S') ? '-P INPUT ACCEPT\n-N DOCKER\n-N mrph-app-9\n' : '', error: '']
		}
		// One instance 7 with its firewall on, one allowed CIDR, port 8080 and container 3 with
		// one related IP; the zone firewall is off and there are no apps.
		Map aclConfig = [subAction: 'updateFirewall', applianceIps: [], apps: [], zone: [firewallEnabled: false], instances: [
				[id: 7, firewallEnabled: true, allowCIDRs: [[cidr: '10.1.0.0/16']], ports: [8080], containers: [[id: 3, relatedContainerIPs: ['172.17.0.5']]]]]]
		try {
			// With vmMode off the rules go to the nat table and jump to DOCKER.
			ConfigHolder.config.agent.vmMode = false
			assert run(id: 'a1', action: 'applyAcls', aclConfig: aclConfig).destination == '/app/actionAcknowledged'
			// The mocked execute reports failure for every command, so each -C check fails and its
			// rule runs; for example 'iptables -I INSTANCE -p tcp --dport 8080 -j mrph-instance-7
			// -t nat' is first tried as 'iptables -C INSTANCE -p tcp --dport 8080 -j
			// mrph-instance-7 -t nat'.
			assert cmds.containsAll([
					'iptables -N mrph-container-3 -t nat',
					'iptables -I mrph-container-3 -s 172.17.0.5 -j DOCKER -t nat',
					'iptables -A mrph-instance-7 -s 10.1.0.0/16 -j DOCKER -t nat',
					'iptables -A mrph-instance-7 -j mrph-container-3 -t nat',
					'iptables -I INSTANCE -p tcp --dport 8080 -j mrph-instance-7 -t nat'])

			cmds.clear()
			ConfigHolder.config.agent.vmMode = true
			// resetAllAcls flushes and then deletes the mrph- chains that the mocked iptables -S
			// listing shows, here only mrph-app-9, with no table argument in VM mode.
			assert run(id: 'a2', action: 'applyAcls', aclConfig: aclConfig + [subAction: 'resetAllAcls']).destination == '/app/actionAcknowledged'
			// a VM filters in its own filter table, and the instance's CIDRs pass in the instance's chain
			assert cmds.containsAll([
					'iptables -F mrph-app-9', 'iptables -X mrph-app-9',
					'iptables -A mrph-instance-7 -s 10.1.0.0/16 -j ACCEPT',
					'iptables -I INSTANCE -j mrph-instance-7'])
			// DOCKER has no mrph- prefix, so the cleanup leaves it alone.
			assert !cmds.any { it.contains('-t nat') || it == 'iptables -X DOCKER' }
		} finally {
			GroovySystem.metaClassRegistry.removeMetaClass(ProcessUtility)
		}
	}

	@Test
	void applyAclsOnAVmKeepsTheJumpOfEveryInstance() {
		List cmds = new CopyOnWriteArrayList()
		// Every command fails with empty output, so no existing chains are listed and every rule
		// is added after its check.
		ProcessUtility.metaClass.static.execute = { String cmd -> cmds << cmd; [success: false, output: '', error: ''] }
		Map aclConfig = [subAction: 'updateFirewall', applianceIps: [], apps: [], zone: [firewallEnabled: false], instances: [
				[id: 7, firewallEnabled: false, containers: []], [id: 8, firewallEnabled: false, containers: []]]]
		try {
			ConfigHolder.config.agent.vmMode = true
			assert run(id: 'a3', action: 'applyAcls', aclConfig: aclConfig).destination == '/app/actionAcknowledged'
			// INSTANCE is cleared before the jumps are added, not between them
			assert cmds.lastIndexOf('iptables -F INSTANCE') < cmds.indexOf('iptables -I INSTANCE -j mrph-instance-7')
		} finally {
			GroovySystem.metaClassRegistry.removeMetaClass(ProcessUtility)
		}
	}

	@Test
	void unknownActionsGetNoReplyAndFailedActionsAreUnacknowledgedWithTheError() {
		// reboot is no known action, so no reply goes out, yet onActionReceived still returns
		// true.
		assert handler.onActionReceived(new StompFrame('MESSAGE', [:], JsonOutput.toJson([id: 'x1', action: 'reboot'])))
		assert sent.isEmpty()

		File notADirectory = tmp.newFile('plain')
		// The target's parent is a plain file, so the write fails and the error text comes back in
		// the reply's data.
		def reply = run(id: 'x2', action: 'writeFile', targetPath: new File(notADirectory, 'a.txt').path, content: 'eA==')
		assert reply.destination == '/app/actionUnacknowledged'
		assert reply.data.error.startsWith('error writing file')
	}

	// points the log tail monitor at a temporary mount with container_42/logs and config folder
	private void withTailMonitorFolders(Closure body) {
		// Both paths are static, so they are saved here and put back in finally.
		def (mount, conf) = [LogFileTailMonitor.morpheusMountPoint, LogFileTailMonitor.RSYSLOG_CONFIG_PATH]
		LogFileTailMonitor.morpheusMountPoint = tmp.newFolder('mount').path
		LogFileTailMonitor.RSYSLOG_CONFIG_PATH = tmp.newFolder('rsyslog.d').path
		try {
			File logs = new File(LogFileTailMonitor.morpheusMountPoint, 'container_42/logs')
			logs.mkdirs()
			// The body receives the container 42 log folder and the rsyslog config folder, in that
			// order.
			body(logs, new File(LogFileTailMonitor.RSYSLOG_CONFIG_PATH))
		} finally {
			LogFileTailMonitor.morpheusMountPoint = mount
			LogFileTailMonitor.RSYSLOG_CONFIG_PATH = conf
		}
	}

	@Test
	void logFileTailMonitorKeepsAConfigForEachLogOfTheSameNameInSubfolders() {
		withTailMonitorFolders { File logs, File conf ->
			new File(logs, 'web').mkdirs()
			new File(logs, 'app.log').text = 'top'
			new File(logs, 'web/app.log').text = 'web'
			// Two passes: the second sync must keep exactly one config per log, with the subfolder
			// name folded into the config name.
			2.times { new LogFileTailMonitor().syncConfigs() }
			assert conf.list().sort() == ['101-morph-42-app.conf', '101-morph-42-web-app.conf']
			// The config points at the canonical path of the log in the subfolder.
			assert new File(conf, '101-morph-42-web-app.conf').text.contains("File=\"${new File(logs, 'web/app.log').canonicalPath}\"")
		}
	}

	@Test
	void logFileTailMonitorKeepsQuotesOfALogNameInsideTheFileString() {
		withTailMonitorFolders { File logs, File conf ->
			new File(logs, 'say "hi".log').text = 'hi'
			new LogFileTailMonitor().syncConfigs()
			// The quotes stay in the config file name but are escaped with backslashes inside the
			// File= string.
			assert new File(conf, '101-morph-42-say "hi".conf').text.contains('File="' + logs.canonicalPath + '/say \\"hi\\".log" ')
		}
	}

	@Test(timeout = 20000L)
	void logFileTailMonitorFlushReturnsAfterAPassThatThrew() {
		withTailMonitorFolders { File logs, File conf ->
			new File(conf, '101-morph-42.conf').text = ''
			def monitor = new LogFileTailMonitor(daemon: true)
			monitor.start()
			try {
				// Waits until the started thread has registered as the current monitor, so flush
				// reaches this one.
				while (LogFileTailMonitor.currentLogMonitor != monitor) {
					sleep 50
				}
				LogFileTailMonitor.flush()
			} finally {
				monitor.stop()
				monitor.join()
				// Clearing the static thread reference leaves no monitor behind for later tests.
				LogFileTailMonitor.currentMonitorThread = null
			}
		}
	}
}
