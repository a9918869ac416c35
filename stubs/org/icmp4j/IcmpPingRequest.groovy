/*
 * Stand-in for icmp4j's IcmpPingRequest (stubs/): the host to ping and the wait in milliseconds.
 */
package org.icmp4j

class IcmpPingRequest {
	String host
	long timeout = 5000L
}
