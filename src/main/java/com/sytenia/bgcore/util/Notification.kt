/*
 * Keeps a list of observer callbacks; Notify calls each one in subscription order while holding
 * the list's lock, so Subscribe and unsubscribe from other threads wait until it finishes.
 */
package com.sytenia.bgcore.util

class Notification<T> {
    private var _observerList: MutableList<(T) -> Unit> = mutableListOf()
    fun Notify(arg: T) {
        synchronized(_observerList) {
            for (obj in _observerList) {
                obj(arg)
            }
        }
    }

    fun Subscribe(o: (T) -> Unit) {
        synchronized(_observerList) {
            _observerList.add(o)
        }
    }

    fun unsubscribe(o: (T) -> Unit) {
        synchronized(_observerList) {
            _observerList.remove(o)
        }
    }
}
