/*
 * Stand-in for the STOMP client library's StompClient, written from the agent's callers: STOMP
 * 1.2 over a plain websocket at <url>websocket (http maps to ws, https to wss), carried by the
 * Java-WebSocket library. connect() sends CONNECT with the given headers and throws when the server
 * cannot be reached or refuses; send() writes SEND frames with the body as JSON and throws when not
 * connected; subscribe() keeps its subscription and sends SUBSCRIBE on every (re)connect, handing
 * each MESSAGE to its closure as a StompFrame on one dispatch thread. With auto-reconnect on, a lost
 * or failed connection is retried every five seconds.
 */
package com.bertramlabs.plugins.gstomp

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.net.ssl.HttpsURLConnection

@Slf4j
class StompClient {

	static final long RECONNECT_DELAY = 5000L
	static final long CONNECT_TIMEOUT = 10000L

	URI uri
	String apiKey
	Map<String, String> connectHeaders = [:]
	Boolean autoReconnect = false

	private volatile WebSocketClient socket
	private volatile boolean connected = false
	private volatile boolean wanted = false
	private volatile CountDownLatch connectedLatch
	private volatile String connectError
	private Thread reconnector
	private final Object reconnectLock = new Object()
	private final Object writeLock = new Object()
	private final Map<String, Map> subscriptions = new LinkedHashMap<String, Map>()
	private final AtomicInteger subscriptionIds = new AtomicInteger()
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor({ Runnable r ->
		Thread t = new Thread(r, 'stomp-dispatch')
		t.daemon = true
		t
	} as ThreadFactory)

	StompClient(URI uri, String apiKey, Map headers) {
		this.uri = uri
		this.apiKey = apiKey
		headers?.each { k, v -> connectHeaders[k.toString()] = v?.toString() }
	}

	static StompClient overSockJs(URL url, String apiKey, Map headers) {
		String base = url.toString()
		if(!base.endsWith('/')) {
			base += '/'
		}
		new StompClient(new URI(base.replaceFirst(/^(?i)http/, 'ws') + 'websocket'), apiKey, headers)
	}

	void setAutoReconnect(Boolean autoReconnect) {
		this.autoReconnect = autoReconnect
	}

	boolean isConnected() {
		connected
	}

	synchronized void connect() {
		wanted = true
		if(connected) {
			return
		}
		try {
			open()
		} catch(Exception e) {
			scheduleReconnect()
			throw e
		}
	}

	void send(String destination, Object body = null) {
		send(destination, [:], body)
	}

	void send(String destination, Map headers, Object body) {
		Map frameHeaders = [destination: destination]
		if(body != null) {
			frameHeaders['content-type'] = 'application/json;charset=UTF-8'
		}
		frameHeaders.putAll(headers ?: [:])
		write(new StompFrame('SEND', frameHeaders, body != null ? JsonOutput.toJson(body) : null))
	}

	/** Subscribes now when connected, and again on every reconnect; returns the subscription id. */
	String subscribe(String destination, Closure handler) {
		String id = "sub-${subscriptionIds.getAndIncrement()}".toString()
		synchronized(subscriptions) {
			subscriptions[id] = [destination: destination, handler: handler]
			if(connected) {
				write(subscribeFrame(id, destination))
			}
		}
		id
	}

	private void open() {
		CountDownLatch latch = new CountDownLatch(1)
		connectedLatch = latch
		connectError = null
		WebSocketClient ws = new Socket(uri)
		if(uri.scheme?.equalsIgnoreCase('wss')) {
			ws.setSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory())
		}
		socket = ws
		if(!ws.connectBlocking(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
			ws.close()
			throw new IOException("Cannot reach STOMP server at ${uri}")
		}
		Map headers = ['accept-version': '1.2', host: uri.host, 'heart-beat': '0,0'] + connectHeaders
		ws.send(new StompFrame('CONNECT', headers).toString())
		if(!latch.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS) || connectError != null || !ws.isOpen()) {
			ws.close()
			throw new IOException("STOMP server at ${uri} refused the connection: ${connectError ?: 'no CONNECTED frame'}")
		}
		synchronized(subscriptions) {
			connected = true
			subscriptions.each { String id, Map sub ->
				write(subscribeFrame(id, sub.destination as String))
			}
		}
		log.info("STOMP connected to ${uri}")
	}

	private static StompFrame subscribeFrame(String id, String destination) {
		new StompFrame('SUBSCRIBE', [id: id, destination: destination, ack: 'auto'])
	}

	private void write(StompFrame frame) {
		synchronized(writeLock) {
			WebSocketClient ws = socket
			if(!connected || ws == null || !ws.isOpen()) {
				throw new IllegalStateException("STOMP client is not connected to ${uri}")
			}
			ws.send(frame.toString())
		}
	}

	private void scheduleReconnect() {
		synchronized(reconnectLock) {
			if(!autoReconnect || !wanted || reconnector != null) {
				return
			}
			reconnector = new Thread({
				while(true) {
					synchronized(reconnectLock) {
						if(connected || !wanted) {
							reconnector = null
							return
						}
					}
					sleep(RECONNECT_DELAY)
					try {
						synchronized(this) {
							if(!connected) {
								open()
							}
						}
					} catch(Exception e) {
						log.warn("STOMP reconnect to ${uri} failed: ${e.message}")
					}
				}
			}, 'stomp-reconnect')
			reconnector.daemon = true
			reconnector.start()
		}
	}

	private void onFrame(WebSocketClient ws, StompFrame frame) {
		switch(frame.command) {
			case 'CONNECTED':
				connectedLatch?.countDown()
				break
			case 'ERROR':
				log.error("STOMP error from ${uri}: ${frame.headers.message ?: ''} ${frame.body ?: ''}")
				if(!connected) {
					connectError = frame.headers.message ?: frame.body ?: 'ERROR'
					connectedLatch?.countDown()
				}
				break
			case 'MESSAGE':
				Map sub
				synchronized(subscriptions) {
					sub = subscriptions[frame.headers.subscription] ?: subscriptions.values().find { it.destination == frame.headers.destination }
				}
				if(sub) {
					Closure handler = sub.handler as Closure
					dispatcher.execute {
						try {
							handler.call(frame)
						} catch(Exception e) {
							log.error("Error handling STOMP message for ${frame.headers.destination}: ${e}", e)
						}
					}
				}
				break
		}
	}

	private void onClosed(WebSocketClient ws, String reason) {
		if(ws != socket) {
			return
		}
		boolean was = connected
		connected = false
		connectedLatch?.countDown()
		if(was) {
			log.warn("STOMP connection to ${uri} closed: ${reason}")
			scheduleReconnect()
		}
	}

	private class Socket extends WebSocketClient {
		Socket(URI uri) {
			super(uri)
		}

		@Override
		void onOpen(ServerHandshake handshake) {
		}

		@Override
		void onMessage(String message) {
			try {
				StompFrame.parse(message).each { onFrame(this, it) }
			} catch(Exception e) {
				log.error("Unreadable STOMP message from ${uri}: ${e.message}")
			}
		}

		@Override
		void onClose(int code, String reason, boolean remote) {
			onClosed(this, "${code} ${reason}".toString())
		}

		@Override
		void onError(Exception ex) {
			log.debug("STOMP websocket error on ${uri}: ${ex}")
		}
	}
}
