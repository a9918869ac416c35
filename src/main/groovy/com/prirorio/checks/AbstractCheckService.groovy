/*
 * Base of every check service. CheckRunner loads a check by class name and calls executeCheck with
 * the message as input; the returned map carries success, message and error. Checks that hold an
 * SSH session add the box's resource and filesystem stats gathered through it.
 */
package com.prirorio.checks

import com.prirorio.checks.stats.SshStatsService

abstract class AbstractCheckService {

	abstract Map executeCheck(Map input, Map output)

	/**
	 * The stats map of SshStatsService, with a success flag the checks remove before encoding.
	 */
	Map collectBoxStats(def session) {
		return SshStatsService.getResourceStats(session)
	}
}
