package com.sytenia.background.debug

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventRecordDao {
  @Insert
  fun recordEvent(eventRecord: EventRecord)

  @Query("DELETE FROM EventRecords")
  fun clearEventRecords()

  @Query("SELECT COUNT(*) FROM EventRecords")
  fun count(): Int

  // Records without JSON are left out; the rest come in the order they were recorded.
  @Query("SELECT json FROM EventRecords WHERE json IS NOT NULL ORDER BY id")
  fun eventsJson(): Array<String>

  // The latest timestamp of all records, 0 when there are none.
  @Query("SELECT IFNULL(MAX(timestamp), 0) FROM EventRecords")
  fun timestamp(): Long
}
