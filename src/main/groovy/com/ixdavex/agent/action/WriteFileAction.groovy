/*
 * Carries out an agent action that writes a file or fills a directory under targetPath from one of
 * three sources, tried in this order: base64 content carried in the action itself, a cloud storage
 * bucket reached through a Karman StorageProvider, or an HTTP download. The provider path falls
 * back to the download when it fails, and both unpack a zip archive entry by entry, optionally
 * expanding nested tar entries. The fields are set once from the action map and read by every
 * step. Ownership and mode changes go through sudo commands, so the host must allow them.
 */
package com.ixdavex.agent.action

import com.bertramlabs.plugins.karman.CloudFile
import com.bertramlabs.plugins.karman.StorageProvider
import com.ixdavex.agent.Agent
import com.ixdavex.agent.ProcessUtility
import groovy.util.logging.Slf4j

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.apache.http.Header
import org.apache.http.HeaderElement
import org.apache.http.HttpEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.utils.URIBuilder
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.apache.tools.tar.TarEntry
import org.apache.tools.tar.TarInputStream

@Slf4j
class WriteFileAction extends Action {

	String content
	String sourceUrl
	String targetPath
	String bucketName
	Map providerOptions
	String providerPath
	Boolean clearTarget = false
	def permissions
	def extractNestedTar

	WriteFileAction(Map actionJson) {
		super(actionJson)
		this.content = actionJson.content
		this.sourceUrl = actionJson.sourceUrl
		// A missing key sets clearTarget to null, which every check treats the same as false.
		this.clearTarget = actionJson.clearTarget
		this.targetPath = actionJson.targetPath
		this.extractNestedTar = actionJson.extractNestedTar
		this.permissions = actionJson.permissions
		this.providerOptions = actionJson.providerOptions
		this.bucketName = actionJson.bucketName
		this.providerPath = actionJson.providerPath
	}

	@Override
	Map runAction() {
		// Each branch merges its own map into rtn, so a later success value overrides this false.
		// With no content, providerOptions or sourceUrl, the result stays false with no error
		// data.
		def rtn = [success:false]
		try {
			if(this.content) {
				def fileBytes = this.content.decodeBase64()
				def targetFile
				targetFile = new File(this.targetPath)
				if(targetFile.parentFile.exists() == false) {
					targetFile.parentFile.mkdirs()
				}
				// Only the parent directory is changed here, not recursively, to root and
				// morpheus-node before the file is written.
				ensurePermissions(targetFile.parentFile, 'root', 'morpheus-node', false)
				if(targetFile.exists() == false) {
					targetFile.createNewFile()
				}
				targetFile.bytes = fileBytes
				// permissions is untyped, so Groovy picks the String overload, which parses octal,
				// or the Integer overload, which takes bits, from its runtime type.
				if(permissions) {
					setPermissions(targetFile, permissions)
				}
				rtn.success = true
			} else if(providerOptions) {
				rtn += fetchFromProvider()
				// Any provider failure, including a missing file or an exception it swallowed,
				// retries the same target through the sourceUrl download.
				if(!rtn.success) {
					rtn += fetchFile(this.sourceUrl)
				}
			} else if(sourceUrl){
				rtn += fetchFile(this.sourceUrl)
			}
		} catch(Exception e) {
			e.printStackTrace()
			// Failures of every branch end here, including exceptions that escape fetchFile, and
			// are returned as data rather than thrown.
			rtn.data = [error:"error writing file: ${e}"]
		}
		return rtn
	}

