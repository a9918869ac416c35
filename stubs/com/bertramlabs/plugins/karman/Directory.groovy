/*
 * Stand-in for the cloud storage library's bucket, written from the callers: provider[bucket] is
 * a directory on local disk, and directory[path] the CloudFile at that path inside it.
 */
package com.bertramlabs.plugins.karman

class Directory {

	File dir

	CloudFile getAt(String path) {
		new CloudFile(file: new File(dir, path))
	}
}
