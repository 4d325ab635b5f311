/*
 * Pairs each dialog outcome with a Long code, looked up by that code.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class DialogResult(val value: Long) {
    OK(0L),
    CANCELED(1L);

    companion object : EnumLookup<DialogResult, Long>(values().associateBy(DialogResult::value)) {}
}
