/*
 * Presents an ordered list of text parts as a single text body that is cut into fixed 262144-char
 * pieces. Builder collects each part with its length, either eagerly or as a lazily produced text,
 * and build passes that list to the private constructor. The constructor sums the lengths into
 * chars and records where each part starts. piece(index) uses those starts and firstPart to copy
 * only the slices that fall inside the requested range.
 */
package net.valnovia.mobile

// Exposes a list of text parts as a BodySource without joining them:
// piece i copies only from the parts overlapping its own 262144-char
// range, walking the list from a binary search. `chars` is the total
// declared at add() time; if a part delivers more text than declared,
// the excess is ignored, and a failure while producing a part's text
// propagates.
internal class Segments private constructor(private val parts: ArrayList<Part>) : BodySource {

  private class Part(val length: Int, val text: () -> CharSequence)

  class Builder {
    private val parts = ArrayList<Part>()

    fun add(text: CharSequence): Builder {
      parts.add(Part(text.length) { text })
      return this
    }

    // Lazy: the text is produced only when a piece covering it is built.
    fun add(length: Int, text: () -> CharSequence): Builder {
      parts.add(Part(length, text))
      return this
    }

    fun build() = Segments(parts)
  }

  override val chars = parts.sumOf { it.length }
  override val pieces = Bridge.pieces(chars)
  /**
   * Prefix sums of the part lengths: lengths 5, 3 and 4 give starts 0, 5 and 8.
   */
  private val starts = IntArray(parts.size).also { offsets ->
    var at = 0
    for (i in parts.indices) {
      offsets[i] = at
      at += parts[i].length
    }
  }

  override fun piece(index: Int): String {
    val from = index * Bridge.PIECE
    // The last piece is clipped to chars: with chars = 300000, piece 1 covers 262144 until 300000.
    val to = minOf(from + Bridge.PIECE, chars)
    val builder = StringBuilder(to - from)
    var i = firstPart(from)
    while (i < parts.size && starts[i] < to) {
      val part = parts[i]
      val end = starts[i] + part.length
      if (end > from) {
        // Offsets are local to the part: a part starting at 262140 with length 10 contributes its
        // chars 4 until 10 to piece 1.
        builder.append(part.text(), maxOf(from, starts[i]) - starts[i], minOf(to, end) - starts[i])
      }
      i++
    }
    return builder.toString()
  }

  // Index of the first part that ends after `at`.
  private fun firstPart(at: Int): Int {
    var lo = 0
    var hi = parts.size
    while (lo < hi) {
      val mid = (lo + hi) / 2
      // A part ending exactly at `at` is skipped, as are empty parts before it.
      if (starts[mid] + parts[mid].length <= at) lo = mid + 1 else hi = mid
    }
    return lo
  }
}
