/*
 * Permission states with fixed Int codes; the companion's EnumLookup is given a map from each code
 * to its constant.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class PermissionStatus(val value: Int) {
    UNKNOWN(0),
    GRANTED_IN_USE(1),
    GRANTED_ALWAYS(2),
    DENIED(3);

    companion object : EnumLookup<PermissionStatus, Int>(values().associateBy(PermissionStatus::value)) {}
}
