/*
 * Defines one row of the Room table EventRecords, holding an event's context, type, time,
 * coordinates, service code and optional JSON payload, with an id Room generates on insert.
 */
package com.sytenia.background.debug

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "EventRecords")
data class EventRecord(
  @PrimaryKey(autoGenerate = true) val id: Int,
  @ColumnInfo(name = "context") val context: String,
  @ColumnInfo(name = "type") val type: String,
  @ColumnInfo(name = "timestamp") val timestamp: Long,
  @ColumnInfo(name = "latitude") val latitude: Double,
  @ColumnInfo(name = "longitude") val longitude: Double,
  @ColumnInfo(name = "service") var service: Int,
  @ColumnInfo(name = "json") var json: String?
)
