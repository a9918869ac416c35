/*
 * SQL Server stand-in for the sqlCheck (SqlServerCheckService): a small TDS 7.1 server on 127.0.0.1
 * that takes the jTDS driver through pre-login (no encryption) and LOGIN7 (user and password given
 * at start; any other gets "Login failed"), then runs each statement of its SQL batches on an
 * embedded H2 database in MSSQLServer mode (in-memory tds_NAME for each database NAME) and returns
 * the real result as COLMETADATA/ROW/DONE tokens, or H2's error as an ERROR token. The session SET
 * options the driver sends and @@MAX_PRECISION, which H2 lacks, are answered here. Only what jTDS
 * and this check use; no RPC requests, no encryption.
 *
 * java -cp target/agent.jar standin.targets.TdsStandIn [port 1433] [user sa] [password agent]
 */
package standin.targets

import groovy.util.logging.Slf4j

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.sql.Statement
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

@Slf4j
class TdsStandIn {

	static final int BATCH = 0x01
	static final int REPLY = 0x04
	static final int ATTENTION = 0x06
	static final int LOGIN7 = 0x10
	static final int PRELOGIN = 0x12
	static final String SERVER_NAME = 'TdsStandIn'
	static final Pattern SET_LINE = ~/(?i)\s*SET\s+\w+\s+[^=\s]/

	String host = '127.0.0.1'
	int port = 1433
	String user = 'sa'
	String password = 'agent'
	ServerSocket serverSocket
	final AtomicInteger sessions = new AtomicInteger(50)

	static void main(String[] args) {
		TdsStandIn standIn = new TdsStandIn()
		standIn.port = args.length > 0 ? args[0] as Integer : standIn.port
		standIn.user = args.length > 1 ? args[1] : standIn.user
		standIn.password = args.length > 2 ? args[2] : standIn.password
		Thread acceptor = standIn.start()
		println "TDS stand-in listening on ${standIn.host}:${standIn.port} (user ${standIn.user})"
		acceptor.join()
	}

