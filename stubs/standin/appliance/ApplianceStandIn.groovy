/*
 * Appliance stand-in: a small local replacement for the server the agent connects to, which does
 * not exist on this machine. One Jetty port (127.0.0.1:8080 by default) serves
 *  - STOMP 1.2 over websocket at /stomp/websocket (see StompEndpoint), checking X-API-KEY;
 *  - answers to /app/requestStatJobs and /app/requestMonitorJobs, built from the jobs files given at
 *    start and sent on the agent's /user/queue/morpheusAgentActions subscription;
 *  - any action JSON dropped into the actions directory (or typed as one line on stdin), sent to
 *    every connected agent;
 *  - HTTP for the actions: POST api/upload-request/{id} (stores the bytes), POST
 *    api/upload-complete/{id}, POST api/agent/packages, and GET files/** (sourceUrl downloads,
 *    apiKey checked; a directory is sent as a zip).
 * Every frame and request the agent sends is printed one per line and appended to the log file.
 *
 * java -cp target/agent.jar standin.appliance.ApplianceStandIn [--port 8080] [--host 127.0.0.1]
 *   [--key dev-key] [--stats stubs/standin/jobs/stats.json] [--monitor stubs/standin/jobs/monitor.json]
 *   [--log standin/appliance.log] [--uploads standin/uploads] [--actions standin/actions]
 *   [--files stubs/standin/files]
 */
package standin.appliance

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.bertramlabs.plugins.gstomp.StompFrame
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.websocket.servlet.WebSocketCreator
import org.eclipse.jetty.websocket.servlet.WebSocketServlet
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory
import org.slf4j.LoggerFactory

