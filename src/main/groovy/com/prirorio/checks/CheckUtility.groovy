/*
 * Compares a check's measured value against the expected value with the operator from the check's
 * config (==, !=, >, >=, <, <=), and words the message of a failed comparison. Values that both
 * read as numbers are compared as numbers, so a config value "1" equals a query result 1.
 */
package com.prirorio.checks

class CheckUtility {

	static Boolean checkResults(def value, def operator, def expected) {
		def left = toNumber(value)
		def right = toNumber(expected)
		if(left == null || right == null) {
			left = value?.toString()
			right = expected?.toString()
		}
		switch(operator?.toString()?.trim()) {
			case '==': return left == right
			case '!=': return left != right
			case '>': return left != null && right != null && left > right
			case '>=': return left != null && right != null && left >= right
			case '<': return left != null && right != null && left < right
			case '<=': return left != null && right != null && left <= right
			default: return false
		}
	}

	static String checkFailMessage(def value, def operator, def expected) {
		return "check failed: ${value} ${operator} ${expected} is not true".toString()
	}

	private static BigDecimal toNumber(def value) {
		def text = value?.toString()?.trim()
		return text?.isBigDecimal() ? text.toBigDecimal() : null
	}
}
