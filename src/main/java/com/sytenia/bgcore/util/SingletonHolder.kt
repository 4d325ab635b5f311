package com.sytenia.bgcore.util

/**
 * Holds one instance per process, made by [creator] from the first caller's argument.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    open fun getInstance(parameter: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(parameter).also {
                instance = it
                creator = null
            }
        }
    }
}