	Thread start() {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host))
		port = serverSocket.localPort
		Thread acceptor = new Thread({
			while(!serverSocket.closed) {
				try {
					Socket socket = serverSocket.accept()
					Thread.startDaemon('tds-session') { serve(socket) }
				} catch(IOException ignored) {
				}
			}
		} as Runnable, 'tds-accept')
		acceptor.daemon = true
		acceptor.start()
		return acceptor
	}

	void stop() {
		serverSocket?.close()
	}

	void serve(Socket socket) {
		int spid = sessions.incrementAndGet()
		int packetSize = 4096
		Connection db = null
		Integer rowCount = 0
		try {
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.inputStream))
			OutputStream out = new BufferedOutputStream(socket.outputStream)
			while(true) {
				Map message = readMessage(input)
				if(message == null) {
					break
				}
				byte[] data = message.data as byte[]
				if(message.type == PRELOGIN) {
					TdsBuffer.send(out, REPLY, TdsBuffer.preLoginReply(), packetSize, spid)
				} else if(message.type == LOGIN7) {
					ByteBuffer login = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
					String loginUser = loginField(data, login, 40)
					String loginPassword = loginField(data, login, 44, true)
					String database = loginField(data, login, 68) ?: 'master'
					TdsBuffer reply = new TdsBuffer()
					if(loginUser != user || loginPassword != password) {
						log.info("session ${spid}: login failed for ${loginUser}")
						reply.error(18456, 14, "Login failed for user '${loginUser}'.", SERVER_NAME).done(TdsBuffer.DONE_ERROR, 0, 0)
						TdsBuffer.send(out, REPLY, reply.toByteArray(), packetSize, spid)
						break
					}
					db = DriverManager.getConnection("jdbc:h2:mem:tds_${database.replaceAll(/\W/, '_')};MODE=MSSQLServer;DB_CLOSE_DELAY=-1")
					int requested = login.getInt(8)
					packetSize = requested >= 512 && requested <= 32767 ? requested : packetSize
					reply.envChange(1, database, 'master').envChange(2, 'us_english', '').collationChange()
						.envChange(4, "${packetSize}", '4096').loginAck(SERVER_NAME).done(0, 0, 0)
					log.info("session ${spid}: ${loginUser} logged in to ${database}")
					TdsBuffer.send(out, REPLY, reply.toByteArray(), packetSize, spid)
				} else if(message.type == BATCH && db != null) {
					TdsBuffer reply = new TdsBuffer()
					List<String> statements = splitBatch(new String(data, StandardCharsets.UTF_16LE))
					statements.eachWithIndex { String sql, int i ->
						rowCount = runStatement(db, sql, rowCount, reply, i < statements.size() - 1 ? TdsBuffer.DONE_MORE : 0)
					}
					if(!statements) {
						reply.done(0, 0, 0)
					}
					TdsBuffer.send(out, REPLY, reply.toByteArray(), packetSize, spid)
				} else if(message.type == ATTENTION) {
					TdsBuffer.send(out, REPLY, new TdsBuffer().done(TdsBuffer.DONE_ATTN, 0, 0).toByteArray(), packetSize, spid)
				} else {
					TdsBuffer reply = new TdsBuffer().error(16, 16, "Request type ${message.type} is not supported by the stand-in", SERVER_NAME)
					TdsBuffer.send(out, REPLY, reply.done(TdsBuffer.DONE_ERROR, 0, 0).toByteArray(), packetSize, spid)
				}
			}
		} catch(IOException ex) {
			log.debug("session ${spid}: ${ex.message}")
		} catch(Exception ex) {
			log.error("session ${spid}: ${ex}", ex)
		} finally {
			try {
				db?.close()
			} catch(SQLException ignored) {
			}
			socket.close()
		}
	}

	// runs one statement into the reply; returns the SET ROWCOUNT limit now in force
	Integer runStatement(Connection db, String sql, Integer rowCount, TdsBuffer reply, int more) {
		log.debug("statement: ${sql}")
		def setOption = sql =~ /(?is)^SET\s+(\w+)\s+(.*?)\s*;?$/
		if(setOption.matches()) {
			// session options of SQL Server that H2 has no statement for
			String option = setOption.group(1).toUpperCase()
			String value = setOption.group(2).toUpperCase()
			if(option == 'ROWCOUNT' && value.isInteger()) {
				rowCount = value as Integer
			} else if(option == 'IMPLICIT_TRANSACTIONS') {
				db.autoCommit = value != 'ON'
			}
			reply.done(more, 0, 0)
			return rowCount
		}
		Statement statement = db.createStatement()
		try {
			statement.maxRows = rowCount
			String query = sql.replaceAll(/(?i)@@MAX_PRECISION/, 'CAST(38 AS TINYINT)')
			if(statement.execute(query)) {
				long rows = reply.resultSet(statement.resultSet, rowCount)
				reply.done(more | TdsBuffer.DONE_COUNT, 0xC1, rows)
			} else {
				reply.done(more | TdsBuffer.DONE_COUNT, 0, Math.max(statement.updateCount, 0))
			}
		} catch(SQLException ex) {
			reply.error(ex.errorCode ?: 50000, 16, ex.message, SERVER_NAME).done(more | TdsBuffer.DONE_ERROR, 0, 0)
		} finally {
			statement.close()
		}
		return rowCount
	}

	// statements end at a semicolon outside quotes, brackets and parentheses, or at a line break
	// before a line that sets a session option (SET NAME VALUE, unlike an UPDATE's SET column =)
	static List<String> splitBatch(String batch) {
		List<String> statements = []
		StringBuilder current = new StringBuilder()
		Character quote = null
		int depth = 0
		for(int i = 0; i < batch.length(); i++) {
			char c = batch.charAt(i)
			if(quote != null) {
				if(c == quote) {
					quote = null
				}
			} else if(c == '\'' as char || c == '"' as char) {
				quote = c
			} else if(c == '[' as char) {
				quote = ']' as char
			} else if(c == '(' as char) {
				depth++
			} else if(c == ')' as char) {
				depth--
			} else if(depth == 0 && (c == ';' as char || (c == '\n' as char && SET_LINE.matcher(batch).region(i + 1, batch.length()).lookingAt()))) {
				statements << current.toString()
				current = new StringBuilder()
				continue
			}
			current.append(c)
		}
		statements << current.toString()
		return statements*.trim().findAll { it }
	}

	// a LOGIN7 string given by its offset and length in characters at the position 'at';
	// the password's bytes were sent with their nibbles swapped and XORed with 0xA5
	static String loginField(byte[] data, ByteBuffer login, int at, boolean password = false) {
		int offset = login.getShort(at) & 0xFFFF
		byte[] bytes = Arrays.copyOfRange(data, offset, offset + (login.getShort(at + 2) & 0xFFFF) * 2)
		if(password) {
			for(int i = 0; i < bytes.length; i++) {
				int b = (bytes[i] & 0xFF) ^ 0xA5
				bytes[i] = (byte) (((b & 0x0F) << 4) | (b >> 4))
			}
		}
		return new String(bytes, StandardCharsets.UTF_16LE)
	}

	static Map readMessage(DataInputStream input) {
		ByteArrayOutputStream body = new ByteArrayOutputStream()
		int type = input.read()
		if(type < 0) {
			return null
		}
		while(true) {
			int status = input.readUnsignedByte()
			int length = input.readUnsignedShort()
			input.readInt()
			byte[] data = new byte[length - 8]
			input.readFully(data)
			body.write(data)
			if((status & 0x01) != 0) {
				break
			}
			input.readUnsignedByte()
		}
		return [type: type, data: body.toByteArray()]
	}
}
