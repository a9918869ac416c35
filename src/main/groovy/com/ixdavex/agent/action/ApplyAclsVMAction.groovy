package com.ixdavex.agent.action

import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class ApplyAclsVMAction extends AclAction {

	static Object MUTEX_OBJ = new Object()
	private static final transient Logger log = LoggerFactory.getLogger(ApplyAclsVMAction.class)

	public ApplyAclsVMAction(Map actionJson) {
		super(actionJson)
	}

	@Override
	public Map runAction() {
		def rtn = [success:false, data:[:]]
		synchronized(MUTEX_OBJ)
		{
			try {
				switch (subAction) {
					case 'resetAllAcls':
						resetAllAcls()
						updateFirewall(aclConfig)
						break
					case 'enableFirewall':
						enableFirewall()
						break
					case 'disableFirewall':
						disableFirewall()
						break
					case 'updateFirewall':
						updateFirewall(aclConfig)
						break
					default:
						rtn.data.error = "Unknown subAction: ${aclConfig.subAction}"
						return rtn
				}
				rtn.data.success = true
				rtn.success = true
			}
			catch(Exception e) {
				e.printStackTrace()
				rtn.data = [error: "error writing file: ${e}"]
			} 
		}
		return rtn
	}

	private def updateFirewall(config) {

		println("updateFirewall: ${config}")

		//start by removing the first rule to avoid lockout and blowing away all acl chains
		disableFirewall()

		//if enabled, add the initial rule to allow drop all but allowed cidrs
		if(config.globalFirewallEnabled) {
			enableFirewall()    
		}

		//for each appliance ip on the sub list
		config.applianceIps.each { sourceIp ->
			//add the rule
			addIPRules(["iptables -I GLOBAL -s ${sourceIp} -j ACCEPT"])
		}

		//for each instance and its containers, after clearing the instance jumps once
		executeIPCmds(['iptables -F INSTANCE'])
		config.instances.each { instance ->
			instance.containers.each {container ->
				def containerChain = getContainerChainName(container)
				executeIPCmds([ "iptables -N ${containerChain}", "iptables -F ${containerChain}" ])
				container.relatedContainerIPs.each {containerIp ->
					addIPRules(["iptables -I ${containerChain} -s ${containerIp} -j ACCEPT"])
				}
			}	
			def instanceChain = getInstanceChainName(instance)
			executeIPCmds([ "iptables -N ${instanceChain}", "iptables -F ${instanceChain}"])

			//accept or deny depending on whether the instance firewall is enabled
			if(instance.firewallEnabled) {
				instance.allowCIDRs.each { cidrConfig ->
					//add the rule
					addIPRules(["iptables -A ${instanceChain} ${buildCidrArgs(cidrConfig)} -j ACCEPT"])
				}
				instance.containers.each { container ->
					addIPRules(["iptables -A ${instanceChain} -j ${getContainerChainName(container)}"])
				}
				addIPRules(["iptables -A ${instanceChain} -j DROP"])
			} else {
				addIPRules(["iptables -A ${instanceChain} -j ACCEPT"])
			}
			addIPRules(["iptables -I INSTANCE -j ${instanceChain}"])

		}

		config.apps.each { app ->
			updateAppFirewall(app)
		}

		//update the zone acls
		if(config.zone.firewallEnabled) {
			executeIPCmds([ 'iptables -F ZONE'])
			config.zone.allowCIDRs?.each { cidrConfig ->
				//add the rule
				executeIPCmds(["iptables -A ZONE ${buildCidrArgs(cidrConfig)} -j ACCEPT"])
			}
			executeIPCmds(["iptables -A ZONE -j APP"])
		} else {
			executeIPCmds([
					'iptables -F ZONE',
					'iptables -I ZONE -j ACCEPT'
			])
		}
	}

	private def updateAppFirewall(app) {
		println("updateAppFirewall: ${app}")
		def appChain = getAppChainName(app)
		executeIPCmds([ "iptables -N ${appChain}", "iptables -F ${appChain}"])
		if(app.firewallEnabled) {
			app.allowCIDRs.each { cidrConfig ->
				//add the rule
				addIPRules(["iptables -A ${appChain} ${buildCidrArgs(cidrConfig)} -j ACCEPT"])
			}
			addIPRules(["iptables -A ${appChain} -j INSTANCE"])
		} else {
			addIPRules(["iptables -A ${appChain} -j ACCEPT"])
		}
		//route each port to the app chain, or remove the route if the port is flagged for removal
		app.ports.each {portConfig ->
			if(!portConfig.toBeRemoved) {
				addIPRules(["iptables -I APP -p tcp --dport ${portConfig.port} -j ${appChain}"])
			} else {
				addIPRules(["iptables -D APP -p tcp --dport ${portConfig.port} -j ${appChain}"])
			}
		}
	}

	private def resetAllAcls() {
		println("resetAllAcls")
		//accept all input and output by default
		executeIPCmds([
				'iptables -P INPUT ACCEPT',
				'iptables -P OUTPUT ACCEPT',
				'iptables -P FORWARD ACCEPT',
				'iptables -F INPUT',
				'iptables -F OUTPUT',
				'iptables -F FORWARD',
				"iptables -A INPUT -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT",
				'iptables -N INSTANCE',
				'iptables -N APP',
				'iptables -N ZONE',
				'iptables -N GLOBAL',
				'iptables -F INSTANCE',
				'iptables -F APP',
				'iptables -F ZONE',
				'iptables -F GLOBAL',
				'iptables -I INPUT -j GLOBAL',
				'iptables -I GLOBAL -j ZONE',
				'iptables -I ZONE -j APP',
				'iptables -I APP -j INSTANCE'
		])
		cleanupMorpheusChains()
	}

	private def enableFirewall() {
		addIPRules([
				"iptables -I INPUT -p tcp --dport ssh -j ACCEPT",
				'iptables -I INPUT -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT',
				'iptables -I INPUT -s 127.0.0.1/8 -d 127.0.0.1/8 -j ACCEPT',
				'iptables -I INPUT -i lo -j ACCEPT',
				'iptables -A INPUT -j GLOBAL',
				'iptables -A INPUT -j DROP'
		])
	}

	private def disableFirewall() {
		//disable the firewall
		executeIPCmds([
				'iptables -F INPUT'
		])
		addIPRules([
				'iptables -I INPUT -p tcp --dport ssh -j ACCEPT',
				'iptables -I INPUT -m conntrack --ctstate ESTABLISHED,RELATED -j ACCEPT',
				'iptables -I INPUT -i lo -j ACCEPT',
				'iptables -I INPUT -s 127.0.0.1/8 -d 127.0.0.1/8 -j ACCEPT'
		])
	}

}
