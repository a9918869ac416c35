/*
 * Takes the input config as given, or parses it from JSON, then reports success with a fixed
 * running status; any exception yields success false with the exception message.
 */
package com.prirorio.checks

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class VmCheckService {

	def executeCheck(def input, def output) {
		def rtn = [success: false, message: "", error: null]
		try {
			def tmpConfig = [:]
			if (input.config instanceof String) {
				tmpConfig = new JsonSlurper().parseText(input.config)
			}
			else {
				if (input.config) {
					tmpConfig = input.config
				}
			}
			rtn.success = true
			rtn.message = "VM Status: Running"

		}
		catch (Exception e) {
			log.error("Container Get ${e} - RTN Object ${rtn}", e)
			rtn.message = "container inspect error: ${e.message}".toString()
			rtn.error = "${e.message}".toString()
		}
		return rtn
	}
}
