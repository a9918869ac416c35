/*
 * Stand-in ElasticSearch node for the elasticSearchCheck monitor job: a small HTTP server on
 * 127.0.0.1 answering the paths ElasticSearchCheckService calls. /_cluster/stats and
 * /_cluster/health report on the documents it holds; /{index}/{type}/{id} stores (POST/PUT),
 * returns (GET) and removes (DELETE) a JSON document in memory.
 * Start: java -cp target/agent.jar standin.targets.ElasticSearchStandIn [port]   (default 9200)
 */
package standin.targets

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class ElasticSearchStandIn {

	static final String CLUSTER = 'standin-cluster'
	// index -> type -> id -> [version, source]
	final Map<String, Map<String, Map<String, Map>>> indices = [:].asSynchronized()
	final long started = System.currentTimeMillis()
	HttpServer server

	static ElasticSearchStandIn start(int port) {
		ElasticSearchStandIn standIn = new ElasticSearchStandIn()
		standIn.server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
		standIn.server.createContext('/') { HttpExchange ex -> standIn.handle(ex) }
		standIn.server.start()
		return standIn
	}

	void stop() {
		server.stop(0)
	}

	void handle(HttpExchange ex) {
		try {
			List<String> parts = ex.requestURI.path.tokenize('/')
			String method = ex.requestMethod
			if(method == 'GET' && parts == ['_cluster', 'stats']) {
				reply(ex, 200, clusterStats())
			} else if(method == 'GET' && parts == ['_cluster', 'health']) {
				reply(ex, 200, clusterHealth())
			} else if(parts.size() == 3 && !parts[0].startsWith('_')) {
				document(ex, method, parts[0], parts[1], parts[2])
			} else {
				reply(ex, 400, [error: "no handler for ${method} ${ex.requestURI.path}".toString(), status: 400])
			}
		} catch(Exception e) {
			reply(ex, 500, [error: e.toString(), status: 500])
		}
	}

	synchronized void document(HttpExchange ex, String method, String index, String type, String id) {
		Map docs = indices[index]?.get(type)
		Map doc = docs?.get(id)
		Map head = [_index: index, _type: type, _id: id]
		if(method == 'GET') {
			reply(ex, doc ? 200 : 404, doc ? head + [_version: doc.version, found: true, _source: doc.source] : head + [found: false])
		} else if(method == 'POST' || method == 'PUT') {
			def source = new JsonSlurper().parseText(ex.requestBody.text ?: '{}')
			docs = indices.computeIfAbsent(index) { [:] }.computeIfAbsent(type) { [:] }
			long version = (doc?.version ?: 0L) + 1
			docs[id] = [version: version, source: source]
			reply(ex, doc ? 200 : 201, head + [_version: version, result: doc ? 'updated' : 'created'])
		} else if(method == 'DELETE') {
			docs?.remove(id)
			reply(ex, doc ? 200 : 404, head + [found: doc != null, result: doc ? 'deleted' : 'not_found'])
		} else {
			reply(ex, 405, [error: "method ${method} not allowed".toString(), status: 405])
		}
	}

	synchronized Map clusterStats() {
		Runtime rt = Runtime.runtime
		long docCount = indices.values().sum(0L) { types -> types.values().sum(0L) { it.size() } }
		return [cluster_name: CLUSTER, status: status(), timestamp: System.currentTimeMillis(),
			indices: [count: indices.size(), docs: [count: docCount]],
			nodes: [count: [total: 1, data: 1], jvm: [max_uptime_in_millis: System.currentTimeMillis() - started,
				mem: [heap_used_in_bytes: rt.totalMemory() - rt.freeMemory(), heap_max_in_bytes: rt.maxMemory()]]]]
	}

	synchronized Map clusterHealth() {
		return [cluster_name: CLUSTER, status: status(), timed_out: false, number_of_nodes: 1, number_of_data_nodes: 1,
			active_primary_shards: indices.size(), active_shards: indices.size(), unassigned_shards: 0]
	}

	// one node holding every primary shard and no replicas: always fully allocated
	String status() {
		// Always green here, whatever the indices hold; a real cluster derives its status from
		// shard allocation, and a single node whose indices keep the default replica reports
		// yellow.
		return 'green'
	}

	static void reply(HttpExchange ex, int status, Map body) {
		byte[] bytes = JsonOutput.toJson(body).getBytes('UTF-8')
		ex.responseHeaders.set('Content-Type', 'application/json; charset=UTF-8')
		ex.sendResponseHeaders(status, bytes.length)
		ex.responseBody.withStream { it.write(bytes) }
	}

	static void main(String[] args) {
		int port = args ? args[0].toInteger() : 9200
		start(port)
		println "ElasticSearch stand-in listening on 127.0.0.1:${port}"
	}
}
