package com.sytenia.background

import android.os.Looper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

// Context that allow us to call continuation after suspend on android thread
class AndroidCoroutineContext(
  private val looper: Looper = Looper.getMainLooper()
) :
  AbstractCoroutineContextElement(ContinuationInterceptor.Key),
  ContinuationInterceptor {

  /**
   * Every continuation in this context is wrapped so that each resumption is posted to the given
   * looper, which defaults to the main one.
   */
  override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> {
    return AndroidContinuation(continuation, looper)
  }

}
