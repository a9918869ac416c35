/*
 * Part of the appliance stand-in (see ApplianceStandIn): one agent's STOMP 1.2 session over a Jetty
 * websocket. It accepts CONNECT only with the X-API-KEY given at start (other keys get an ERROR
 * frame and the socket is closed), records SUBSCRIBE ids, logs every frame the agent sends and
 * hands each SEND to the stand-in. MESSAGE frames go out on the agent's subscription id.
 */
package standin.appliance

import com.bertramlabs.plugins.gstomp.StompFrame
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketAdapter

import java.util.concurrent.atomic.AtomicLong

class StompEndpoint extends WebSocketAdapter {

	static final AtomicLong messageIds = new AtomicLong()

	ApplianceStandIn standIn
	volatile boolean connected = false
	// destination -> subscription id
	final Map<String, String> subscriptions = Collections.synchronizedMap([:])

	StompEndpoint(ApplianceStandIn standIn) {
		this.standIn = standIn
	}

	@Override
	void onWebSocketConnect(Session session) {
		super.onWebSocketConnect(session)
		standIn.record("OPEN websocket from ${session.remoteAddress}")
	}

	@Override
	void onWebSocketText(String message) {
		List<StompFrame> frames
		try {
			frames = StompFrame.parse(message)
		} catch(Exception e) {
			refuse("unreadable frame: ${e.message}")
			return
		}
		frames.each { onFrame(it) }
	}

	@Override
	void onWebSocketClose(int statusCode, String reason) {
		standIn.sessions.remove(this)
		standIn.record("CLOSE websocket ${statusCode} ${reason ?: ''}")
		super.onWebSocketClose(statusCode, reason)
	}

	private void onFrame(StompFrame frame) {
		switch(frame.command) {
			case 'CONNECT':
			case 'STOMP':
				Map shown = frame.headers.findAll { k, v -> k != 'X-API-KEY' }
				if(frame.headers['X-API-KEY'] != standIn.apiKey) {
					standIn.record("CONNECT refused (wrong X-API-KEY) ${shown}")
					refuse('Invalid X-API-KEY')
					return
				}
				connected = true
				standIn.sessions.add(this)
				standIn.record("CONNECT ${shown}")
				write(new StompFrame('CONNECTED', [version: '1.2', 'heart-beat': '0,0', server: 'appliance-stand-in']))
				break
			case 'DISCONNECT':
				standIn.record('DISCONNECT')
				if(frame.headers.receipt) {
					write(new StompFrame('RECEIPT', ['receipt-id': frame.headers.receipt]))
				}
				session?.close()
				break
			default:
				if(!connected) {
					refuse("${frame.command} before CONNECT")
					return
				}
				if(frame.command == 'SUBSCRIBE') {
					subscriptions[frame.headers.destination] = frame.headers.id
					standIn.record("SUBSCRIBE ${frame.headers.destination} id=${frame.headers.id}")
				} else if(frame.command == 'UNSUBSCRIBE') {
					subscriptions.values().remove(frame.headers.id)
					standIn.record("UNSUBSCRIBE id=${frame.headers.id}")
				} else if(frame.command == 'SEND') {
					standIn.record("SEND ${frame.headers.destination} ${frame.body ?: ''}")
					standIn.onSend(this, frame)
				} else {
					standIn.record("${frame.command} ${frame.headers}")
				}
		}
	}

	/** Sends a MESSAGE to the agent's subscription of destination; false when it has none. */
	boolean sendMessage(String destination, String body) {
		String subscriptionId = subscriptions[destination]
		if(!connected || subscriptionId == null || !isConnected()) {
			return false
		}
		write(new StompFrame('MESSAGE', [destination: destination, subscription: subscriptionId,
				'message-id': "m-${messageIds.incrementAndGet()}".toString(), 'content-type': 'application/json;charset=UTF-8'], body))
		standIn.record("MESSAGE -> ${destination} ${body}")
		true
	}

	private void refuse(String message) {
		write(new StompFrame('ERROR', [message: message]))
		session?.close()
	}

	private synchronized void write(StompFrame frame) {
		remote?.sendString(frame.toString())
	}
}
