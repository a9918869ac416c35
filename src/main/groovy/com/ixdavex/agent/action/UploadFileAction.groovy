/*
 * Sends a file, a directory or a list of files from this host to storage. It first tries a direct
 * write to a cloud bucket through a Karman StorageProvider, and otherwise streams an HTTP POST to
 * the appliance's upload-request endpoint. Directories and file lists are zipped on a background
 * thread into a pipe that the uploader reads, so nothing is staged on disk; a single file is
 * gzipped the same way unless it already ends in .gz. A direct write that succeeds is reported
 * through markComplete, while the appliance upload runs in uploadFile on its own thread.
 */
package com.ixdavex.agent.action

import com.bertramlabs.plugins.karman.StorageProvider
import com.ixdavex.agent.Agent

import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.InputStreamEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import groovy.util.logging.Slf4j

@Slf4j
class UploadFileAction extends Action {

	String requestId
	Map providerOptions
	String bucketName
	String targetPath
	String sourcePath
	String desiredFilename
	Boolean deflate
	List sourceFiles

	UploadFileAction(Map actionJson) {
		super(actionJson)
		this.sourcePath = actionJson.sourcePath
		this.sourceFiles = actionJson.sourceFiles
		this.bucketName = actionJson.bucketName
		this.providerOptions = actionJson.providerOptions
		this.targetPath = actionJson.targetPath
		this.requestId = actionJson.requestId
		this.desiredFilename = actionJson.desiredFilename
		// deflate defaults to true when the action omits it; it reaches the server only in the
		// single-file appliance upload, where false adds deflate=false.
		this.deflate = actionJson.deflate != null ? actionJson.deflate : true
	}

