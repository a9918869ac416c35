/*
 * Sends one ICMP ping to a configured host and reports whether it answered and its round-trip
 * time. It can also compare that time against a configured operator and threshold. Config arrives
 * as JSON text or a map, and any exception is caught and written into the returned map rather than
 * thrown.
 */
package com.prirorio.checks

import groovy.util.logging.Log4j

@Log4j
class PingCheckService extends AbstractCheckService {

    static PING_CONNECTION_TIMEOUT = 10 * 1000

    Map executeCheck(Map input, Map output) {
        log.debug("executing ping check")
        def rtn = [success: false, message: '', error:null]
        try {
            // config
            def tmpConfig = [:]
            if (input.config instanceof String) {
                tmpConfig = new groovy.json.JsonSlurper().parseText(input.config)
            } else if (input.config){
                tmpConfig = input.config
            }
            def tmpHost = tmpConfig.host
            def checkOperator = tmpConfig.checkOperator
            def checkResult = tmpConfig.checkResult

            // execute
            if (tmpHost) {
                org.icmp4j.IcmpPingRequest request = org.icmp4j.IcmpPingUtil.createIcmpPingRequest()
                request.setHost(tmpHost)
                rtn.startDate = new Date()
                org.icmp4j.IcmpPingResponse response =  org.icmp4j.IcmpPingUtil.executePingRequest(request)
                // Every ping is followed by a two-second wait, so each check takes at least that
                // long.
                Thread.sleep(2000)
                rtn.success = response.successFlag
                rtn.lastMetric = response.rtt
                if (rtn.success) {
                    // The end time is the start plus the round-trip time; a start of 1000 ms epoch
                    // with rtt 35 gives 1035.
                    rtn.endDate = new Date(rtn.startDate.time + rtn.lastMetric)
                    def tmpResult = response.rtt
                    // The comparison runs only when both operator and expected value are set;
                    // otherwise any reply passes.
                    if (checkOperator?.length() > 0 && checkResult?.toString()?.length() > 0) {
                        rtn.success = CheckUtility.checkResults(tmpResult, checkOperator, checkResult)
                        if (!rtn.success) {
                            rtn.message = CheckUtility.checkFailMessage(tmpResult, checkOperator, checkResult)
                        }
                        else {
                            rtn.message = "Ping Response ${rtn.lastMetric}ms"
                        }
                    }
                    else {
                        rtn.message = "Ping Response ${rtn.lastMetric}ms"
                    }
                }
                else {
                    rtn.message = "No Ping Response"
                }
            }
        } catch (Exception e) {
            log.error ("PING ERROR ${e} - RTN Object ${rtn}", e)
            rtn.message = "ping error: ${e.message}".toString()
            rtn.error = "${e.message}".toString()
        }

        return rtn
    }
}
