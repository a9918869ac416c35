/*
 * Stand-in MongoDB target for the mongoCheck monitor job: serves the in-memory MongoDB server of
 * de.bwaldvogel:mongo-java-server on 127.0.0.1, which also answers serverStatus (the stats the
 * check records) on the checked database, as a MongoDB server does, not only on admin.
 * Start: java -cp target/agent.jar standin.targets.MongoStandIn [port]   (port defaults to 27017)
 */
package standin.targets

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel

class MongoStandIn {

	static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend() {
			@Override
			Document handleCommand(Channel channel, String database, String command, Document query) {
				if(command.equalsIgnoreCase('serverStatus')) {
					return getServerStatus()
				}
				return super.handleCommand(channel, database, command, query)
			}
		})
		server.bind('127.0.0.1', port)
		return server
	}

	static void main(String[] args) {
		int port = args ? args[0].toInteger() : 27017
		start(port)
		println "MongoDB stand-in listening on 127.0.0.1:${port}"
		Thread.currentThread().join()
	}
}
