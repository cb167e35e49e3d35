/*
 * Immutable set of song-list search options, each defaulting to empty or false.
 */
package com.ralrodex.songlist

class KFilterSpec(
    val string: String = "",
    val duetOnly: Boolean = false,
    val nonEnglishOnly: Boolean = false,
    val orderByTitle: Boolean = false
)
