package com.sytenia.background.debug

import androidx.room.InvalidationTracker

/**
 * Calls onChange whenever the EventRecords table changes. Room reports changes after the writing
 * transaction ends, on its own executor, not on the writer's thread.
 */
class EventRecorderObserver(private val onChange: () -> Unit) :
  InvalidationTracker.Observer("EventRecords") {
  override fun onInvalidated(tables: Set<String>) {
    onChange()
  }
}
