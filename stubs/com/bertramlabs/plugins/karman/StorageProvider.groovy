/*
 * Stand-in for the cloud storage library's StorageProvider, written from the callers in
 * UploadFileAction and WriteFileAction: a local-disk provider only. create([provider: 'local',
 * basePath: '/some/dir']) keeps each bucket as a directory under basePath, so
 * provider[bucket][path] is the file basePath/bucket/path. Other providers are refused, which
 * sends the actions to their appliance relay.
 */
package com.bertramlabs.plugins.karman

class StorageProvider {

	File baseDir

	static StorageProvider create(Map options) {
		if((options.provider ?: 'local') != 'local' || !options.basePath) {
			throw new IllegalArgumentException("only a local provider with a basePath is served here: ${options.provider}")
		}
		new StorageProvider(baseDir: new File(options.basePath.toString()))
	}

	Directory getAt(String bucketName) {
		new Directory(dir: new File(baseDir, bucketName))
	}
}
