/*
 * Opens JSch SSH sessions, optionally forwards a local port through a session to a remote host,
 * and runs shell commands over exec channels. Local forwarding ports come from a shared pool:
 * getLocalPort reserves a random free number in portMap and releaseLocalPort frees it, both under
 * portMutex, so concurrent callers never get the same port. Callers of tunnelSsh should pass the
 * returned session and port to disconnectSsh, which closes the session and returns the port to the
 * pool.
 */
package com.prirorio.checks

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import groovy.util.logging.Log4j

@Log4j
class SshUtility {
	/**
	 * Reserved local ports; only key presence is checked, and every stored value is true.
	 */
	static Map<Integer, Boolean> portMap = new HashMap<Integer, Boolean>()

	//local ports are picked from minPort up to minPort + portCount - 1
	static Integer minPort = 20000
	/**
	 * With the defaults, ports run from 20000 to 39999.
	 */
	static Integer portCount = 20000

	//maximum number of attempts to find a local port till giving up and returning null (likely no free ports)
	static Integer maxAttempts = 1000

//Used to synchronize port issuance
	static def portMutex = new Object()

	static Random random = new Random()

	/**
	 * Success is true only when the session connects, a port is reserved and setPortForwardingL
	 * returns non-zero; any exception is logged and leaves success false, with session and port as
	 * far as they got.
	 */
	static Map tunnelSsh(String host, String user, String password, String tunnelHost, Integer tunnelPort, Integer port = 22, String privateKey = null, String publicKey = null) {
		LinkedHashMap rtn = [success: false, port: null, session: null]

		try {
			Session session = connectSsh(host, user, password, port, privateKey, publicKey)
			rtn.session = session
			//create tunnel if valid session is returned
			if(rtn.session) {
				rtn.port = getLocalPort()
				//create tunnel if valid port was obtained
				if(rtn.port) {
					int tmpPort = session.setPortForwardingL(rtn.port, tunnelHost, tunnelPort)
					if(tmpPort != 0) {
						rtn.success = true
					}
				}
				else {
					rtn.error = "error creating tunnel"
				}
			}
		}
		catch(e) {
			log.error "tunnelSsh error: ${e}"
			e.printStackTrace()
		}

		return rtn
	}

	static Session connectSsh(String host, String user, String password, Integer port = 22, String privateKey = null, String publicKey = null) {
		Session session = null
		try {
			JSch jsch = new JSch()
			if(privateKey && publicKey) {
				jsch.addIdentity(user, privateKey.getBytes(), publicKey.getBytes(), new byte[0])
			}
			session = jsch.getSession(user, host, port)
			session.setPassword(password)
			session.setTimeout(20000) //Timeout of 20 seconds
			session.setConfig("StrictHostKeyChecking", "no")
			session.connect()
			return session
		}
		catch(e) {
			log.error "connectSsh error: ${e}"
			log.error "Error occurred attempting to connect to host:${host} on port:${port} for user:${user}"
			return null
		}
	}

	static def disconnectSsh(Session session, Integer port) {
		releaseSession(session)
		releaseLocalPort(port)
		return null
	}

	static def getLocalPort() {
		Integer rtn = null
		synchronized (portMutex) {
			int attempt = 0
			// Draws random ports until one is absent from portMap, giving up after maxAttempts
			// draws and returning null.
			while (rtn == null && attempt < maxAttempts) {
				attempt++
				Integer tmpPort = chooseRandomPort()
				if (!portMap.containsKey(tmpPort)) {
					rtn = tmpPort
					portMap[tmpPort] = true
				}
			}
		}
		return rtn
	}

	static Map executeCommand(Session session, String command) {
		LinkedHashMap rtn = [success: false, resultsList: []]

		ChannelExec channel = null
		try {
			channel = session.openChannel("exec") as ChannelExec
			// Reading to end of stream collects each stdout line; readLine blocks until the remote
			// command closes its output.
			BufferedReader reader = new BufferedReader(new InputStreamReader(channel.getInputStream()))
			channel.setCommand(command)
			channel.connect()
			String tmpLine = null
			while((tmpLine = reader.readLine()) != null) {
				rtn.resultsList << tmpLine
			}
			rtn.success = true
			return rtn
		}
		catch(e) {
			e.printStackTrace()
		}
		finally {
			releaseChannel(channel)
		}
		return rtn
	}

	static void releaseSession(Session session) {
		try {
			// A null session throws here, and that is ignored like any other disconnect error.
			session.disconnect()
		}
		catch(e) {
			//errors on disconnect are ignored
		}
		return
	}

	static def releaseChannel(Channel channel) {
		try {
			channel.disconnect()
			return null
		}
		catch(e) {
			//errors on disconnect are ignored
			return null
		}
	}

	static void releaseLocalPort(Integer port) {
		synchronized (portMutex) {
			if (port) {
				portMap.remove(port)
			}
		}
	}

	static Integer chooseRandomPort() {
		// nextInt yields 0 to portCount - 1, so the port stays inside the range.
		return minPort + random.nextInt(portCount)
	}
}
