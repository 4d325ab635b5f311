/*
 * Adds helpers that list the enum flags set in a LongFlags and combine two single flags with or.
 */
package com.sytenia.bgcore.util

inline fun <reified T> LongFlags<T>.flags(): Array<T> where T : LongFlag, T : Enum<T> =
    enumValues<T>().filter { this.has(it) }.toTypedArray()

infix fun <T> LongFlag.or(other: T): LongFlags<T> where T : LongFlag, T : Enum<T> =
    LongFlags(this.value or other.value)
