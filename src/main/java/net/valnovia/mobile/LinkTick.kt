/*
 * Re-posts itself on the host's main handler every STALL_MS while the link has an open body. On
 * each tick it treats everything sent as acknowledged so flush can send more. Clearing stall ends
 * the cycle.
 */
package net.valnovia.mobile

/**
 * Periodic tick of a link: while it has an unfinished open body, marks
 * everything sent as acked and flushes.
 */
internal class LinkTick(
    private val host: ExtensionHost,
    private val link: ExtensionHost.Link,
) : Runnable {
    override fun run() {
        // A closed host stops the cycle without rescheduling.
        if (host.closed) return
        host.onCodec {
            val live = link.open
            if (live != null && !live.done) {
                live.acked = live.sent
                link.flush()
            }
            // The flush may have closed the body - re-check before rescheduling.
            if (link.open != null) {
                host.main.postDelayed(this, Bridge.STALL_MS)
            } else {
                link.stall = null
            }
        }
    }
}