	protected fetchFromProvider() {
		// Without all three settings there is nothing to read or nowhere to write, so the caller
		// falls back to the URL.
		if(!providerOptions || !bucketName || !targetPath) {
			return [success:false]
		}
		try {
			//stream directly if can
			File destDir = new File(targetPath)
			if(destDir.exists() == true) {
				ensurePermissions(destDir)
				if(clearTarget && destDir.isDirectory()) {
					clearTargetPath(destDir)
				}
			} else {
				println "Destination Directory not found"
			}
			StorageProvider provider = StorageProvider.create(providerOptions)
			// The StorageProvider is indexed first by bucket and then by object path to reach the
			// file.
			CloudFile sourceFile = provider[bucketName][providerPath]

			if(sourceFile.exists()) {
				if(sourceFile.name.endsWith(".zip")) {
					//stream it
					ZipInputStream zipIn = new ZipInputStream(sourceFile.getInputStream())
					if(destDir.exists() == false) {
						destDir.mkdirs()
					}
					if(destDir.exists()) {
						def sout = new StringBuffer()
						def serr = new StringBuffer()
						def proc = ['sudo','chown','-R', ':morpheus-node', destDir.canonicalPath].execute()
						proc.consumeProcessOutput(sout, serr)
						// Waits at most one second for the group change before going on. The chmod
						// that follows is not waited for.
						proc.waitForOrKill(1000)
						println "out> $sout err> $serr"

						['sudo','chmod','-R','g+rwX',destDir.canonicalPath].execute()
					}
					ZipEntry entry = zipIn.getNextEntry()

					while(entry != null) {
						// A nested tar entry is unpacked in place from the zip stream, and the tar
						// file itself is not written. Without extractNestedTar it is saved as an
						// ordinary file.
						if(entry.getName().endsWith(".tar") && this.extractNestedTar) {
							TarInputStream tarIn = new TarInputStream(zipIn)
							TarEntry tarEntry = tarIn.getNextEntry()
							while(tarEntry != null) {
								File outFile = fileInTarget(tarEntry.getName())
								if(!tarEntry.isDirectory()) {
									if(outFile.getParentFile().exists() == false) {
										outFile.getParentFile().mkdirs()
									}
									if(outFile.exists() == false) {
										outFile.createNewFile()
									}
									OutputStream fos = outFile.newOutputStream()
									// Copying from tarIn stops at the end of the current tar
									// entry, so each output file gets only its own bytes.
									fos << tarIn
									fos.flush()
									fos.close()
								} else {
									outFile.mkdirs()
								}
								tarEntry = tarIn.getNextEntry()
							}
						} else {
							File outFile = fileInTarget(entry.getName())
							if(!entry.isDirectory()) {
								if(outFile.getParentFile().exists() == false) {
									outFile.getParentFile().mkdirs()
								}
								if(outFile.exists() == false) {
									outFile.createNewFile()
								}
								OutputStream fos = outFile.newOutputStream()
								// ZipInputStream reports end of stream at the end of the current
								// entry, so this copies exactly one entry.
								fos << zipIn
								fos.flush()
								fos.close()
							} else {
								outFile.mkdirs()
							}
						}
						zipIn.closeEntry()
						entry = zipIn.getNextEntry()
					}
					zipIn.close()
					ensurePermissions(destDir)
				} else if(destDir.isDirectory() || this.targetPath.endsWith('/')) {
					if(destDir.exists() == false) {
						destDir.mkdirs()
					}
					ensurePermissions(destDir)
					def fileName = sourceFile.name
					def outFile = new File(targetPath, fileName)
					outFile.withOutputStream { fos -> sourceFile.getInputStream().withStream { fos << it } }
					ensurePermissions(destDir)
				} else {
					throw new IOException("target path is not a directory: ${targetPath}")
				}
				return [success:true]
			} else {
				log.warn("File not found on provider...attempting download url")
			}
		} catch(e) {
			// Returning false here, rather than throwing, is what lets runAction try the download.
			// Any files already extracted stay on disk.
			log.warn("Failed to direct stream from source, attempting relay through appliance..., ${e.message}", e)
		}
		return [success:false]
	}