	/**
	 * Copies in 100 KiB chunks until end of stream and closes neither stream, so the caller keeps
	 * ownership; the zip writers rely on this to keep zos open across entries.
	 */
	protected void writeStreamToOut(InputStream inputStream, OutputStream out) {
		byte[] buffer = new byte[100 * 1024]
        int len
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len)
        }
	}

	@Override
	Map runAction() {
		// success stays false on every error path; rtn.data carries the message when the source is
		// missing or an exception escapes.
		def rtn = [success:false]
		try {
			if(this.sourceFiles) {
				// the zip is written on its own thread and read back through the pipe
				PipedOutputStream pout = new PipedOutputStream()
				InputStream istream = new PipedInputStream(pout)
				// The 1 MiB buffer batches the zip writer's many small writes before they reach
				// the pipe.
				BufferedOutputStream bos = new BufferedOutputStream(pout, 1024 * 1024)
				ZipOutputStream zos = new ZipOutputStream(bos)
				Closure writeZip = {
					log.debug("Zipping Files")
					try {
						// Each row is zipped from its path when it has one, else from base64
						// content; a row with neither is skipped. Only path rows fall back to the
						// file's own name for the entry name.
						sourceFiles.each { sourceFileRow ->
							if(sourceFileRow.path) {
								String filename = sourceFileRow.name ?: new File(sourceFileRow.path).name
								File sourceFile = new File(sourceFileRow.path)
								ZipEntry zipEntry = new ZipEntry(filename)
								zipEntry.setSize(sourceFile.size())
								zos.putNextEntry(zipEntry)
								sourceFile.withInputStream { InputStream inputStream -> writeStreamToOut(inputStream, zos) }
							} else if (sourceFileRow.content) {
								def contentBytes = sourceFileRow.content.decodeBase64()
								String filename = sourceFileRow.name
								ZipEntry zipEntry = new ZipEntry(filename)
								zipEntry.setSize(contentBytes.size())
								zos.putNextEntry(zipEntry)
								zos.write(contentBytes)
							}
						}
						// Closing zos writes the zip's central directory and closes the pipe,
						// which gives the reader its end of stream; without it the reading upload
						// would wait for more data.
						zos.flush()
						zos.close()
					} catch(e) {
						log.error("Error Writing Zip Files! ${e.message}",e)
					}
				}
				// The writer runs on a separate thread from the reader, since reading and writing
				// a pipe on one thread can deadlock once the pipe's buffer fills.
				Thread zipThread = Thread.start(writeZip)
				String filename = this.desiredFilename
				// Direct upload is tried only when providerOptions, bucketName and targetPath are
				// all non-empty; otherwise control goes straight to the appliance upload.
				if(providerOptions && bucketName && targetPath) {
					def cloudFile = null
					try {
						StorageProvider provider = StorageProvider.create(providerOptions)
						// For example targetPath "backups" and filename "site.zip" give the key
						// "backups/site.zip".
						def filePath = new File(targetPath, filename).path
						cloudFile = provider[bucketName][filePath]
						// save consumes the pipe, reading zip bytes as the writer thread produces
						// them.
						cloudFile.setInputStream(istream)
						cloudFile.save()
						String targetUrl = Agent.getAgentUrl()
						if (!targetUrl.endsWith("/")) {
							targetUrl = targetUrl + "/"
						}
						targetUrl = targetUrl + "api/upload-complete/${requestId}"
						// Reports the size Karman records after save as the contentLength query
						// parameter; the return skips the appliance upload.
						markComplete(targetUrl, cloudFile.contentLength)
						rtn.success = true
						return rtn
					} catch(e) {
						e.printStackTrace()
						log.error("Error Uploading file Directly via Karman ${e.message}...Attempting appliance passthrough...") 
						// When cloudFile is still null the failure came before the pipe was read,
						// so the first zip stream is intact and is reused as is.
						if(cloudFile != null) {
							// the save may have read part of the zip: stop that writer and zip the files again for the appliance
							istream.close()
							// Closing the reading end makes the old writer's next write fail; its
							// catch logs that and join then returns. Only after that are the new
							// pipe and zos built, which writeZip sees because the closure shares
							// these local variables.
							zipThread.join()
							pout = new PipedOutputStream()
							istream = new PipedInputStream(pout)
							zos = new ZipOutputStream(new BufferedOutputStream(pout, 1024 * 1024))
							zipThread = Thread.start(writeZip)
						}
					}
				}

				//upload to the appliance
				String targetUrl = Agent.getAgentUrl()
				if(!targetUrl.endsWith("/")) {
					targetUrl = targetUrl + "/"
				}
				targetUrl = targetUrl + "api/upload-request/${requestId}"
				
				String contentType = 'application/zip'
				// success is set before the POST runs on its own thread, so it means the upload
				// started, not that the appliance accepted it.
				rtn.success = true
				Thread.start {
					// deflate is false because the body is already a zip, and no lengths are
					// passed since the zip size isn't known in advance.
					uploadFile(targetUrl, filename, istream, contentType, null, null, false)
				}
			} else {
				def sourceFile = new File(sourcePath)
				if(sourceFile.exists() && sourceFile.isDirectory()) {
					PipedOutputStream pout = new PipedOutputStream()
					InputStream istream = new PipedInputStream(pout)
					BufferedOutputStream bos = new BufferedOutputStream(pout, 1024 * 1024)
					ZipOutputStream zos = new ZipOutputStream(bos)
					Closure writeZip = {
						log.debug("Zipping Files")
						try {
							sourceFile.eachFileRecurse { File file ->
								String relativePath = file.path.substring(sourceFile.path.length())
								if(relativePath.startsWith('/')) {
									relativePath = relativePath.substring(1)
								}
								if(file.isDirectory()) {
									// This is a directory
									ZipEntry zipEntry = new ZipEntry(relativePath.endsWith('/') ? relativePath : relativePath + '/')
									zos.putNextEntry(zipEntry)
								} else if(file.isFile()) {
									// This is a file
									ZipEntry zipEntry = new ZipEntry(relativePath)
									zipEntry.setSize(file.size())
									zos.putNextEntry(zipEntry)
									file.withInputStream { InputStream inputStream -> writeStreamToOut(inputStream, zos) }
								}
							}
							zos.flush()
							zos.close()
						} catch(e) {
							log.error("Error Writing Zip Files! ${e.message}",e)
						}
					}
					// From here the directory branch takes the same direct-then-appliance steps as
					// the file-list branch, with the same pipe hand-off and re-zip on failure.
					Thread zipThread = Thread.start(writeZip)
					String filename = this.desiredFilename
					if(providerOptions && bucketName && targetPath) {
						def cloudFile = null
						try {
							StorageProvider provider = StorageProvider.create(providerOptions)
							def filePath = new File(targetPath, filename).path
							cloudFile = provider[bucketName][filePath]
							cloudFile.setInputStream(istream)
							cloudFile.save()
							String targetUrl = Agent.getAgentUrl()
							if (!targetUrl.endsWith("/")) {
								targetUrl = targetUrl + "/"
							}
							targetUrl = targetUrl + "api/upload-complete/${requestId}"
							markComplete(targetUrl, cloudFile.contentLength)
							rtn.success = true
							return rtn
						} catch(e) {
							e.printStackTrace()
							log.error("Error Uploading file Directly via Karman ${e.message}...Attempting appliance passthrough...") 
							if(cloudFile != null) {
								// the save may have read part of the zip: stop that writer and zip the files again for the appliance
								istream.close()
								zipThread.join()
								pout = new PipedOutputStream()
								istream = new PipedInputStream(pout)
								zos = new ZipOutputStream(new BufferedOutputStream(pout, 1024 * 1024))
								zipThread = Thread.start(writeZip)
							}
						}
					}

					//upload to the appliance
					String targetUrl = Agent.getAgentUrl()
					if(!targetUrl.endsWith("/")) {
						targetUrl = targetUrl + "/"
					}
					targetUrl = targetUrl + "api/upload-request/${requestId}"
					
					String contentType = 'application/zip'
					rtn.success = true
					Thread.start {
						uploadFile(targetUrl, filename, istream, contentType, null, null, false)
					}
				} else if(sourceFile.exists()) {
					// desiredFilename wins; otherwise the file keeps its own name.
					String filename = this.desiredFilename ?: sourceFile.name
					Long contentLength = sourceFile.size()
					Long expectedContentLength = contentLength
					String contentType = 'application/octet-stream'
					if(providerOptions && bucketName && targetPath) {
						try {
							StorageProvider provider = StorageProvider.create(providerOptions)
							def filePath = new File(targetPath, filename).path
							def cloudFile = provider[bucketName][filePath]
							// The length is set up front from the file size, which is known here,
							// unlike the zipped streams.
							cloudFile.contentLength = contentLength
							// withInputStream closes the file stream after save returns, and also
							// when save throws.
							sourceFile.withInputStream { InputStream fileStream ->
								cloudFile.setInputStream(fileStream)
								cloudFile.save()
							}
							String targetUrl = Agent.getAgentUrl()
							if (!targetUrl.endsWith("/")) {
								targetUrl = targetUrl + "/"
							}
							targetUrl = targetUrl + "api/upload-complete/${requestId}"
							markComplete(targetUrl, cloudFile.contentLength)
							rtn.success = true
							return rtn
						} catch(e) {
							e.printStackTrace()
							log.error("Error Uploading file Directly via Karman ${e.message}...Attempting appliance passthrough...", e) 
						}
					}
					// After a failed direct upload nothing needs resetting, since each attempt
					// opens its own stream on the file.
					InputStream istream = null
					//upload to the appliance
					String targetUrl = Agent.getAgentUrl()
					if(!targetUrl.endsWith("/")) {
						targetUrl = targetUrl + "/"
					}
					targetUrl = targetUrl + "api/upload-request/${requestId}"
					// A .gz file is sent as is, with its size as contentLength and no extracted
					// length.
					if(sourcePath.endsWith('.gz')) {
						contentType = 'application/gzip'
						istream = sourceFile.newInputStream()
						expectedContentLength = null
					} else {
						// Do deflate
						contentType = 'application/gzip'
						PipedOutputStream pout = new PipedOutputStream()
						istream = new PipedInputStream(pout)
						// The compressed size isn't known while gzipping streams, so contentLength
						// becomes null. expectedContentLength keeps the original size, so a
						// 10,000-byte log is sent with extractedContentLength=10000.
						contentLength = null
						Thread.start {
							GZIPOutputStream outgz
							outgz = new GZIPOutputStream(pout)
							InputStream writeInputStream = sourceFile.newInputStream()

							byte[] buffer = new byte[8192]
							int nRead
							try {
								while ((nRead = writeInputStream.read(buffer, 0, buffer.length)) != -1) {
									outgz?.write(buffer, 0, nRead)
								}
								// Closing outgz in the finally block writes the gzip trailer and
								// closes the pipe, ending the reader's stream.
								outgz.flush()
							} finally {
								writeInputStream.close()
								outgz.close()
							}
						}
					}

					Thread.start {
						uploadFile(targetUrl, filename, istream, contentType, contentLength, expectedContentLength, deflate)
					}
					rtn.success = true
				} else {
					// Nothing is uploaded; success stays false and the missing path is returned in
					// data.
					rtn.data = [error:"source file does not exist! ${sourcePath}"]
				}
			}
		} catch(e) {
			e.printStackTrace()
			println("Error Detected!")
			rtn.data = [error:"error writing file: ${e}"]
		}
		return rtn

	}

	/**
	 * Builds a POST carrying a filename query parameter plus optional deflate and
	 * extractedContentLength parameters, and streams writeStream as the body. A null or zero
	 * extractedContentLength leaves its parameter out by Groovy truth. A non-200 status is only
	 * printed, and runAction never sees the outcome because this runs on a background thread.
	 */
	protected uploadFile(String url, String filename, InputStream writeStream, String contentType, Long contentLength, Long extractedContentLength, Boolean deflate) {
	    def clientBuilder = HttpClients.custom()
    	CloseableHttpClient httpclient =  clientBuilder.build()
		URIBuilder uriBuilder = new URIBuilder(url)
		uriBuilder.setParameter('filename', filename)
		if(!deflate) {
			uriBuilder.setParameter('deflate', 'false')
		}
		if(extractedContentLength) {
			uriBuilder.setParameter('extractedContentLength', extractedContentLength.toString())
		}
		HttpPost request = new HttpPost(uriBuilder.build())
		def requestEntity = new InputStreamEntity(writeStream, contentLength)
		request.setEntity(requestEntity)
		request.addHeader('Accept', 'application/json')
		request.addHeader('Content-Type', contentType)
		// the entity sends contentLength as the Content-Length header
		try {
			CloseableHttpResponse response = httpclient.execute(request)
			if(response.statusLine.statusCode != 200) {
				println("Error occurred during file upload: ${response.statusLine.statusCode}")
			} else {
				println("File Upload Successful!")
			}
			// Closes the response; the returned value carries nothing.
			return response.close()
		} finally {
			// The client is closed whether execute succeeds or throws; exceptions propagate to the
			// calling thread.
			httpclient.close()
		}
	}

	/**
	 * Posts an empty body to the upload-complete URL after a direct upload. finalSize is sent as
	 * contentLength only when it is non-null and non-zero. A non-200 reply is printed, not thrown.
	 */
	protected markComplete(String url, Long finalSize = null) {
	    def clientBuilder = HttpClients.custom()
    	CloseableHttpClient httpclient =  clientBuilder.build()
		URIBuilder uriBuilder = new URIBuilder(url)
		if(finalSize){
			uriBuilder.setParameter('contentLength', finalSize.toString())
		}
		HttpPost request = new HttpPost(uriBuilder.build())
		request.addHeader('Accept', 'application/json')
		try {
			CloseableHttpResponse response = httpclient.execute(request)
			if(response.statusLine.statusCode != 200) {
				println("Error occurred during file mark: ${response.statusLine.statusCode}")
			} else {
				println("File Upload Successfully marked completed!")
			}
			return response.close()
		} finally {
			httpclient.close()
		}
	}


}
