package com.sytenia.bgcore.util

// A helper class for dealing with binary flags represented in a "long"-type; flags are
// set/unset through the enum T.
class LongFlags<T>(override var value: Long = 0) : LongFlag where T : LongFlag, T : Enum<T> {
    fun set(flag: T) {
        checkValidFlag(flag) { value = value or flag.value }
    }

    fun unset(flag: T) {
        // For example, value 0b1011 with flag 0b0010 becomes 0b1001.
        checkValidFlag(flag) { value = value and flag.value.inv() }
    }

    fun modify(flag: T, isSet: Boolean) {
        checkValidFlag(flag) { if (isSet) this.set(flag) else this.unset(flag) }
    }

    fun has(flag: T): Boolean {
        // Not checked for a single bit, so a flag with several bits matches if any one of them is
        // set.
        return value and flag.value != 0L
    }

    /**
     * Returns a new instance and leaves this one unchanged.
     */
    fun or(other: T): LongFlags<T> {
        return LongFlags(value or other.value)
    }

    fun or(other: LongFlags<T>): LongFlags<T> {
        return LongFlags(value or other.value)
    }

    private fun<TReturn> checkValidFlag(flag: T, f: () -> TReturn): TReturn {
        // Make sure the bit pattern represents only a single bit
        if (multipleBitsSet(flag.value) || flag.value == 0L) {
            throw IllegalArgumentException()
        }
        return f()
    }
}
