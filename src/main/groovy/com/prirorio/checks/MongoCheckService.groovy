/*
 * Runs a monitoring check against a MongoDB server and reports the outcome as a map with success,
 * message and error keys. executeCheck reads the check settings from a JSON string or a map and
 * connects either directly or through an SSH tunnel. It can run a server-side script and compare a
 * numeric result against an operator and an expected value, then records the server status. The
 * client and any tunnel are released in the finally block whatever the outcome.
 */
package com.prirorio.checks

import com.mongodb.DB
import com.mongodb.MongoClient
import com.mongodb.MongoClientOptions
import com.mongodb.MongoCredential
import com.mongodb.ServerAddress

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import org.apache.log4j.Logger

class MongoCheckService extends AbstractCheckService
{
	private static transient final Logger log = Logger.getLogger(MongoCheckService.class)

	@Override
	Map executeCheck(Map input, Map output)
	{
		LinkedHashMap rtn = [success:false, message:'', error:null]
		MongoClient mongo = null
		def tunnelPort = null, tunnelSession = null
		try
		{
			Map tmpConfig = [:]
			if(input.config instanceof String)
				tmpConfig = new JsonSlurper().parseText(input.config) as Map
			else if(input.config)
				tmpConfig = input.config as Map

			String dbHost = tmpConfig.dbHost
			// A missing port falls back to "27017"; a non-numeric value makes toInteger throw,
			// which the outer catch turns into an error message.
			String dbPort = tmpConfig.dbPort?.toString() ?: "27017"
			String dbName = tmpConfig.dbName
			String dbCollection = tmpConfig.dbCollection
			String dbUser = tmpConfig.dbUser
			String dbPassword = tmpConfig.dbPassword
			String dbQuery = (tmpConfig.dbQuery ? tmpConfig.dbQuery : "")
			String checkOperator = tmpConfig.checkOperator
			String checkResult = tmpConfig.checkResult

			// Tunnelling is enabled only when the setting is exactly the string "on".
			Boolean tunnelOn = (tmpConfig.tunnelOn == "on")

			if(dbHost && dbName)
			{
				log.debug("doing mongo check: ${dbQuery}")
				if(tunnelOn)
				{
					log.debug("tunneling mongo")
					String tmpSshHost = tmpConfig.sshHost
					Integer tmpSshPort = (tmpConfig.sshPort ? (tmpConfig.sshPort as String).toInteger() : 22)
					String tmpSshUser = tmpConfig.sshUser
					String tmpSshPassword = tmpConfig.sshPassword

					Map tmpTunnel = SshUtility.tunnelSsh(	tmpSshHost,
															tmpSshUser, 
															tmpSshPassword, 
															dbHost, 
															dbPort?.toInteger(), 
															tmpSshPort, 
															input.privateKey as String, 
															input.publicKey as String)
					log.debug("Tunnel Complete")
					tunnelPort = tmpTunnel?.port
					tunnelSession = tmpTunnel?.session
					if(tmpTunnel?.success == true)
					{
						rtn.startDate = new Date()
						// The tunnel forwards a local port, so the client connects to loopback on
						// that port rather than to dbHost; startDate is only set on this path.
						mongo = getMongoConnection("127.0.0.1", "${tmpTunnel.port}".toInteger(), dbName, dbUser, dbPassword)
					}
					else
						rtn.message = "Error on ssh tunnel"
				}
				else
					mongo = getMongoConnection(dbHost, dbPort.toInteger(), dbName, dbUser, dbPassword)

				if(mongo)
				{
					if(dbName)
					{
						log.debug("Getting Mongo DB")
						DB mongoDb = mongo.getDB(dbName)
						if(dbQuery?.length()>0)
						{
							// Only a Double result is compared: for example 5.0 with an operator
							// and expected value goes to checkResults, while any other result type
							// counts as success.
							def tmpResults = mongoDb.eval(dbQuery)

							if(tmpResults instanceof Double)
							{
								if(checkOperator?.length() > 0 && checkResult?.toString()?.length() > 0)
								{
									Double tmpVal = tmpResults
									rtn.success = CheckUtility.checkResults(tmpVal, checkOperator, checkResult)
									if(!rtn.success)
										rtn.message = CheckUtility.checkFailMessage(tmpVal, checkOperator, checkResult)
									rtn.lastMetric = tmpVal
								}
								else
									rtn.success = true
							}
							else
								rtn.success = true
						}
						else
							rtn.success = true

						// A failed serverStatus fetch overrides any earlier success, so a passing
						// query still fails the check.
						String tmpStats = getStats(mongoDb)
						if(tmpStats?.size() > 0)
							rtn.lastStats = tmpStats
						else
						{
							rtn.success = false
							rtn.message = "Error Fetching mongo stats"
						}
						// Box stats are read over the SSH session, so they are only collected when
						// a tunnel was opened.
						if(tunnelSession && (input.statsEnabled == true))
						{
							Map tmpBoxStats = collectBoxStats(tunnelSession)
							if(tmpBoxStats.success)
							{
								// The success flag is dropped so that only the collected figures
								// are serialised.
								tmpBoxStats.remove('success')
								rtn.lastBoxStats = JsonOutput.toJson(tmpBoxStats)
							}
						}
					}
					else
						rtn.message = "Error connecting to mongo - No database specified"
				}
				else
					rtn.message = rtn.message ?: "Error connecting to mongo - failed"
			}
			else
				rtn.message = "Error connecting to mongo - check host and database"
		}
		catch(Exception e)
		{
			log.error(e)
			e.printStackTrace()
			rtn.message = "error executing mongo check: ${e.message}".toString()
			rtn.error = "${e}".toString()
		}
		finally
		{
			// Cleanup exceptions are swallowed so they cannot replace the result or error already
			// recorded in rtn.
			try
			{
				if(mongo)
					mongo.close()
			}
			catch(Exception e){}

			try
			{
				// Disconnects whenever a port or session was recorded, even if the tunnel reported
				// failure.
				if(tunnelPort || tunnelSession)
					SshUtility.disconnectSsh(tunnelSession, tunnelPort)
			}
			catch(Exception e){}
		}
		return rtn
	}

	public String getStats(DB mongoDb)
	{
		try
		{
			// Returns null on any exception, which executeCheck treats as a stats failure.
			String rtn = mongoDb.command('serverStatus').toJson()
			log.debug("Got Stats ${rtn}")
			return rtn
		}
		catch(Exception e)
		{
			log.error("Exception Getting Server Status ${e}", e)
			return null
		}
	}

	protected MongoClient getMongoConnection(String dbHost, Integer dbPort, String dbName, String dbUser, String dbPassword)
	{
		MongoClient rtn = null

		try
		{
			MongoClientOptions options = MongoClientOptions.builder()
				.socketTimeout(20000)
				.build()
			// Credentials are used only when both user and password are non-empty, and they
			// authenticate against the dbName database.
			if(dbUser?.length() > 0 && dbPassword?.length() > 0)
			{
				MongoCredential credentials = MongoCredential.createCredential(dbUser, dbName, dbPassword.toCharArray())
				rtn = new MongoClient(new ServerAddress(dbHost, dbPort), [credentials], options)
			}
			else
				rtn = new MongoClient(new ServerAddress(dbHost, dbPort), options)
		}
		catch(Exception e)
		{
			// Errors leave rtn null, which executeCheck reports as a failed connection.
			e.printStackTrace()
			log.error("error: ${e}")
			log.error(e)
		}
		log.debug("returning: ${rtn}")
		return rtn
	}

}
