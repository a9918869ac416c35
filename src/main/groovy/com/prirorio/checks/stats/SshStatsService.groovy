package com.prirorio.checks.stats

import com.prirorio.checks.SshUtility
import org.apache.log4j.Logger
import org.apache.log4j.Priority

//resource and filesystem statistics via ssh
class SshStatsService {

    private static final transient Logger log = Logger.getLogger("com.prirorio.checks.stats.SshStatsService")

    /**
     * The command output comes in a fixed order: one /proc/loadavg line first, then the cpu lines
     * from /proc/stat, the chosen /proc/meminfo lines, and the /proc/net/dev lines rewritten by
     * sed so that each starts with "Interface " and has its colon turned into a space;
     * parseCpuInfo depends on the load line being first.
     */
    static def resourceCommand = 'cat /proc/loadavg; grep cpu /proc/stat; grep "MemTotal\\|MemFree\\|Buffers\\|Cached\\|SwapTotal\\|SwapFree" /proc/meminfo; grep ":" /proc/net/dev  | sed \'s/^/Interface /;s/:/ /\''
    /**
     * The flags ask df for all filesystems (-a), human-readable sizes (-h), a type column (-T) and
     * POSIX one-line-per-filesystem output (-P), which keeps the fixed column positions that
     * parseFileSystemInfo reads.
     */
    static def fsCommand = 'df -ahTP'

    /**
     * Both commands run one after the other on the same session, and each parser gets the whole
     * line list and keeps only the lines it knows; success becomes true once no exception escapes,
     * even if a command failed and its keys are absent.
     */
    static def getResourceStats(def session) {
        def rtn = [success: false]
        try {
            def results = SshUtility.executeCommand(session, resourceCommand)
            // Parsing happens only when the command reports success and returns at least one line.
            if (results.success == true && results.resultsList) {
                //parse
                rtn['cpuInfo'] = parseCpuInfo(results.resultsList)
                rtn['memoryInfo'] = parseMemoryInfo(results.resultsList)
                rtn['networkInfo'] = parseNetworkInfo(results.resultsList)
            }
            // The level check skips building the interpolated string when debug logging is off.
            if (log.isEnabledFor(Priority.DEBUG)) { log.debug("resourceStats: ${results?.resultsList}") }

            results = SshUtility.executeCommand(session, fsCommand)
            if (results.success == true && results.resultsList) {
                rtn['fileInfo'] = parseFileSystemInfo(results.resultsList)
            }
            if (log.isEnabledFor(Priority.DEBUG)) { log.debug("fsStats: ${results?.resultsList}") }

            rtn.success = true
        } catch(Exception e) {
            // On an exception the map is returned with success false and whatever keys were filled
            // before the failure.
            e.printStackTrace()
        }
        return rtn
    }

    /**
     * The load values come from whichever line is at index 0, so "0.52 0.58 0.59 1/123 4567" gives
     * loadNow 0.52, load5 0.58 and load15 0.59.
     */
    static def parseCpuInfo(def resultsList) {
        Map rtn = [success: false]
        try {
            resultsList.eachWithIndex { tmpLine, tmpIndex ->
                if (tmpIndex == 0) {
                    //load info
                    def loadInfo = parseOutput(tmpLine)
                    if (loadInfo?.size() > 2) {
                        rtn.loadNow = loadInfo[0].toDouble()
                        rtn.load5 = loadInfo[1].toDouble()
                        rtn.load15 = loadInfo[2].toDouble()
                    }
                }
                else if (tmpLine.startsWith('date')) {
                    try {
                        // A date line is read with the given pattern, and the current time is used
                        // if it is null or does not parse.
                        def tmpDate = Date.parse('MM-dd-yyyy hh:mm:ss a', tmpLine.replaceAll('date ', ''))
                        rtn.date = tmpDate ?: new Date()
                    } catch (Exception e) {
                        rtn.date = new Date()
                    }
                }
                else if (tmpLine.startsWith('cpu')) {
                    //cpu info
                    def cpuInfo = parseOutput(tmpLine)
                    // A line such as "cpu 4705 356 584 3699 ..." has at least five tokens, and the
                    // first four counters give user, nice, system and idle; only the aggregate "cpu"
                    // line is kept, the per-core "cpuN" lines are skipped.
                    if (cpuInfo?.size() > 4) {
                        //the aggregate 'cpu' line maps to 0 and 'cpuN' to N + 1
                        def tmpCpu = cpuInfo[0] == 'cpu' ? 0 : cpuInfo[0].replace('cpu','').toInteger() + 1
                        if (tmpCpu == 0) {
                            rtn.cpuUser = cpuInfo[1].toLong()
                            rtn.cpuNice = cpuInfo[2].toLong()
                            rtn.cpuSystem = cpuInfo[3].toLong()
                            rtn.cpuIdle = cpuInfo[4].toLong()
                        }
                    }
                }
            }
            rtn.success = true
        } catch(Exception e) {
            e.printStackTrace()
            rtn.success = false
        }
        return rtn
    }

