/*
 * Runs a web check that reads a config from the input map, either as a JSON string or as a map,
 * then sends a GET to its webUrl with fixed timeouts and reports the result in the returned map.
 * If the request succeeds and tmpCheckOn is set, success instead depends on whether the body
 * contains tmpCheckMatch. Exceptions are caught and stored as message and error instead of being
 * thrown.
 */
package com.prirorio.checks

import groovy.json.JsonSlurper
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method
import org.apache.log4j.Logger
import org.apache.log4j.Priority

/**
 * nginx web check
 * requests the configured webUrl and, when tmpCheckOn is set, looks for tmpCheckMatch in the response
 */
class NginxCheckService extends AbstractCheckService {
  /**
   * Milliseconds, so 10*1000 allows 10 seconds to open the connection.
   */
  static def WEB_CONNECTION_TIMEOUT = 10*1000
  static def WEB_SOCKET_TIMEOUT = 20*1000
  private static final transient org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger('com.prirorio.checks.NginxCheckService')

  public Map executeCheck(Map input, Map output) {
    // Starts as a failure, and only a successful HTTP response can set success to true.
    Map rtn = [success: false, message: '', error: null]
    try {
      def tmpConfig = [:]
      // A string config is parsed as JSON, while a null or empty config keeps the empty map, so
      // there is no webUrl and no request is made.
      if (input.config instanceof String) {
        tmpConfig = new groovy.json.JsonSlurper().parseText(input.config)
      } else if (input.config) {
        tmpConfig = input.config
      }
      def tmpUrl = tmpConfig.webUrl
      def tmpCheckOn = tmpConfig.checkOn == 'on'
      def tmpCheckMatch = tmpConfig.checkMatch
      if (tmpUrl) {
        log.debug("doing nginx check")
        def tmpResponse = null
        def http = new HTTPBuilder(tmpUrl)
        // adjust connection timeout
        http.getClient().getParams().setParameter( 'http.connection.timeout', new Integer(WEB_CONNECTION_TIMEOUT) )
        // adjust socket timeout
        http.getClient().getParams().setParameter( 'http.socket.timeout', new Integer(WEB_SOCKET_TIMEOUT) )

        http.request( Method.GET, ContentType.TEXT ) {
          uri.path = tmpUrl
          response.success = { resp, reader ->
            tmpResponse = reader.text
            rtn.success = true
            log.debug( "response status: ${resp.status} content: ${tmpResponse}")
          }
          // Error statuses leave success false and name the status in the message.
          response.failure = { resp ->
            rtn.message = "web get error status ${resp.status}".toString()
          }
        }

        // now parse for a pattern
        if (rtn?.success == true) {
          if (tmpCheckOn == true) {
            def tmpContent = new String(tmpResponse)
            // An empty body skips the match test, so success stays true as the response handler
            // set it.
            if (tmpContent?.length() > 0) {
              rtn.success = ( tmpContent.indexOf(tmpCheckMatch) > -1)
              if (log.isEnabledFor(org.apache.log4j.Priority.DEBUG)) {
                log.debug("got: ${rtn.success}")
              }
            }
          } else {
            rtn.success = true
          }
        }

      }
    } catch (Exception e) {
      log.error(e)
      rtn.message = "web get error ${e}"
      rtn.error = e
    }
    rtn
  }

}
