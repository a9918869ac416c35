/*
 * Runs a shell command through bash -c and returns a map holding success, exitValue, the Process,
 * the collected stdout and stderr text, and any exception thrown. Two background threads poll the
 * process streams in 1024-byte reads while the caller waits for the process or the timeout. A
 * shared exited flag tells them to stop once their streams are drained, and they are joined before
 * the exit code is read.
 */
package com.ixdavex.agent

class ProcessUtility {

	/**
	 * Timeout is in milliseconds. The reader threads call outputCallback with (chunk, "") for
	 * stdout and ("", chunk) for stderr.
	 */
	static Object execute(String command, List<String> env = [], File srcDir = null, Long timeout = 600000L /* 10 min timeout */, Collection<String> inputLines = null, Closure outputCallback = null) {
		LinkedHashMap rtn = [success:false]
		String output = ''
		String error = ''

		try {
			Process process
			// The env list is only used together with srcDir; otherwise the child inherits this
			// process's environment.
			if (srcDir) {
				process = ["bash", "-c", command].execute(env, srcDir)
			} else {
				process = ["bash", "-c", command].execute()
			}
			rtn.process = process
			if (inputLines) {
				// withWriter closes stdin afterwards, so the command sees end of input; entries
				// are written as-is with no separators added.
				process.withWriter { Writer writer ->
					inputLines.each { inputLine ->
						writer.write(inputLine)
					}
					writer.flush()
				}
			}

			InputStream inp = process.in

			InputStream stderr = process.err
			Boolean exited = false

			// Collect stdout until the process has exited and the stream is drained
			Thread stdInThread = Thread.start {
				byte[] tmp = new byte[1024]
				int i = 0
				String tmpOutput = null
				try {
					while (!exited || inp.available() > 0) {
						if (inp.available() > 0) {
							i = inp.read(tmp)
							tmpOutput = new String(tmp, 0, i)
							// The cap is checked before appending, so output can pass it by up to
							// one chunk, while the callback still gets every chunk.
							if(output.size() < 5243000L) {
								output += tmpOutput
							}
							if (outputCallback) {
								outputCallback.call(tmpOutput, "")
							}
						} else {
							sleep(100)
						}
					}
				} catch (Exception e) {
					// we don't really care as this will happen when closing the stream normally
				}
			}
			// Collect stderr the same way
			Thread stdErrThread = Thread.start {
				byte[] tmp = new byte[1024]
				int i = 0
				String tmpErr = null
				try {
					while (!exited || stderr.available() > 0) {
						if (stderr.available() > 0) {
							i = stderr.read(tmp)
							tmpErr = new String(tmp, 0, i)
							if(error.size() < 5243000L) {
								error += tmpErr
							}
							if (outputCallback) {
								outputCallback.call("", tmpErr)
							}
						} else {
							sleep(100)
						}
					}
				} catch (Exception e) {
					// we don't really care as this will happen when closing the stream normally
				}
			}
			// Wait for the process to exit or we timeout
			process.waitForOrKill(timeout)
			// waitForOrKill kills the process if it outlives the timeout; once exited is set, the
			// readers stop when available() reports nothing left.
			exited = true

			// Wait for the reader threads to finish, interrupting any that are still busy

			while (stdInThread.isAlive()) {
				// An interrupt makes a reader's sleep throw, and its catch then ends the thread.
				try {
					stdInThread.join(1000)
						if (stdInThread.isAlive()) {
						stdInThread.interrupt()
					}
				} catch (InterruptedException ignore) {
					// gah, keep waiting
				}
			}

			while (stdErrThread.isAlive()) {
				try {
					stdErrThread.join(1000)
					if (stdErrThread.isAlive()) {
						stdErrThread.interrupt()
					}
				} catch (InterruptedException ignore) {
					// gah, keep waiting
				}
			}

			// When an exception was caught, success stays false and exitValue is never set.
			if (process.exitValue() == 0) {
				rtn.success = true
			}

			rtn.exitValue = process.exitValue()
		} catch(Exception e) {
			rtn.exception = e
			e.printStackTrace()
		}

		rtn.output = output
		rtn.error = error
		rtn
	}

}
