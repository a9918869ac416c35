/*
 * Holds the agent's configuration in a single static map, loaded either from a Groovy config file
 * or from a base64-encoded JSON string. Both loaders replace config wholesale, leave an empty
 * ConfigObject after a parse failure, and set the root logback logger to INFO after a successful
 * load. getHostName is a standalone helper that yields null when the lookup fails.
 */
package com.ixdavex.agent

import ch.qos.logback.classic.Level
import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j
import java.nio.charset.StandardCharsets
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Slf4j
class ConfigHolder {

  static Map config

  static getConfig() {
    return config
  }

  /**
   * Loads a configuration source from the provided configPath if possible and stores it in config
   * @param configPath [String] the file path for the config url
   * @return [Map] null unless parsing failed, in which case the empty ConfigObject now held in config
   */
  static Map<String, Object> loadConfig(String configPath) {
    // A blank path or a missing file leaves any previously loaded config untouched.
    if(!configPath) {
      // no external config to load
      return null
    }

    def configFile = new File(configPath)
    if(!configFile.exists()) {
      log.warn("External Configuration File Not Found - ${configPath}")
      return null
    }

    try {
      def slurper = new ConfigSlurper()
      // A child of this class's loader, so the config script can resolve classes visible to the
      // agent.
      slurper.classLoader = new GroovyClassLoader(this.classLoader)
      config = slurper.parse(configFile.toURL())

      // Reset logging Level
      ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)
      // Reached only after a successful parse, so a broken file keeps the current log level.
      root.setLevel(Level.INFO)
    } catch(e) {
      log.error("Error Parsing External Configuration File!", e)
      config = new ConfigObject()
    }
  }

  static void loadJsonConfig(String jsonConfig) {
    def decodedConfig = decodeJsonConfig(jsonConfig)
    // An empty or null decode result also clears config to an empty ConfigObject.
    if(decodedConfig) {
      try {
        // JSON whose top level is not an object fails here and lands in the catch.
        Map configMap = new JsonSlurper().parseText(decodedConfig)
        config = new ConfigObject()
        config.putAll(configMap)
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)
        root.setLevel(Level.INFO)
      } catch(ex) {
        log.error("error parsing json configuration", ex)
        config = new ConfigObject()
      }
    } else {
      config = new ConfigObject()
    }
  }

  static String getHostName() {
    def hostname = null
    try {
      // The local-host lookup can throw, in which case callers get null.
      hostname = InetAddress.getLocalHost().getHostName()
    } catch(excp) {
      log.warn("Error fetching hostname")
    }
    return hostname
  }

  static String decodeJsonConfig(String jsonConfig) {
    def rtn = jsonConfig
    try {
      // If decoding throws, including on null input, the original string is returned unchanged.
      rtn = new String(jsonConfig.decodeBase64(), StandardCharsets.UTF_8)
    } catch(e) {
      println("error decoding configuration")
    }
    return rtn
  }

}
