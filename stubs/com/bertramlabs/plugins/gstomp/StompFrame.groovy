/*
 * Stand-in for the STOMP client library's StompFrame, written from the agent's callers: one STOMP
 * 1.2 frame (command, headers, body), its text form for a websocket message and the reading of
 * such messages. getJsonBody() parses the body as JSON, which is how the agent reads every frame
 * the server sends.
 */
package com.bertramlabs.plugins.gstomp

import groovy.json.JsonSlurper

import java.nio.charset.StandardCharsets

class StompFrame {

	String command
	Map<String, String> headers = [:]
	String body

	StompFrame(String command, Map headers = [:], String body = null) {
		this.command = command
		headers?.each { k, v -> this.headers[k.toString()] = v?.toString() }
		this.body = body
	}

	Object getJsonBody() {
		body ? new JsonSlurper().parseText(body) : null
	}

	/** The frame as STOMP 1.2 text, NUL-terminated, with content-length when there is a body. */
	@Override
	String toString() {
		boolean escape = !(command in ['CONNECT', 'CONNECTED'])
		StringBuilder out = new StringBuilder(command).append('\n')
		Map<String, String> all = new LinkedHashMap<String, String>(headers)
		if(body != null && !all.containsKey('content-length')) {
			all['content-length'] = body.getBytes(StandardCharsets.UTF_8).length.toString()
		}
		all.each { k, v ->
			out.append(escape ? escapeHeader(k) : k).append(':').append(escape ? escapeHeader(v ?: '') : (v ?: '')).append('\n')
		}
		out.append('\n')
		if(body != null) {
			out.append(body)
		}
		out.append('\u0000').toString()
	}

	/** Reads every frame in one websocket message; bare end-of-lines (heart-beats) are skipped. */
	static List<StompFrame> parse(String data) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8)
		List<StompFrame> frames = []
		int pos = 0
		while(pos < bytes.length) {
			while(pos < bytes.length && (bytes[pos] == (byte)10 || bytes[pos] == (byte)13 || bytes[pos] == (byte)0)) {
				pos++
			}
			if(pos >= bytes.length) {
				break
			}
			int headerEnd = indexOf(bytes, '\n\n', pos)
			int crlfEnd = indexOf(bytes, '\r\n\r\n', pos)
			int bodyStart
			if(crlfEnd >= 0 && (headerEnd < 0 || crlfEnd < headerEnd)) {
				headerEnd = crlfEnd
				bodyStart = crlfEnd + 4
			} else if(headerEnd >= 0) {
				bodyStart = headerEnd + 2
			} else {
				throw new IllegalArgumentException('STOMP frame without end of headers')
			}
			List<String> lines = new String(bytes, pos, headerEnd - pos, StandardCharsets.UTF_8).split(/\r?\n/) as List<String>
			StompFrame frame = new StompFrame(lines[0].trim())
			boolean escaped = !(frame.command in ['CONNECT', 'CONNECTED'])
			lines.drop(1).each { String line ->
				int colon = line.indexOf(':')
				if(colon > 0) {
					String key = escaped ? unescapeHeader(line.substring(0, colon)) : line.substring(0, colon)
					String value = escaped ? unescapeHeader(line.substring(colon + 1)) : line.substring(colon + 1)
					// the first of repeated headers counts
					if(!frame.headers.containsKey(key)) {
						frame.headers[key] = value
					}
				}
			}
			int bodyEnd
			if(frame.headers['content-length']) {
				bodyEnd = bodyStart + (frame.headers['content-length'] as Integer)
			} else {
				bodyEnd = bodyStart
				while(bodyEnd < bytes.length && bytes[bodyEnd] != (byte)0) {
					bodyEnd++
				}
			}
			if(bodyEnd > bytes.length) {
				throw new IllegalArgumentException('STOMP frame body shorter than its content-length')
			}
			frame.body = bodyEnd > bodyStart ? new String(bytes, bodyStart, bodyEnd - bodyStart, StandardCharsets.UTF_8) : null
			frames << frame
			pos = bodyEnd + 1
		}
		frames
	}

	private static int indexOf(byte[] bytes, String token, int from) {
		byte[] t = token.getBytes(StandardCharsets.US_ASCII)
		for(int i = from; i <= bytes.length - t.length; i++) {
			int j = 0
			while(j < t.length && bytes[i + j] == t[j]) {
				j++
			}
			if(j == t.length) {
				return i
			}
		}
		-1
	}

	private static String escapeHeader(String s) {
		s.replace('\\', '\\\\').replace('\r', '\\r').replace('\n', '\\n').replace(':', '\\c')
	}

	private static String unescapeHeader(String s) {
		StringBuilder out = new StringBuilder()
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i)
			// An undefined escape such as \t is kept here as a backslash and its letter, whereas
			// STOMP 1.2 treats an undefined escape in a header as a fatal protocol error.
			if(c == '\\' as char && i + 1 < s.length()) {
				char n = s.charAt(++i)
				out.append(n == 'n' as char ? '\n' : n == 'r' as char ? '\r' : n == 'c' as char ? ':' : n == '\\' as char ? '\\' : "\\${n}")
			} else {
				out.append(c)
			}
		}
		out.toString()
	}
}
