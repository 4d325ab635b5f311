package com.sytenia.bgcore.util

/**
 * Base of the enums' companions: finds the constant that stands for a value.
 */
open class EnumLookup<E, V>(private val map: Map<V, E>) {
    fun from(value: V): E = map[value] ?: throw IllegalArgumentException("No constant for value $value")
}
