/*
 * Describes a body by its char count, piece count and indexed pieces.
 */
package net.valnovia.mobile

/**
 * A body whose size is known up front and which is handed out piece by
 * piece on demand.
 */
internal interface BodySource {
    val chars: Int
    val pieces: Int
    fun piece(index: Int): String
}
