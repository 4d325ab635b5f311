/*
 * Keeps recorded events in a Room database and passes on change signals. Every DAO call runs while
 * holding the db lock. After each insert, recordEvent notifies Kotlin listeners with true. Native
 * handles registered through addObserver receive storeUpdated whenever Room's invalidation tracker
 * reports a change. close detaches the handles and the observer before closing the database.
 */
package com.sytenia.background.debug

import android.content.Context
import androidx.room.Room
import com.sytenia.bgcore.util.Notification
import com.sytenia.bgcore.util.SingletonHolder

class EventRecorder private constructor(context: Context) {
  val db: EventRecordDatabase
  /**
   * Native handles guarded by their own lock, which the invalidation callback and close share.
   */
  val handles = arrayListOf<Long>()
  val observer: EventRecorderObserver
  val _eventNotifier = Notification<Boolean>()

  // Tells the native side that the event store has changed for the given handle.
  external fun storeUpdated(handle: Long)
  fun addListener(listener: (Boolean) -> Unit) = _eventNotifier.Subscribe(listener)
  fun removeListener(listener: (Boolean) -> Unit) = _eventNotifier.unsubscribe(listener)

  fun addObserver(handle: Long) {
    synchronized(handles) { handles.add(handle) }
  }

  companion object : SingletonHolder<EventRecorder, Context>(::EventRecorder) {
    @JvmStatic
    override fun getInstance(parameter: Context): EventRecorder = super.getInstance(parameter)
  }

  init {
    // A schema version change drops the stored events instead of migrating them, and the
    // synchronous DAO calls below are allowed on the main thread.
    db = Room.databaseBuilder(context, EventRecordDatabase::class.java, "EventRecordsDatabase")
      .fallbackToDestructiveMigration().allowMainThreadQueries().build()

    // On any database invalidation, notify every registered native handle.
    observer = EventRecorderObserver {
      synchronized(handles) {
        handles.forEach { handle -> storeUpdated(handle) }
      }
    }
    db.invalidationTracker.addObserver(observer)
  }

  fun recordEvent(
    context: String,
    type: String,
    timestamp: Long,
    latitude: Double,
    longitude: Double,
    service: Int,
    json: String
  ) {
    synchronized(db) {
      val eventRecord = EventRecord(
        id = 0,
        context = context,
        type = type,
        timestamp = timestamp,
        latitude = latitude,
        longitude = longitude,
        service = service,
        json = json
      )
      db.eventRecordDao().recordEvent(eventRecord)
    }
    // Listeners run after the insert finishes, without the db lock held.
    _eventNotifier.Notify(true)
  }

  fun clearEventRecords() {
    synchronized(db) {
      // Kotlin listeners get no signal here; only native handles hear of it through invalidation.
      db.eventRecordDao().clearEventRecords()
    }
  }

  fun count(): Int {
    synchronized(db) {
      return db.eventRecordDao().count()
    }
  }

  fun getEventRecordsJson(): Array<String> {
    synchronized(db) {
      return db.eventRecordDao().eventsJson()
    }
  }

  fun getTimestamp(): Long {
    synchronized(db) {
      return db.eventRecordDao().timestamp()
    }
  }

  fun close() {
    // Clearing first means invalidations fired while closing reach no native handle.
    synchronized(handles) { handles.clear() }

    synchronized(db) {
      db.invalidationTracker.removeObserver(observer)
      db.close()
    }
  }
}
