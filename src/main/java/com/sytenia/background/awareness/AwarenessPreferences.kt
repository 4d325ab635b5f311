package com.sytenia.background.awareness

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.sytenia.bgcore.util.delegate
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class AwarenessPreferences(context: Context) {

    private val TAG = "AwarenessPreferences"

    val prefs: SharedPreferences =
        context.getSharedPreferences("com.sytenia.background.awareness", Context.MODE_PRIVATE)

    var lastVisitTimeMs: Long by prefs.delegate(0L)
    var lastDwellFenceCreatedMs: Long by prefs.delegate(0L)

    /** How long we'd like to wait since the last visit before scheduling the next visit */
    var minTimeBetweenVisitsMs: Long by prefs.delegate(10L * 60L * 1000L)
    /** How many meters do we try to stay within for a dwell to occur */
    var visitDwellRadiusMeters: Float by prefs.delegate(40f)
    /** How long does the user need to be within [visitDwellRadiusMeters] to start a visit */
    var visitDwellTimeMs: Long by prefs.delegate(3L * 60 * 1000)

    var visitDwellExpirationTimeMs: Long by prefs.delegate(10L * 60L * 1000L)
    var savedAndroidGeofences: String by prefs.delegate("")

    companion object {
        val RECENT_ACTIVITY_KEY = "recentActivity"
    }

    var recentActivity: Map<Int, Int>?
        get() {
            val mapStr = prefs.getString(RECENT_ACTIVITY_KEY, "")
            // An empty string, which is also the default once reset clears the key, means no map
            // is stored and yields null.
            return if (mapStr?.isEmpty() == true) {
                null
            } else {
                // The flag must match the one used when encoding in the setter.
                val bis = ByteArrayInputStream(Base64.decode(mapStr, Base64.DEFAULT))
                val ois = ObjectInputStream(bis)
                @Suppress("UNCHECKED_CAST")
                ois.readObject() as Map<Int, Int>?
            }
        }

        set(value) {
            if (value == null) {
                prefs.edit().putString(RECENT_ACTIVITY_KEY, "").apply()
            }
            val bos = ByteArrayOutputStream()
            // The map is stored with Java serialization, so the getter's readObject gives it back
            // only through an unchecked cast.
            ObjectOutputStream(bos).writeObject(value)
            prefs.edit().putString(RECENT_ACTIVITY_KEY, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT))
                .apply()
        }

    var playgroundBuild: Boolean by prefs.delegate(false)

    /**
     * Clears every value in this preferences file, so each property falls back to its delegate
     * default.
     */
    fun reset() {
        // commit writes synchronously, unlike apply
        prefs.edit().clear().commit()
    }
}