    /**
     * Each field is found by its line prefix in any order, so "MemFree:   123456 kB" splits into
     * "MemFree:", "123456" and "kB", and memFree becomes 123456.
     */
    static def parseMemoryInfo(def resultsList) {
        Map rtn = [success: false]
        try {
            resultsList.each { tmpLine ->
                if (tmpLine.startsWith('date')) {
                    try {
                        def tmpDate = Date.parse('MM-dd-yyyy hh:mm:ss a', tmpLine.replaceAll('date ', ''))
                        rtn.date = tmpDate ?: new Date()
                    } catch (Exception e) {
                        rtn.date = new Date()
                    }
                }
                else if (tmpLine.startsWith('MemTotal')) {
                    //total memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.memTotal = memInfo[1].toLong()
                    }
                }
                else if (tmpLine.startsWith('MemFree')) {
                    //free memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.memFree = memInfo[1].toLong()
                    }
                }
                else if (tmpLine.startsWith('Buffers')) {
                    //buffered memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.memBuffers = memInfo[1].toLong()
                    }
                }
                else if (tmpLine.startsWith('Cached')) {
                    //cached memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.memCached = memInfo[1].toLong()
                    }
                }
                else if (tmpLine.startsWith('SwapTotal')) {
                    //total swap memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.swapTotal = memInfo[1].toLong()
                    }
                }
                else if (tmpLine.startsWith('SwapFree')) {
                    //free swap memory
                    def memInfo = parseOutput(tmpLine)
                    if (memInfo?.size() > 1) {
                        rtn.swapFree = memInfo[1].toLong()
                    }
                }
            }
            rtn.success = true
        } catch(Exception e) {
            e.printStackTrace()
            rtn.success = false
        }
        return rtn
    }

    static def parseNetworkInfo(def resultsList) {
        Map rtn = [success: false]
        try {
            resultsList.each { tmpLine ->
                if (tmpLine.startsWith('date')) {
                    try {
                        def tmpDate = Date.parse('MM-dd-yyyy hh:mm:ss a', tmpLine.replaceAll('date ', ''))
                        rtn.date = tmpDate ?: new Date()
                    } catch (Exception e) {
                        rtn.date = new Date()
                    }
                }
                else if (tmpLine.startsWith('Interface')) {
                    //network info
                    def networkInfo = parseOutput(tmpLine)
                    // After the sed rewrite, a line reads "Interface eth0 <rx bytes> ..." where
                    // token 2 is received bytes and token 10 is transmitted bytes, so at least
                    // eleven tokens are needed.
                    if (networkInfo?.size() > 10) {
                        def interfaceName = networkInfo[1]
                        //only capture the non-loopback interfaces
                        if (!interfaceName.toLowerCase().startsWith('lo')) {
                            rtn.interaces = rtn.interaces ?: []
                            // Interfaces are looked up by name, so a repeated name updates the
                            // existing entry instead of adding a second one.
                            def tmpInterface = rtn.interaces.find { it.name == interfaceName}
                            if (!tmpInterface) {
                                tmpInterface = [name: interfaceName]
                                rtn.interaces << tmpInterface
                            }
                            tmpInterface.receive = networkInfo[2].toLong()
                            tmpInterface.send = networkInfo[10].toLong()
                        }
                    }
                }
            }
            rtn.success = true
        } catch(Exception e) {
            e.printStackTrace()
            rtn.success = false
        }
        return rtn
    }

    static def parseFileSystemInfo(def resultsList) {
        Map rtn = [success: false, fsList: []]
        try {
            resultsList.eachWithIndex { tmpLine, tmpIndex ->
                //skip the header line
                if (tmpIndex > 0) {
                    // If a line gives fewer than seven tokens or null, the exception ends the
                    // whole parse with success false, and fsList keeps the entries added before
                    // it.
                    def fsInfo = parseOutput(tmpLine)
                    def tmpInfo = [:]
                    //Filesystem               Type     Size  Used Avail Use% Mounted on
                    tmpInfo.device = fsInfo[0]
                    tmpInfo.type = fsInfo[1]
                    tmpInfo.size = fsInfo[2]
                    tmpInfo.used = fsInfo[3]
                    tmpInfo.available = fsInfo[4]
                    tmpInfo.mount = fsInfo[6]
                    // A value that is not numeric, such as "-", becomes 0 through parseInt.
                    tmpInfo.usage = parseInt(fsInfo[5].replace('%',''))
                    rtn.fsList << tmpInfo
                }
            }
            rtn.success = true
        } catch(Exception e) {
            e.printStackTrace()
            rtn.success = false
        }
        return rtn
    }

    /**
     * Any failure, including a null argument, gives 0 instead of an exception.
     */
    static parseInt(def str) {
        try {
            return str.toInteger()
        } catch(Exception e) {
            return 0
        }
    }

    /**
     * Tabs become spaces and runs of spaces are split apart, with at most 20 tokens and the rest
     * left in the last one; on an exception, such as a null string, the method prints it and
     * returns null, which callers handle with ?.size().
     */
    static def parseOutput(def str) {
        try {
            return str.replaceAll('\t',' ').replace('  ', ' ').split('[ ]+', 20)
        } catch(Exception e) {
            e.printStackTrace()
        }
    }
}
