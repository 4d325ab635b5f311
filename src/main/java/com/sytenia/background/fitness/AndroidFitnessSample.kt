package com.sytenia.background.fitness

import com.google.android.gms.fitness.data.DataSource
import kotlinx.serialization.Serializable

/**
 * One fitness sample as queued in the sensor preferences (JSON) and handed to the native
 * controller. The data source is kept only as its stream identifier and stream name.
 */
@Serializable
data class AndroidFitnessSample(
    val sampleType: Int,
    val sampleStartTimeMs: Long,
    val sampleEndTimeMs: Long,
    val value: Double,
    val dataSourceStreamIdentifier: String,
    val dataSourceStreamName: String,
    val sourceType: Int,
) {
    /**
     * Built from a data source for the identifier and one for the name; an Int count or a Double
     * value is stored as Double.
     */
    constructor(
        sampleType: Int,
        sampleStartTimeMs: Long,
        sampleEndTimeMs: Long,
        value: Number,
        dataSourceStreamIdentifier: DataSource,
        dataSourceStreamName: DataSource,
        sourceType: Int,
    ) : this(
        sampleType,
        sampleStartTimeMs,
        sampleEndTimeMs,
        value.toDouble(),
        dataSourceStreamIdentifier.streamIdentifier,
        dataSourceStreamName.streamName,
        sourceType,
    )

    enum class FitnessSampleType(val value: Int) {
        STEPS(1)
    }

    enum class FitnessSourceType(val value: Int) {
        ANDROID_SENSOR_HUB(1)
    }
}
