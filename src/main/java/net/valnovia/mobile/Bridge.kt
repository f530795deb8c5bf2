/*
 * Holds the constants and helpers that size, split, JSON-encode and log bodies crossing the
 * bridge. Both [pieces] and [stringWithBody] cut on PIECE, but [pieces] counts raw UTF-16 units
 * while [stringWithBody] counts escaped chars, so text containing escapes can yield more segments
 * than [pieces] predicts. The sampling state for [small] lives in two maps held by the object,
 * keyed by direction and kind, and persists across calls.
 */
package net.valnovia.mobile

import android.util.Log
import java.util.Locale

/**
 * Shared bridge machinery: the protocol constants, utf-8 sizing, piece
 * counting, the piecewise JSON string encoder and the sampled logging
 * of small transfers.
 */
internal object Bridge {
    const val API = 2

    /** Sizes at or above this are always logged by [small]. */
    private const val LOG_ABOVE = 256 * 1024

    /** [small] logs every LOG_SAMPLE-th call per key. */
    private const val LOG_SAMPLE = 500

    const val INLINE = 64 * 1024

    /** Chunk size of a piece stream. */
    const val PIECE = 256 * 1024

    const val WINDOW = 4

    /** Ceiling on one body's size. */
    const val MAX_BODY = 32 * 1024 * 1024

    /** Tick interval of a link with an open body. */
    const val STALL_MS = 500L

    const val BODY_TIMEOUT_MS = 30_000L
    const val TAG = "ValnoviaBridge"

    /** Pieces a body of [chars] UTF-16 code units splits into. */
    fun pieces(chars: Int): Int = (chars + PIECE - 1) / PIECE

    /** utf-8 byte size of a code-unit range (surrogate pair = 4, lone surrogate = 1). */
    fun utf8(
        text: CharSequence,
        from: Int = 0,
        to: Int = text.length,
    ): Int {
        var n = 0
        var i = from
        while (i < to) {
            val c = text[i]
            // Each branch consumes one code unit, except a valid pair, where `also` bumps i so
            // the low surrogate is skipped. For example, 'é' counts 2 and an emoji pair counts 4.
            n +=
                when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    !c.isSurrogate() -> 3
                    // A high surrogate counts as a pair only when its low half lies before [to];
                    // if the range cuts the pair, the high half counts 1.
                    c.isHighSurrogate() &&
                        i + 1 < to &&
                        text[i + 1].isLowSurrogate() -> 4.also { i++ }
                    else -> 1
                }
            i++
        }
        return n
    }

    /**
     * Below 1 MiB the KB figure is truncated, so 1500 gives "1 KB". Locale.ROOT keeps the decimal
     * point a '.' whatever the device locale is.
     */
    private fun size(bytes: Int): String =
        if (bytes < 1_048_576) {
            "${bytes / 1024} KB"
        } else {
            "%.1f MB".format(Locale.ROOT, bytes / 1_048_576.0)
        }

    /** Raw logcat line, never sampled. */
    fun log(
        dir: String,
        kind: String,
        bytes: Int,
        ms: Long = -1L,
        extra: String = "",
    ) {
        Log.i(
            TAG,
            "dir=$dir kind=$kind bytes=$bytes${if (ms >= 0) " ms=$ms" else ""}" +
                (if (extra.isEmpty()) "" else " $extra") +
                " (${size(bytes)})",
        )
    }

    /** Counters for small bursts: one sampled line per LOG_SAMPLE, max-since-last. */
    private val counts = HashMap<String, Int>()
    private val maxima = HashMap<String, Int>()

    fun small(
        dir: String,
        kind: String,
        bytes: Int,
    ) {
        val key = "$dir $kind"
        // Logs the first call, every 500th call, and any single transfer of 256 KB or more. After
        // each logged line the max is reset to 0, so the next line reports the largest size seen
        // since the last one.
        val count = (counts[key] ?: 0) + 1
        counts[key] = count
        val max = maxOf(maxima[key] ?: 0, bytes)
        if (bytes >= LOG_ABOVE || count == 1 || count % LOG_SAMPLE == 0) {
            log(dir, kind, bytes, extra = "count=$count max=$max")
            maxima[key] = 0
        } else {
            maxima[key] = max
        }
    }

    /** JSON-escapes the range [from, to) of [text]. */
    fun escape(
        text: CharSequence,
        from: Int,
        to: Int,
    ): String {
        // The 16 spare chars leave room for escapes to grow the output without an early resize.
        val out = StringBuilder(to - from + 16)
        for (i in from until to) {
            val c = text[i]
            out.append(
                when (c) {
                    '"' -> "\\\""
                    '\\' -> "\\\\"
                    '\n' -> "\\n"
                    '\r' -> "\\r"
                    '\t' -> "\\t"
                    '\u0008' -> "\\b"
                    '\u000C' -> "\\f"
                    else ->
                        if (c.code < 0x20) {
                            String.format(Locale.ROOT, "\\u%04x", c.code)
                        } else {
                            c
                        }
                },
            )
        }
        return out.toString()
    }

    /** Length of one char once JSON-escaped. */
    private fun escapedLen(c: Char): Int =
        when (c) {
            '"', '\\', '\n', '\r', '\t', '\u0008', '\u000C' -> 2
            else -> if (c.code < 0x20) 6 else 1
        }

    /**
     * Segments of [prefix], [text] JSON-escaped in pieces of at most
     * PIECE escaped chars each, and [suffix].
     */
    fun stringWithBody(
        prefix: String,
        text: String,
        suffix: String,
    ): Segments {
        val builder = Segments.Builder()
        builder.add(prefix)
        // Chars never split across pieces: a piece ends before a char
        // whose escaped length would cross the cap.
        var i = 0
        while (i < text.length) {
            var bytes = 0
            var j = i
            // Because no char escapes to more than 6 and PIECE is far larger, each pass takes at
            // least one char, so the outer loop always advances.
            while (j < text.length && bytes + escapedLen(text[j]) <= PIECE) bytes += escapedLen(text[j++])
            // Copied into vals because the lambda would otherwise capture the mutable i, which has
            // already moved on by the time the lambda runs.
            val start = i
            val end = j
            // The size passed is the escaped char count, not the utf-8 bytes. Escaping is wrapped
            // in a lambda, so it runs only when that lambda is invoked.
            builder.add(bytes) { escape(text, start, end) }
            i = j
        }
        builder.add(suffix)
        return builder.build()
    }
}