import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class ApplianceStandIn {

	static final String ACTION_QUEUE = '/user/queue/morpheusAgentActions'
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern('yyyy-MM-dd HH:mm:ss.SSS')

	String host = '127.0.0.1'
	Integer port = 8080
	String apiKey = 'dev-key'
	File statsFile = new File('stubs/standin/jobs/stats.json')
	File monitorFile = new File('stubs/standin/jobs/monitor.json')
	File logFile = new File('standin/appliance.log')
	File uploadDir = new File('standin/uploads')
	File actionsDir = new File('standin/actions')
	File filesDir = new File('stubs/standin/files')

	final Set<StompEndpoint> sessions = new CopyOnWriteArraySet<StompEndpoint>()
	Server server

	static void main(String[] args) {
		// the frame lines are the output; the server library's own logging is kept to warnings
		(LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger).level = Level.WARN
		ApplianceStandIn standIn = new ApplianceStandIn()
		Map<String, String> opts = [:]
		for(int i = 0; i + 1 < args.length; i += 2) {
			opts[args[i].replaceFirst(/^--?/, '')] = args[i + 1]
		}
		standIn.host = opts.host ?: standIn.host
		standIn.port = (opts.port ?: standIn.port) as Integer
		standIn.apiKey = opts.key ?: standIn.apiKey
		['stats': 'statsFile', 'monitor': 'monitorFile', 'log': 'logFile', 'uploads': 'uploadDir', 'actions': 'actionsDir', 'files': 'filesDir'].each { opt, prop ->
			if(opts[opt]) {
				standIn[prop] = new File(opts[opt])
			}
		}
		standIn.start()
		standIn.watchActions()
		standIn.readStdin()
		standIn.server.join()
	}

	void start() {
		[uploadDir, actionsDir].each { it.mkdirs() }
		logFile.absoluteFile.parentFile.mkdirs()
		server = new Server()
		ServerConnector connector = new ServerConnector(server)
		connector.host = host
		connector.port = port
		server.addConnector(connector)
		ServletContextHandler context = new ServletContextHandler()
		context.contextPath = '/'
		ApplianceStandIn standIn = this
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			@Override
			void configure(WebSocketServletFactory factory) {
				factory.policy.maxTextMessageSize = 64 * 1024 * 1024
				factory.policy.idleTimeout = 3600000L
				factory.creator = { req, resp -> new StompEndpoint(standIn) } as WebSocketCreator
			}
		}), '/stomp/websocket')
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				standIn.onHttp(req, resp)
			}
		}), '/')
		server.handler = context
		server.start()
		record("appliance stand-in listening on http://${host}:${connector.localPort}/ (STOMP at /stomp/websocket)")
	}

	synchronized void record(String line) {
		String stamped = "${LocalDateTime.now().format(STAMP)} ${line}"
		println stamped
		logFile.append(stamped + '\n', 'UTF-8')
	}

	void onSend(StompEndpoint endpoint, StompFrame frame) {
		switch(frame.headers.destination) {
			case '/app/requestStatJobs':
				answer(endpoint, [action: 'statCommands', stats: readJobs(statsFile), serverTime: System.currentTimeMillis()])
				break
			case '/app/requestMonitorJobs':
				answer(endpoint, [action: 'monitorJobs', checks: readJobs(monitorFile), serverTime: System.currentTimeMillis()])
				break
		}
	}

	private void answer(StompEndpoint endpoint, Map body) {
		if(!endpoint.sendMessage(ACTION_QUEUE, JsonOutput.toJson(body))) {
			record("cannot answer ${body.action}: agent has not subscribed to ${ACTION_QUEUE}")
		}
	}

	private List readJobs(File file) {
		file.exists() ? new JsonSlurper().parse(file, 'UTF-8') as List : []
	}

	/** Sends one action JSON to every connected agent; returns how many got it. */
	int sendAction(String json) {
		Map action = new JsonSlurper().parseText(json) as Map
		String body = JsonOutput.toJson(action)
		int sent = sessions.count { it.sendMessage(ACTION_QUEUE, body) } as int
		if(!sent) {
			record("no agent subscribed to ${ACTION_QUEUE}; action ${action.action} not sent")
		}
		sent
	}

	/** Every second, sends each *.json in the actions directory and renames it to *.json.sent. */
	void watchActions() {
		Thread t = new Thread({
			while(true) {
				actionsDir.listFiles({ File f -> f.isFile() && f.name.endsWith('.json') } as FileFilter)?.sort { it.name }?.each { File f ->
					try {
						if(sendAction(f.getText('UTF-8'))) {
							f.renameTo(new File(f.parentFile, f.name + '.sent'))
						}
					} catch(Exception e) {
						record("action file ${f.name} not sent: ${e.message}")
						f.renameTo(new File(f.parentFile, f.name + '.bad'))
					}
				}
				sleep(1000)
			}
		}, 'actions-watch')
		t.daemon = true
		t.start()
	}

	void readStdin() {
		Thread t = new Thread({
			System.in.newReader('UTF-8').eachLine { String line ->
				if(line.trim()) {
					try {
						sendAction(line)
					} catch(Exception e) {
						record("stdin line not sent: ${e.message}")
					}
				}
			}
		}, 'stdin-actions')
		t.daemon = true
		t.start()
	}

	void onHttp(HttpServletRequest req, HttpServletResponse resp) {
		String path = req.requestURI
		String query = req.queryString ? "?${req.queryString.replaceAll(/apiKey=[^&]*/, 'apiKey=****')}" : ''
		def upload = path =~ /^\/api\/upload-(request|complete)\/([^\/]+)$/
		if(req.method == 'POST' && upload.matches()) {
			String id = upload.group(2)
			if(upload.group(1) == 'request') {
				String name = new File(req.getParameter('filename') ?: 'upload.bin').name
				File target = new File(new File(uploadDir, id), name)
				target.parentFile.mkdirs()
				long size = Files.copy(req.inputStream, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
				record("HTTP POST ${path}${query} ${req.contentType} stored ${size} bytes in ${target.path}")
			} else {
				record("HTTP POST ${path}${query} upload ${id} complete, contentLength=${req.getParameter('contentLength')}")
			}
			json(resp, 200, [success: true])
		} else if(req.method == 'POST' && path == '/api/agent/packages') {
			if(req.getParameter('apiKey') != apiKey) {
				record("HTTP POST ${path}${query} refused: wrong apiKey")
				json(resp, 401, [success: false, msg: 'invalid apiKey'])
				return
			}
			String body = req.inputStream.getText('UTF-8')
			List packages = (new JsonSlurper().parseText(body) as Map)?.packages as List ?: []
			File target = new File(uploadDir, "packages-${req.getParameter('hostName') ?: 'agent'}.json")
			target.setText(body, 'UTF-8')
			record("HTTP POST ${path}${query} ${packages.size()} packages, e.g. ${packages.take(3)}, stored in ${target.path}")
			json(resp, 200, [success: true])
		} else if(req.method == 'GET' && path.startsWith('/files/')) {
			serveFile(req, resp, path.substring('/files/'.length()), query)
		} else {
			record("HTTP ${req.method} ${path}${query} not served")
			json(resp, 404, [success: false, msg: 'not found'])
		}
	}

	private void serveFile(HttpServletRequest req, HttpServletResponse resp, String relative, String query) {
		if(req.getParameter('apiKey') != apiKey) {
			record("HTTP GET /files/${relative}${query} refused: wrong apiKey")
			json(resp, 401, [success: false, msg: 'invalid apiKey'])
			return
		}
		File base = filesDir.canonicalFile
		File file = new File(base, URLDecoder.decode(relative, 'UTF-8')).canonicalFile
		if(!file.path.startsWith(base.path) || !file.exists()) {
			record("HTTP GET /files/${relative}${query} not found")
			json(resp, 404, [success: false, msg: 'not found'])
			return
		}
		// the agent unzips an application/octet-stream body; any other type is stored as one file
		if(file.isDirectory()) {
			resp.contentType = 'application/octet-stream'
			ZipOutputStream zip = new ZipOutputStream(resp.outputStream)
			file.eachFileRecurse { File f ->
				if(f.isFile()) {
					zip.putNextEntry(new ZipEntry(f.path.substring(file.path.length() + 1)))
					f.withInputStream { zip << it }
					zip.closeEntry()
				}
			}
			zip.finish()
			record("HTTP GET /files/${relative}${query} sent directory ${file.path} as zip")
		} else {
			resp.contentType = file.name.endsWith('.zip') ? 'application/octet-stream' : (Files.probeContentType(file.toPath()) ?: 'text/plain')
			resp.setHeader('Content-Disposition', "attachment; filename=\"${file.name}\"")
			resp.setContentLengthLong(file.length())
			file.withInputStream { resp.outputStream << it }
			record("HTTP GET /files/${relative}${query} sent ${file.length()} bytes of ${file.path}")
		}
	}

	private static void json(HttpServletResponse resp, int status, Map body) {
		resp.status = status
		resp.contentType = 'application/json'
		resp.writer.write(JsonOutput.toJson(body))
	}
}
