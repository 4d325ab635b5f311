/*
 * Covers the bgcore utilities: property delegates over ContentProviderPreferences, GameData reset
 * and content observers, LongFlags bit sets, enum lookup by value, Api23Encrypter and KeySafe.
 * Tests build fresh store objects to read values back, so every check goes through the provider.
 * The encryption tests install AndroidKeyStoreStandIn first, so Api23Encrypter and KeySafe have a
 * key store to use.
 */
package com.sytenia.bgcore

import android.database.ContentObserver
import com.sytenia.background.GameData
import com.sytenia.background.Permissions
import com.sytenia.background.Services
import com.sytenia.background.sensor.SensorPreferences
import com.sytenia.bgcore.encryption.Api23Encrypter
import com.sytenia.bgcore.encryption.EncryptionKeyStore
import com.sytenia.bgcore.keys.KeySafe
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.LongFlag
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.delegate
import com.sytenia.bgcore.util.or
import com.sytenia.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BgcoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each property returns its default when its key is absent, and the default's type selects how
     * the provider stores the value.
     */
    private class Store(prefs: ContentProviderPreferences) {
        var flag by prefs.delegate(false)
        var count by prefs.delegate(-5)
        var stamp by prefs.delegate(7L)
        var ratio by prefs.delegate(0.5f)
        var name by prefs.delegate("none")
    }

    /**
     * A flag with two bits set, which LongFlags refuses.
     */
    private enum class TwoBits(override val value: Long) : LongFlag { BOTH(0x3) }

    @Test
    fun delegatesStoreEachTypeThroughTheProvider() {
        // A new preferences object for each use, so reads come from the provider and not from an
        // earlier object.
        val prefs = { ContentProviderPreferences(context, "test.store") }
        assertEquals(listOf(false, -5, 7L, 0.5f, "none"), Store(prefs()).run { listOf(flag, count, stamp, ratio, name) })
        // 1L shl 40 is beyond Int range, so it checks that longs are not narrowed.
        Store(prefs()).apply { flag = true; count = 3; stamp = 1L shl 40; ratio = 2.5f; name = "hero" }
        assertEquals(listOf(true, 3, 1L shl 40, 2.5f, "hero"), Store(prefs()).run { listOf(flag, count, stamp, ratio, name) })

        // Removing a key brings back its default of -5, while other keys keep their values.
        prefs().removePreference("count")
        assertEquals(listOf(-5, "hero"), Store(prefs()).run { listOf(count, name) })
    }

    @Test
    fun resetClearsOneStoreAndNotifiesObservers() {
        val gameData = GameData(context)
        val sensor = SensorPreferences(context)
        gameData.geofenceUpdateTimestampMs = 42L
        sensor.totalSteps = 9
        var changes = 0
        gameData.registerContentObserver(gameData::progressProto, "", object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        gameData.progressProto = "cHJvdG8="
        // One write to progressProto gives exactly one observer call.
        assertEquals(1, changes)

        gameData.reset()
        assertEquals(0L, GameData(context).geofenceUpdateTimestampMs)
        assertEquals("", GameData(context).progressProto)
        // reset clears GameData only; SensorPreferences keeps its values.
        assertEquals(9, SensorPreferences(context).totalSteps)
    }

    @Test
    fun longFlagsKeepSingleBits() {
        val flags = LongFlags<Permissions>()
        flags.set(Permissions.LOCATION)
        flags.modify(Permissions.FITNESS, true)
        flags.set(Permissions.ACTIVITY)
        flags.unset(Permissions.ACTIVITY)
        flags.modify(Permissions.LOCATION, false)
        // The set and unset calls cancel out, leaving only FITNESS.
        assertEquals(Permissions.FITNESS.value, flags.value)
        assertTrue(flags.has(Permissions.FITNESS))
        assertFalse(flags.has(Permissions.LOCATION))
        // or returns a new combined set and leaves flags unchanged.
        assertEquals(0x11L, flags.or(Permissions.LOCATION).value)
        assertEquals(Permissions.FITNESS.value, flags.value)
        assertEquals(0x18L, or(Services.BREADCRUMB, Services.SENSOR).value)

        // UNSET and multi-bit values are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { flags.set(Permissions.UNSET) }
        assertThrows(IllegalArgumentException::class.java) { LongFlags<TwoBits>().set(TwoBits.BOTH) }
    }

    @Test
    fun fromFindsKnownValuesOnly() {
        // from maps a value back to its constant and throws for a value no constant has.
        assertEquals(Services.SENSOR, Services.from(0x10))
        assertEquals(ApiError.InvalidParameters, ApiError.from(5))
        assertThrows(IllegalArgumentException::class.java) { Permissions.from(0x20) }
    }

    @Test
    fun encrypterRoundTripsAndRejectsTampering() {
        AndroidKeyStoreStandIn.install()
        val secret = "background".toByteArray()
        val (iv, data) = Api23Encrypter().encrypt(secret)
        assertArrayEquals(secret, Api23Encrypter().decrypt(iv, data))
        // A changed ciphertext byte or a replaced IV makes decrypt return null rather than throw.
        assertNull(Api23Encrypter().decrypt(iv, data.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        assertNull(Api23Encrypter().decrypt(ByteArray(iv.size), data))

        // Clearing the key store removes the key, so earlier ciphertext can no longer be
        // decrypted.
        EncryptionKeyStore.clearKeyStore()
        assertNull(Api23Encrypter().decrypt(iv, data))
    }

    @Test
    fun keySafeKeepsTheBackgroundToken() {
        AndroidKeyStoreStandIn.install()
        // The token reads null until set, and a new KeySafe reads back what an earlier one stored.
        assertNull(KeySafe(context).backgroundToken)
        KeySafe(context).backgroundToken = "token-123"
        assertEquals("token-123", KeySafe(context).backgroundToken)
    }
}
