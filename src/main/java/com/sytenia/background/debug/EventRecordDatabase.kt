package com.sytenia.background.debug

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The debug event store. EventRecorder builds it with a destructive migration, so a new version
 * drops the stored records.
 */
@Database(entities = [EventRecord::class], version = 1, exportSchema = false)
abstract class EventRecordDatabase : RoomDatabase() {
  abstract fun eventRecordDao(): EventRecordDao
}
