package com.sytenia.bgcore.util

/**
 * A flag held in one bit of a Long; LongFlags combines them.
 */
interface LongFlag {
    val value: Long
}

/**
 * True when more than one bit of the value is set.
 */
fun multipleBitsSet(value: Long): Boolean = value and (value - 1) != 0L

/**
 * The two-argument form of the infix [or]: the flags of both.
 */
fun <T> or(first: T, second: T): LongFlags<T> where T : LongFlag, T : Enum<T> = first or second
