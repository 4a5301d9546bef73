/*
 * Holds the anchor-watch state in memory as a StateFlow and copies every change to private
 * SharedPreferences, so the watch survives a process restart. On construction, the store reads the
 * saved values to seed the flow. Every public writer goes through update, which sets the flow
 * first and then writes all keys. SharedPreferences has no double type, so doubles are saved as
 * their long bit patterns.
 */
package pl.dorrivo.mojrejs.anchor

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.dorrivo.mojrejs.model.AnchorState

class AnchorStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("anchor_watch", Context.MODE_PRIVATE)
    /**
     * read() runs in this initializer, so prefs must be declared above it.
     */
    private val mutableState = MutableStateFlow(read())
    val state: StateFlow<AnchorState> = mutableState.asStateFlow()

    /**
     * The radius is clamped to 15–500 m and the grace period to 0–180 s; for example, a radius of
     * 10 becomes 15 and a grace period of 300 becomes 180. This builds a new AnchorState, so any
     * fields not passed here take the constructor defaults and sample data from an earlier watch
     * is dropped.
     */
    fun enable(latitude: Double, longitude: Double, radiusM: Double, gracePeriodSeconds: Int = 30) {
        update(
            AnchorState(
                enabled = true,
                latitude = latitude,
                longitude = longitude,
                radiusM = radiusM.coerceIn(15.0, 500.0),
                activatedAt = System.currentTimeMillis(),
                gracePeriodSeconds = gracePeriodSeconds.coerceIn(0, 180),
            )
        )
    }

    /**
     * Copies the current state, so position, radius, enabled flag and activation time stay
     * unchanged; only the sample fields change.
     */
    fun updateSample(
        currentLatitude: Double,
        currentLongitude: Double,
        accuracyM: Double,
        distanceM: Double,
        alarmActive: Boolean,
        consecutiveBreaches: Int,
        breachSince: Long?,
        at: Long,
    ) {
        update(
            mutableState.value.copy(
                lastDistanceM = distanceM,
                alarmActive = alarmActive,
                lastUpdateAt = at,
                currentLatitude = currentLatitude,
                currentLongitude = currentLongitude,
                accuracyM = accuracyM,
                consecutiveBreaches = consecutiveBreaches,
                breachSince = breachSince,
            )
        )
    }

    fun disable() {
        // Saves the default state instead of deleting the keys, so a later read returns the same
        // defaults.
        update(AnchorState())
    }

    // Doubles are stored as their raw long bits.
    private fun update(state: AnchorState) {
        // The flow is set before the write, so observers see the new state at once, and apply()
        // writes to disk in the background.
        mutableState.value = state
        prefs.edit()
            .putBoolean("enabled", state.enabled)
            .putLong("latitude", state.latitude.toBits())
            .putLong("longitude", state.longitude.toBits())
            .putLong("radius", state.radiusM.toBits())
            .putNullableDouble("distance", state.lastDistanceM)
            .putBoolean("alarm", state.alarmActive)
            .putLong("activated_at", state.activatedAt)
            .putLong("last_update", state.lastUpdateAt)
            .putNullableDouble("current_latitude", state.currentLatitude)
            .putNullableDouble("current_longitude", state.currentLongitude)
            .putNullableDouble("accuracy", state.accuracyM)
            .putInt("consecutive", state.consecutiveBreaches)
            .putLong("breach_since", state.breachSince ?: -1L)
            .putInt("grace_seconds", state.gracePeriodSeconds)
            .apply()
    }

    private fun read(): AnchorState {
        // Missing keys fall back to a 50 m radius and a 30 s grace period; the 30 s matches
        // enable's default.
        return AnchorState(
            enabled = prefs.getBoolean("enabled", false),
            latitude = Double.fromBits(prefs.getLong("latitude", 0.0.toBits())),
            longitude = Double.fromBits(prefs.getLong("longitude", 0.0.toBits())),
            radiusM = Double.fromBits(prefs.getLong("radius", 50.0.toBits())),
            lastDistanceM = prefs.getNullableDouble("distance"),
            alarmActive = prefs.getBoolean("alarm", false),
            activatedAt = prefs.getLong("activated_at", 0L),
            lastUpdateAt = prefs.getLong("last_update", 0L),
            currentLatitude = prefs.getNullableDouble("current_latitude"),
            currentLongitude = prefs.getNullableDouble("current_longitude"),
            accuracyM = prefs.getNullableDouble("accuracy"),
            consecutiveBreaches = prefs.getInt("consecutive", 0),
            breachSince = prefs.getLong("breach_since", -1L).takeIf { it >= 0L },
            gracePeriodSeconds = prefs.getInt("grace_seconds", 30),
        )
    }

    // Null and non-finite values are removed instead of stored.
    private fun SharedPreferences.Editor.putNullableDouble(
        key: String,
        value: Double?,
    ): SharedPreferences.Editor {
        // Removing the key makes getNullableDouble return null, so NaN or an infinity comes back
        // as null and never as a number.
        if (value == null || !value.isFinite()) remove(key) else putLong(key, value.toBits())
        return this
    }

    private fun SharedPreferences.getNullableDouble(key: String): Double? {
        if (!contains(key)) return null
        // The 0L default is never used, because contains() was checked above.
        val value = Double.fromBits(getLong(key, 0L))
        return value.takeIf(Double::isFinite)
    }
}
