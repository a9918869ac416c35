/*
 * Stand-in Riak node for the riakCheck monitor job: a small HTTP server on 127.0.0.1 answering
 * GET /stats, the only path RiakCheckService calls, with figures of its own process (uptime,
 * memory, processors, threads, stats requests served). It stores no objects, so its get/put
 * counters and put timing stay at zero.
 * Start: java -cp target/agent.jar standin.targets.RiakStandIn [port]   (default 8098)
 */
package standin.targets

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

import java.util.concurrent.atomic.AtomicLong

class RiakStandIn {

	static final String NODE = 'standin@127.0.0.1'
	final long started = System.currentTimeMillis()
	final AtomicLong statsRequests = new AtomicLong()
	HttpServer server

	static RiakStandIn start(int port) {
		RiakStandIn standIn = new RiakStandIn()
		standIn.server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
		standIn.server.createContext('/') { HttpExchange ex -> standIn.handle(ex) }
		standIn.server.start()
		return standIn
	}

	void stop() {
		server.stop(0)
	}

	void handle(HttpExchange ex) {
		boolean isStats = ex.requestMethod == 'GET' && ex.requestURI.path.tokenize('/') == ['stats']
		byte[] bytes = (isStats ? JsonOutput.toJson(stats()) : 'not found').getBytes('UTF-8')
		ex.responseHeaders.set('Content-Type', isStats ? 'application/json' : 'text/plain')
		ex.sendResponseHeaders(isStats ? 200 : 404, bytes.length)
		ex.responseBody.withStream { it.write(bytes) }
	}

	Map stats() {
		Runtime rt = Runtime.runtime
		return [nodename: NODE, connected_nodes: [], ring_members: [NODE],
			stats_requests: statsRequests.incrementAndGet(),
			uptime_seconds: (System.currentTimeMillis() - started).intdiv(1000),
			cpu_nprocs: rt.availableProcessors(), sys_thread_count: Thread.activeCount(),
			mem_total: rt.totalMemory(), mem_allocated: rt.totalMemory() - rt.freeMemory(),
			node_gets: 0, node_puts: 0, node_put_fsm_time_mean: 0]
	}

	static void main(String[] args) {
		int port = args ? args[0].toInteger() : 8098
		start(port)
		println "Riak stand-in listening on 127.0.0.1:${port}"
	}
}
