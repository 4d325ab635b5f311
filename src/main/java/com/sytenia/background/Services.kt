package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup
import com.sytenia.bgcore.util.LongFlag

/**
 * Bit flags of the background services; UNSET is the empty mask.
 */
enum class Services(override val value: Long) : LongFlag {
    UNSET(0x0),
    FITNESS(0x1),
    AWARENESS(0x2),
    PERSISTENT_LOCATION(0x4),
    BREADCRUMB(0x8),
    SENSOR(0x10);

    companion object : EnumLookup<Services, Long>(values().associateBy(Services::value)) {}
}
