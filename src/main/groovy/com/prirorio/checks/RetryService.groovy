/*
 * Holds failed check messages in an in-memory list and, on a background thread, hands each back to
 * the CheckPublisher once it has waited 30 seconds, flagged as a retry. appendFailedCheck and
 * popAgedItems share the list under the object's monitor, so producers and the retry loop never
 * interleave, and nothing is resent until start() runs the thread.
 */
package com.prirorio.checks

import org.apache.log4j.Logger

class RetryService extends Thread {
    public def queuedItems = []
    private CheckPublisher checkPublisher
    // Failed checks are queued here; the retry thread takes them from the queue and republishes them
    public RetryService(CheckPublisher checkPublisher) {
        this.checkPublisher = checkPublisher
    }

    public synchronized void appendFailedCheck(checkMap, checkQueue) {
        queuedItems << ["check":checkMap, "dateAdded":new Date().time, "checkQueue":checkQueue]
    }
    public synchronized List popAgedItems() {
        def agedItems = []
        def now = new Date().time
        // An item is aged once its millisecond timestamp is at least 30000 ms old; added at 1000
        // with now at 31000, it qualifies.
        agedItems = queuedItems.findAll { it.dateAdded <= now-30*1000 }
        if (agedItems) {
            queuedItems.removeAll(agedItems)
        }
        return agedItems
    }

    void run() {
        // Runs continuously until interrupted, republishing items queued for at least 30 seconds
        while(!Thread.currentThread().isInterrupted()){
            // An interrupt during the sleep throws InterruptedException out of run, which ends the
            // thread.
            Thread.sleep(15*1000)           //pause 15 seconds, then check for aged items
            def items = popAgedItems()
            items?.each { item ->           //null-safe iteration over the aged items
                def checkMap = new HashMap(item.check)      //rip checkmap from queue entry
                checkMap.retry=true                         //set retry key to true, to track being a retry
                log.debug("--Retrying Previously Failed Check ${item.checkQueue} ${checkMap}")
                // This return only exits the closure, so every aged item is still published.
                return checkPublisher.publishCheckMessage(item.checkQueue, checkMap)
            }
        }
    }

    private static final transient Logger log = Logger.getLogger("com.prirorio.checks.RetryService")
}
