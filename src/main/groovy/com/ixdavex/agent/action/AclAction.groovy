/*
 * Base of the iptables ACL actions. The action JSON carries aclConfig, whose subAction names the
 * step to run. Container, instance and app chains are named with the mrph- prefix, so the reset
 * can find and remove them again.
 */
package com.ixdavex.agent.action

import com.ixdavex.agent.ProcessUtility
import groovy.util.logging.Slf4j

@Slf4j
abstract class AclAction extends Action {

	static final String CHAIN_PREFIX = 'mrph-'

	String subAction
	Map aclConfig

	AclAction(Map actionJson) {
		super(actionJson)
		this.aclConfig = (actionJson.aclConfig ?: [:]) as Map
		this.subAction = aclConfig.subAction
	}

	/**
	 * Inserting or appending rules are checked first (iptables -C), so a rule already there is not
	 * added twice; any other command runs as it is.
	 */
	protected addIPRules(List cmds) {
		cmds.each { cmd ->
			String rule = cmd.toString()
			String check = rule.replaceFirst(/ -[IA] (\S+)( \d+)?/, ' -C $1')
			if(check == rule || !runIPCmd(check).success) {
				runIPCmd(rule)
			}
		}
	}

	// runs each command; a failure, such as creating a chain that exists, is only logged
	protected executeIPCmds(List cmds) {
		cmds.each { cmd -> runIPCmd(cmd.toString()) }
	}

	protected static Map runIPCmd(String cmd) {
		Map result = ProcessUtility.execute(cmd) as Map
		if(!result.success) {
			log.debug("${cmd}: ${result.error}")
		}
		result
	}

	String getContainerChainName(container) {
		"${CHAIN_PREFIX}container-${container.id}"
	}

	String getInstanceChainName(instance) {
		"${CHAIN_PREFIX}instance-${instance.id}"
	}

	String getAppChainName(app) {
		"${CHAIN_PREFIX}app-${app.id}"
	}

	String buildCidrArgs(cidrConfig) {
		"-s ${cidrConfig.cidr}"
	}

	/**
	 * Flushes every mrph- chain of the table (the default table when none is given), then deletes
	 * them, so chains that jump to one another can all go.
	 */
	protected cleanupMorpheusChains(String table = null) {
		String tableArg = table ? " -t ${table}" : ''
		String listing = runIPCmd("iptables -S${tableArg}").output
		List chains = listing.readLines().findAll { it.startsWith("-N ${CHAIN_PREFIX}") }.collect { it.substring(3).trim() }
		executeIPCmds(chains.collect { "iptables -F ${it}${tableArg}" })
		executeIPCmds(chains.collect { "iptables -X ${it}${tableArg}" })
	}
}
