/*
 * Names the Int status codes of a fitness update; the companion looks entries up by value.
 */
package com.sytenia.background

import com.sytenia.bgcore.util.EnumLookup

enum class FitnessUpdateErrorCode(val value: Int) {
    TRANSMITTED_SAMPLES(0),
    RPC_FAILED(1),
    SAMPLES_SAVED(2),
    NO_SAMPLES(3);

    companion object : EnumLookup<FitnessUpdateErrorCode, Int>(values().associateBy(FitnessUpdateErrorCode::value)) {}
}