	protected fetchFile(sourceUrl) {
		def rtn = [success:false]

		// A relative source such as "/files/pkg.zip" is appended to the agent's base URL.
		if(!sourceUrl.toLowerCase().startsWith('http')) {
			sourceUrl = "${Agent.getAgentUrl()}$sourceUrl"
		}

		def clientBuilder = HttpClients.custom()
		CloseableHttpClient httpclient = clientBuilder.build()

		URIBuilder uriBuilder = new URIBuilder(sourceUrl)
		// setParameter replaces any apiKey already in the query, so the agent key is the one sent.
		uriBuilder.setParameter('apiKey', Agent.getAgentKey())
		HttpGet httpGet = new HttpGet(uriBuilder.build())
		CloseableHttpResponse response = httpclient.execute(httpGet)

		// This runs after the request, but before the status is checked, so a non-200 reply still
		// leaves the target cleared.
		File destDir = new File(targetPath)
		if(destDir.exists() == true) {
			ensurePermissions(destDir)
			if(clearTarget && destDir.isDirectory()) {
				clearTargetPath(destDir)
			}
		} else {
			println "Destination Directory not found"
		}

		try {
			System.out.println(response.getStatusLine())
			def contentType = response.getFirstHeader("Content-Type")
			Header disposition = response.getFirstHeader("Content-Disposition")
			HttpEntity entity = response.getEntity()
			if(response.statusLine.statusCode == 200) {
				// Only an octet-stream reply is treated as a zip archive. Any other type is saved
				// as one file.
				if(contentType.value == 'application/octet-stream') {
					ZipInputStream zipIn = new ZipInputStream(entity.content)
					if(destDir.exists() == false) {
						destDir.mkdirs()
					}
					if(destDir.exists()) {
						def sout = new StringBuffer()
						def serr = new StringBuffer()
						def proc = ['sudo','chown','-R', ':morpheus-node', destDir.canonicalPath].execute()
						proc.consumeProcessOutput(sout, serr)
						proc.waitForOrKill(1000)
						println "out> $sout err> $serr"

						['sudo','chmod','-R','g+rwX',destDir.canonicalPath].execute()
					}
					ZipEntry entry = zipIn.getNextEntry()

					while(entry != null) {
						if(entry.getName().endsWith(".tar") && this.extractNestedTar) {
							TarInputStream tarIn = new TarInputStream(zipIn)
							TarEntry tarEntry = tarIn.getNextEntry()
							while(tarEntry != null) {
								File outFile = fileInTarget(tarEntry.getName())
								if(!tarEntry.isDirectory()) {
									if(outFile.getParentFile().exists() == false) {
										outFile.getParentFile().mkdirs()
									}
									if(outFile.exists() == false) {
										outFile.createNewFile()
									}
									OutputStream fos = outFile.newOutputStream()
									fos << tarIn
									fos.flush()
									fos.close()
								} else {
									outFile.mkdirs()
								}
								tarEntry = tarIn.getNextEntry()
							}
						} else {
							File outFile = fileInTarget(entry.getName())
							if(!entry.isDirectory()) {
								if(outFile.getParentFile().exists() == false) {
									outFile.getParentFile().mkdirs()
								}
								if(outFile.exists() == false) {
									outFile.createNewFile()
								}
								OutputStream fos = outFile.newOutputStream()
								fos << zipIn
								fos.flush()
								fos.close()
							} else {
								outFile.mkdirs()
							}
						}
						zipIn.closeEntry()
						entry = zipIn.getNextEntry()
					}
					zipIn.close()
					ensurePermissions(destDir)
				} else if(destDir.isDirectory() || this.targetPath.endsWith('/')) {
					if(destDir.exists() == false) {
						destDir.mkdirs()
					}
					ensurePermissions(destDir, null, 'morpheus-node', false)
					// The name defaults to the last URL path segment. For example,
					// ".../get/pkg.tgz" gives "pkg.tgz", unless an attachment Content-Disposition
					// supplies filename="app.zip", which then wins.
					def fileName = httpGet.getURI().path.split('/').last()
					if(disposition?.getElements()) {
						HeaderElement attachmentElem = disposition.getElements().find { HeaderElement element -> element.name.equalsIgnoreCase('attachment') }
						if(attachmentElem) {
							def filenameParam = attachmentElem.getParameterByName('filename')
							if(filenameParam) {
								fileName = filenameParam.getValue()
							}
						}
					}
					// A server-supplied name such as "../x" is refused by fileInTarget, which
					// stops it from writing outside the target.
					def outFile = fileInTarget(fileName)
					OutputStream fos = outFile.newOutputStream()
					fos << entity.content
					fos.flush()
					fos.close()
					ensurePermissions(outFile, null, 'morpheus-node', false)
				} else {
					throw new IOException("target path is not a directory: ${targetPath}")
				}
				// Drains whatever is left of the body before the finally block closes the response
				// and the client.
				EntityUtils.consume(entity)
				rtn.success = true
			} else {
				rtn.success = false
				//error
				rtn.data = [error:"Error fetching file from url"]
			}
		} finally {
			response.close()
			httpclient.close()
		}
		return rtn
	}

