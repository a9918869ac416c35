// Example agent configuration, read by `-c Config.groovy` (the default). It points the agent at the
// appliance stand-in under stubs/standin/appliance, started on this machine (see README.md).
agent {
	apiKey = 'dev-key'
	url = 'http://127.0.0.1:8080/'
	verifyPeer = false
	collectorThreads = 10
	serverId = 1
	vmMode = false
	lvmEnabled = false
	statsEnabled = true
	containerRuntime = 'docker'
	mode = 'node'
}
