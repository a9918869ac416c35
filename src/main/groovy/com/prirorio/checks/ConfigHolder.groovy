/*
 * Loads a Groovy ConfigSlurper file into the shared static config, feeds its flattened properties
 * to Log4j, and reports the local hostname.
 */
package com.prirorio.checks

import groovy.util.logging.Log4j
import org.apache.log4j.PropertyConfigurator

@Log4j
class ConfigHolder {
    static def config
    
    /**
     * Loads the external configuration file at the given path and applies it to the logging setup
     */
    static Map loadConfig(String configPath){
        // A null or empty path returns null without touching config or the logging setup.
        if(!configPath) return null
       
        def configFile = new File(configPath)
        if(configFile.exists()){
            try{
                // Parse and load the config file
                def slurper = new ConfigSlurper()
                // A child GroovyClassLoader lets the config script resolve classes visible to
                // ConfigHolder.
                slurper.classLoader = new GroovyClassLoader(ConfigHolder.classLoader)
                config = slurper.parse(configFile.toURL())
                
                // Update the logging configuration 
                return PropertyConfigurator.configure(config.toProperties())
            }catch(Exception e){
                log.error("Error Parsing External Configuration File!", e)
                // Any parse or configure failure resets config to an empty ConfigObject and
                // returns that object.
                config = new ConfigObject()
                return config
            }
        } else {
            log.warn("External Configuration File Not Found - ${configPath}")
        }
        return null
    }
    
    /**
     * Returns hostname if available
     */ 
    static String getHostName(){
        def hostname = null
        try{
            hostname = InetAddress.getLocalHost().getHostName()
        }catch(Exception e){
            log.warn("Error fetching hostname")
        }
        // Null when the local host lookup throws.
        return hostname
    }
}
