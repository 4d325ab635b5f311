/*
 * Wraps a continuation so that every resumption is posted through a Handler to the given looper
 * instead of running on the resuming thread. The coroutine context comes unchanged from the
 * wrapped continuation.
 */
package com.sytenia.background

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Wraps a continuation and call it on looper thread
internal class AndroidContinuation<T>(
  private val cont: Continuation<T>,
  looper: Looper
) : Continuation<T> {
  private val handler = Handler(looper)

  /**
   * Member functions win over the same-named library extensions, so calls on this type land here
   * and are posted too.
   */
  fun resume(value: T){
    handler.post { cont.resume(value) }
  }

  fun resumeWithException(exception: Throwable) {
    handler.post { cont.resumeWithException(exception) }
  }

  override val context: CoroutineContext
    get() = cont.context

  override fun resumeWith(result: Result<T>) {
    handler.post { cont.resumeWith(result) }
  }


}
