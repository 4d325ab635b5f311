/*
 * Numeric result codes: each enum entry carries an Int, and the companion is built from a map of
 * the entries keyed by that Int.
 */
package com.sytenia.bgcore

import com.sytenia.bgcore.util.EnumLookup

enum class ApiError(val value: Int) {
    Success(0),
    PluginNotReady(1),
    NotSupported(2),
    NotImplementedYet(3),
    InternalError(4),
    InvalidParameters(5);

    companion object : EnumLookup<ApiError, Int>(values().associateBy(ApiError::value))
}
