/*
 * Stand-in for icmp4j's IcmpPingResponse (stubs/): whether the host answered, and the round-trip
 * time in milliseconds.
 */
package org.icmp4j

class IcmpPingResponse {
	boolean successFlag
	int rtt
	String errorMessage
}
