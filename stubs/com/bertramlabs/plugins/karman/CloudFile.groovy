/*
 * Stand-in for the cloud storage library's CloudFile, written from the callers: a file on local
 * disk. setInputStream gives the bytes that save() writes; contentLength is the stored size once
 * the file exists.
 */
package com.bertramlabs.plugins.karman

class CloudFile {

	File file
	InputStream inputStream
	Long contentLength

	String getName() {
		file.name
	}

	Boolean exists() {
		file.exists()
	}

	InputStream getInputStream() {
		inputStream ?: file.newInputStream()
	}

	Long getContentLength() {
		file.exists() ? file.length() : contentLength
	}

	def save() {
		file.parentFile.mkdirs()
		file.withOutputStream { out -> out << inputStream }
		inputStream.close()
		inputStream = null
		contentLength = file.length()
	}
}
