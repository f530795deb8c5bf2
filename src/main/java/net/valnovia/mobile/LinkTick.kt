/*
 * The one tick of a link, posted by Link.start(): re-posts itself on the host's main handler every
 * STALL_MS while the link has an open body or a queue. On each tick it treats everything sent as
 * acknowledged and flushes. Clearing stall ends the cycle.
 */
package net.valnovia.mobile

/**
 * Periodic tick of a link: while it has an unfinished open body, marks
 * everything sent as acked; flushes while anything is queued.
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
            if (live != null && !live.done) live.acked = live.sent
            // Also sends what is queued behind, for pieces that were not ready yet.
            link.flush()
            // The flush may have closed the body - re-check before rescheduling.
            if (link.open != null || link.sending.isNotEmpty()) {
                host.main.postDelayed(this, Bridge.STALL_MS)
            } else {
                link.stall = null
            }
        }
    }
}
