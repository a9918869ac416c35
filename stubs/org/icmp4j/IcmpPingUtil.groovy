/*
 * Stand-in for icmp4j's IcmpPingUtil (stubs/): sends one ICMP echo by running the system ping
 * (iputils-ping) and reads the round-trip time from its "time=" field.
 */
package org.icmp4j

class IcmpPingUtil {

	static IcmpPingRequest createIcmpPingRequest() {
		return new IcmpPingRequest()
	}

	static IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		IcmpPingResponse response = new IcmpPingResponse()
		long waitSeconds = Math.max(1L, (long)Math.ceil(request.timeout / 1000d))
		Process proc = ['ping', '-n', '-c', '1', '-W', waitSeconds.toString(), request.host].execute()
		StringBuffer sout = new StringBuffer(), serr = new StringBuffer()
		proc.consumeProcessOutput(sout, serr)
		proc.waitForOrKill(request.timeout + 2000L)
		def match = sout.toString() =~ /time[=<]([\d.]+) ?ms/
		if(proc.waitFor() == 0 && match.find()) {
			response.successFlag = true
			response.rtt = Math.round(match.group(1).toDouble()) as int
		} else {
			response.errorMessage = (serr.toString() ?: sout.toString()).trim()
		}
		return response
	}
}
