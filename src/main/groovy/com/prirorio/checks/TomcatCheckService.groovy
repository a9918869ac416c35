/*
 * Runs a Tomcat check: takes the input config as a map, or parses it when it is a JSON string, and
 * on error fills the result's message and error text while success stays false.
 */
package com.prirorio.checks

import groovy.json.JsonSlurper

import org.apache.log4j.Logger

/**
 * Check service for Tomcat.
 */
class TomcatCheckService extends AbstractCheckService  {
	static def checkQueue = "prirorioTomcatCheck"
	private static final transient Logger log = Logger.getLogger("com.prirorio.checks.TomcatCheckService")
	/**
	 * Execute the check; the sql connection and ssh tunnel are always released afterwards
	 */
	Map executeCheck(Map input, Map output) {
		def rtn = [success:false, message:"", error:null]
		try {
				def tmpConfig = [:]
				if(input.config instanceof String) {
					tmpConfig = new JsonSlurper().parseText(input.config)
				}
				else if(input.config) {
					tmpConfig = input.config
				}
		}
		catch(Exception e) {
			log.error(e)
			e.printStackTrace()
			rtn.message = "error executing oracle check: ${e.message}".toString()
			rtn.error = "${e}".toString()
		}
		finally {
			// Each release sits in its own try, so a failing sql close still lets the tunnel
			// session and port be released.
			try {sql.close()}catch(ee) {}
			try {
				if(tunnelPort || tunnelSession) {
					SshUtility.disconnectSsh(tunnelSession, tunnelPort)
				}
			}
			catch(ee) {}
		}
		return rtn
	}
}