	/**
	 * Recursive by default. With a null username only the group is changed, through chgrp. For
	 * example, (dir, null, 'morpheus-node', false) runs "sudo chgrp morpheus-node '/dir'" and then
	 * the chmod below.
	 */
	private void ensurePermissions(File destDir, String username = 'root', String group = 'morpheus-node', Boolean recursive = true) {
		if(recursive) {
			if(username) {
				ProcessUtility.execute(['sudo', 'chown','-R', "${username}.${group}", shellQuoted(destDir.canonicalPath)].join(' '))
			} else {
				ProcessUtility.execute(['sudo', 'chgrp','-R', "${group}", shellQuoted(destDir.canonicalPath)].join(' '))
			}
		} else {
			if(username) {
				ProcessUtility.execute(['sudo', 'chown', "${username}.${group}", shellQuoted(destDir.canonicalPath)].join(' '))
			} else {
				ProcessUtility.execute(['sudo', 'chgrp', "${group}", shellQuoted(destDir.canonicalPath)].join(' '))
			}
		}
		// The chmod always applies to the path itself only, even when the ownership change was
		// recursive.
		ProcessUtility.execute(['sudo', 'chmod', 'ug+rwx', shellQuoted(destDir.canonicalPath)].join(' '))
	}

	// the file for an archive entry or file name under the target path; a name that resolves outside it is refused
	private File fileInTarget(String name) {
		File outFile = new File(targetPath, name)
		// Comparing canonical paths resolves ".." and symlinks. For example, target "/opt/app"
		// with name "../etc/x" resolves to "/opt/etc/x" and throws.
		if(!outFile.canonicalFile.toPath().startsWith(new File(targetPath).canonicalFile.toPath())) {
			throw new IOException("${name} resolves outside the target path ${targetPath}")
		}
		return outFile
	}

	// the path as one word of the bash command line that ProcessUtility runs
	private static String shellQuoted(String path) {
		"'" + path.replace("'", "'\\''") + "'"
	}

	// removes the contents of the directory, keeping the directory itself
	private void clearTargetPath(File destDir) {
		// The glob sits outside the quotes so the shell expands it. Dot-files do not match "*" and
		// are kept.
		ProcessUtility.execute(['sudo', 'rm', '-rf', "${shellQuoted(destDir.canonicalPath)}/*"].join(' '))
	}

	/**
	 * Set permissions on the file
	 * @param target
	 * @param octal
	 */
	protected void setPermissions(File target, String octal) {
		// The string is read as octal, so "755" becomes 493. A non-octal string throws
		// NumberFormatException, which runAction reports.
		setPermissions(target,Integer.parseInt(octal,8))
	}

	/**
	 * Set permissions on the file
	 * @param target
	 * @param decimal
	 */
	protected void setPermissions(File target, Integer decimal) {
		def perms = PosixFilePermission.values()
		def allPermsInt = (1 << perms.length) - 1

		def set = EnumSet.noneOf(PosixFilePermission)
		int i = 0
		// PosixFilePermission declares owner, group and others read/write/execute in that order,
		// so the lowest bit maps to the last value. 493 is 111101101 in binary, which gives
		// rwxr-xr-x. Bits above the ninth are ignored.
		while (i < perms.length){
			if ((decimal & 1) == 1) {
				set.add(perms[perms.length - i - 1])
			}
			decimal = decimal >> 1
			i++
		}
		def path = Paths.get(target.absolutePath)
		// Replaces the whole permission set, so any bit left at 0 is removed from the file.
		Files.setPosixFilePermissions(path, set)
	}

}
