/*
 * Applies host packet-filter rules by running iptables command lists under a class-wide lock,
 * choosing the work by subAction. resetAllAcls rebuilds the INPUT defaults and a fixed nat chain
 * hierarchy (PREROUTING to GLOBAL to ZONE to APP to INSTANCE), and updateFirewall then fills those
 * chains from aclConfig. updateFirewall first turns global filtering off, optionally back on, then
 * creates container, instance and app chains and hooks them in by TCP port. All commands go
 * through executeIPCmds or addIPRules.
 */
package com.ixdavex.agent.action

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApplyAclsAction extends AclAction {
	private static transient final Logger log = LoggerFactory.getLogger("com.ixdavex.agent.action.ApplyAclsAction")

	/**
	 * Static, so every instance shares it and concurrent actions cannot interleave their iptables
	 * commands.
	 */
	static MUTEX_OBJ
	static {
		MUTEX_OBJ = new Object()
	}

	ApplyAclsAction(Map actionJson) {
		super(actionJson)
	}

	Map runAction() {
		// Both success flags are set only after the chosen sub-action returns without throwing.
		def rtn = [success:false, data:[:]]
		synchronized (MUTEX_OBJ) {
			try {
				switch (subAction) {
					// A reset leaves the hierarchy chains with only their links, so the full
					// rebuild follows straight away.
					case 'resetAllAcls':
						resetAllAcls()
						updateFirewall(aclConfig)
						break
					case 'enableFirewall':          enableFirewall(); break
					case 'disableFirewall':         disableFirewall(); break
					case 'updateFirewall':          updateFirewall(aclConfig); break
					default:
						// Returns with success false, and leaving the synchronized block releases
						// the lock.
						rtn.data.error = "Unknown subAction: ${aclConfig.subAction}"
						return rtn
				}
				rtn.data.success = true
				rtn.success = true
			} catch (e) {
				e.printStackTrace()
				// Replaces data entirely, so a failure reports only the error text.
				rtn.data = [error: "error writing file: ${e}"]
			}
		}
		rtn
	}

	private updateFirewall(config) {
		println "updateFirewall: ${config}"

		// Removing the PREROUTING rules before enableFirewall inserts them again keeps repeated
		// runs from stacking duplicate jumps.
		disableFirewall()
		if (config.globalFirewallEnabled) {
			enableFirewall()
		}

		// Each appliance IP is inserted at the head of GLOBAL, so it reaches DOCKER before any
		// zone, app or instance filtering, and it is also accepted on INPUT.
		config.applianceIps.each { sourceIp ->
			addIPRules([
					"iptables -I GLOBAL -s ${sourceIp} -j DOCKER -t nat",
					"iptables -A INPUT -s ${sourceIp} -j ACCEPT"
			])
		}

		config.instances.each { instance ->
			instance.containers.each { container ->
				def containerChain = getContainerChainName(container)
				// -N creates the chain if absent and -F empties it if it already existed, so a
				// rerun replaces its rules rather than appending to them.
				def cmds = [
						"iptables -N ${containerChain} -t nat",
						"iptables -F ${containerChain} -t nat"
				]
				executeIPCmds(cmds)

				container.relatedContainerIPs.each { relatedIP ->
					addIPRules([
							"iptables -I ${containerChain} -s ${relatedIP} -j DOCKER -t nat",
					])
				}
			}

			def instanceChain = getInstanceChainName(instance)
			def cmds = [
					"iptables -N ${instanceChain} -t nat",
					"iptables -F ${instanceChain} -t nat"
			]
			executeIPCmds(cmds)
			// With filtering on, allowed CIDRs go to DOCKER, then each container chain is tried,
			// and the final ACCEPT ends nat processing for everything else without reaching
			// DOCKER.
			if (instance.firewallEnabled) {
				instance.allowCIDRs.each { cidrConfig ->
					addIPRules([
							"iptables -A ${instanceChain} ${buildCidrArgs(cidrConfig)} -j DOCKER -t nat"
					])
				}
				instance.containers.each { container ->
					def containerChain = getContainerChainName(container)
					addIPRules([
							"iptables -A ${instanceChain} -j ${containerChain} -t nat",
					])

				}
				cmds = ["iptables -A ${instanceChain} -j ACCEPT -t nat"]
				addIPRules(cmds)
			} else {
				cmds = ["iptables -A ${instanceChain} -j DOCKER -t nat"]
				addIPRules(cmds)
			}
			// Rules are inserted with -I, so the last port added sits first in INSTANCE.
			instance.ports.each { port ->
				addIPRules([
						"iptables -I INSTANCE -p tcp --dport ${port} -j ${instanceChain} -t nat"
				])
			}
		}

		config.apps.each { app ->
			updateAppFirewall(app)
		}

		// ZONE is always flushed first; with filtering on, listed CIDRs go to DOCKER and the rest
		// fall through to APP, otherwise all traffic goes to DOCKER.
		if (config.zone.firewallEnabled) {
			def cmds = ["iptables -F ZONE -t nat"]
			executeIPCmds(cmds)
			config.zone.allowCIDRs?.each { cidrConfig ->
				cmds = ["iptables -A ZONE ${buildCidrArgs(cidrConfig)} -j DOCKER -t nat"]
				executeIPCmds(cmds)
			}
			cmds = ["iptables -A ZONE -j APP -t nat"]
			executeIPCmds(cmds)
		} else {
			def cmds = [
					"iptables -F ZONE -t nat",
					"iptables -I ZONE -j DOCKER -t nat"
			]
			executeIPCmds(cmds)
		}
	}

	private updateAppFirewall(app) {
		println "updateAppFirewall: ${app}"

		def appChain = getAppChainName(app)
		def cmds = [
				"iptables -N ${appChain} -t nat",
				"iptables -F ${appChain} -t nat"
		]
		executeIPCmds(cmds)
		if (app.firewallEnabled) {
			app.allowCIDRs.each { cidrConfig ->
				addIPRules([
						"iptables -A ${appChain} ${buildCidrArgs(cidrConfig)} -j DOCKER -t nat"
				])
			}
			addIPRules(["iptables -A ${appChain} -j INSTANCE -t nat"])
		} else {
			addIPRules(["iptables -A ${appChain} -j DOCKER -t nat"])
		}

		// A port flagged toBeRemoved deletes the APP rule with the same specification instead of
		// inserting it.
		app.ports.each { portConfig ->
			if(!portConfig.toBeRemoved) {
				addIPRules([
						"iptables -I APP -p tcp --dport ${portConfig.port} -j ${appChain} -t nat"
				])
			} else {
				addIPRules([
						"iptables -D APP -p tcp --dport ${portConfig.port} -j ${appChain} -t nat"
				])
			}
		}
	}

	private resetAllAcls() {
		println "resetAllAcls"

		// The policy stays ACCEPT while the accept rules are added and becomes DROP only once they
		// exist.
		executeIPCmds(["iptables -P INPUT ACCEPT"])
		addIPRules([
				"iptables -A INPUT -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT",
				"iptables -A INPUT -s 127.0.0.1/8 -d 127.0.0.1/8 -j ACCEPT",
				"iptables -I INPUT -p tcp --dport 80 -j ACCEPT",
				"iptables -I INPUT -p tcp --dport 443 -j ACCEPT",
				"iptables -I INPUT -i docker0 -j ACCEPT",
				"iptables -I INPUT -i lo -j ACCEPT"
		])
		executeIPCmds(["iptables -P INPUT DROP"])

		// delete chains
		executeIPCmds([
				"iptables -F CONTAINER",
				"iptables -F INSTANCE",
				"iptables -F ZONE",
				"iptables -F APP",
				"iptables -F GLOBAL",
				"iptables -D CONTAINER INSTANCE",
				"iptables -D INSTANCE APP",
				"iptables -D APP ZONE",
				"iptables -D ZONE GLOBAL",
				"iptables -D DOCKER CONTAINER",
				"iptables -X CONTAINER",
				"iptables -X INSTANCE",
				"iptables -X ZONE",
				"iptables -X APP",
				"iptables -X GLOBAL"
		])

		//build chains
		executeIPCmds([
				"iptables -N INSTANCE -t nat",
				"iptables -N APP -t nat",
				"iptables -N ZONE -t nat",
				"iptables -N GLOBAL -t nat",
				"iptables -F INSTANCE -t nat",
				"iptables -F APP -t nat",
				"iptables -F ZONE -t nat",
				"iptables -F GLOBAL -t nat",
		])

		//purge all mrph- chains
		cleanupMorpheusChains("nat")
		// Each link is made with -I, giving PREROUTING to GLOBAL to ZONE to APP to INSTANCE.
		addIPRules([
				"iptables -I PREROUTING -j GLOBAL -t nat",
				"iptables -I GLOBAL -j ZONE -t nat",
				"iptables -I ZONE -j APP -t nat",
				"iptables -I APP -j INSTANCE -t nat"
		])
	}

	private enableFirewall() {
		// The ACCEPT at position 2 stops packets that return from GLOBAL before any later
		// PREROUTING rules.
		return addIPRules([
				"iptables -I PREROUTING -j GLOBAL -t nat",
				"iptables -I PREROUTING 2 -j ACCEPT -t nat",
				"iptables -A INPUT -m state --state ESTABLISHED,RELATED -j ACCEPT",
				"iptables -P INPUT DROP"
		])
	}

	private disableFirewall() {
		// Undoes the PREROUTING rules from enableFirewall and sets the INPUT policy back to
		// ACCEPT.
		return executeIPCmds([
				"iptables -D PREROUTING -j GLOBAL -t nat",
				"iptables -D PREROUTING -j ACCEPT -t nat",
				"iptables -P INPUT ACCEPT"
		])
	}
}
