package com.sytenia.bgcore.util

/**
 * The kinds of value the key-value provider stores; the value is the provider's UriMatcher code.
 */
enum class ContentType(val value: Int) {
    BOOLEAN(1),
    INT(2),
    LONG(3),
    FLOAT(4),
    STRING(5),
    PREFS(6)
}
