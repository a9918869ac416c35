/*
 * Reports whether a named Docker container is running: executeCheck takes containerName from the
 * input config, getContainerInfo runs docker inspect, and State.Running decides success and the
 * message.
 */
package com.prirorio.checks

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class ContainerCheckService {
    def executeCheck(input, output){
    	def rtn = [success: false, message: "", error: null]

        try{

            def tmpConfig = [:]
			// A JSON string is parsed, any other truthy value is used as is, and a missing config
			// leaves an empty map.
			if(input.config instanceof String){
				tmpConfig = new JsonSlurper().parseText(input.config)
			}else if(input.config){
				tmpConfig = input.config
			}

            def containerName = tmpConfig.containerName 

            def info = getContainerInfo(containerName)
            if(info['State']['Running']){
                rtn.success = true
                rtn.message = "Container Status: Running"
            } else {
                rtn.success = false
                rtn.message = "Container Status: Stopped"
            }
        }catch(Exception e){
            log.error("Container Get ${e} - RTN Object ${rtn}", e)
            rtn.message = "container inspect error: ${e.message}".toString()
            rtn.error = "${e.message}".toString()
        }
        return rtn
    }

    def getContainerInfo(containerName){
        def sout = new StringBuffer()
        def serr = new StringBuffer()
        try {
            // The -- separator keeps a name beginning with a dash from being read as an option.
            def proc = ["sudo", "docker", "inspect", "--", String.valueOf(containerName)].execute()
            def readers = [proc.consumeProcessOutputStream(sout), proc.consumeProcessErrorStream(serr)]
            // Output is gathered by background readers; the process is killed after 20 seconds.
            proc.waitForOrKill(20000) 
            readers*.join()
            if(sout){
                def json = new JsonSlurper().parseText(sout.toString())
                if(json && json.size() > 0){
                    // docker inspect prints a JSON array, so only its first entry is returned;
                    // empty output or an error gives null.
                    return json[0]
                }
            }
        }catch(Exception e){
            log.error("Error Inspecting Docker Container ${e}", e)
        }
        return null
    }
}
