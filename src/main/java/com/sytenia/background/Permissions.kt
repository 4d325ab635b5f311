/*
 * Bit flags for permissions, each a distinct power of two, so several combine into one Long mask.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

enum class Permissions(override val value: Long) : LongFlag {
    UNSET(0x0),
    LOCATION(0x1),
    BACKGROUND_LOCATION(0x2),
    ACTIVITY(0x4),
    PRECISE_LOCATION(0x8),
    FITNESS(0x10);

    companion object : EnumLookup<Permissions, Long>(values().associateBy(Permissions::value)) {}
}
