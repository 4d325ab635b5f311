package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class GeofenceEvent(val value: Int) {
    ENTERED(0),
    EXITED(1),
    DWELL(2),
    UNDEFINED(3);

    companion object : EnumLookup<GeofenceEvent, Int>(values().associateBy(GeofenceEvent::value)) {}
}
