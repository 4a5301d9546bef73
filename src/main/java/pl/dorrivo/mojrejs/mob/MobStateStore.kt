/*
 * Keeps one navigation state both in memory, as a StateFlow, and in private shared preferences, so
 * observers see each change at once and the last state is reloaded when the store is built again.
 * Every change goes through update, which sets the flow value and then writes every field with an
 * asynchronous apply. activate builds a state from an incident, updateNavigation stores a caller's
 * state with active forced on, and clear stores a default-constructed state. Doubles are saved as
 * their long bits, and a missing eta is saved as -1.
 */
package pl.dorrivo.mojrejs.mob

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.dorrivo.mojrejs.model.MobIncident
import pl.dorrivo.mojrejs.model.MobNavigationState

class MobStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * read() needs prefs, and Kotlin runs property initializers top to bottom, so this line must
     * stay below prefs.
     */
    private val mutableState = MutableStateFlow(read())
    val state: StateFlow<MobNavigationState> = mutableState.asStateFlow()

    /**
     * Fields not passed here take MobNavigationState's defaults; the incident's starting course
     * and speed become the current ones, and the minimum distance restarts at null.
     */
    fun activate(incident: MobIncident) {
        update(
            MobNavigationState(
                active = true,
                incidentId = incident.id,
                voyageId = incident.voyageId,
                targetLatitude = incident.targetLatitude,
                targetLongitude = incident.targetLongitude,
                targetAccuracyM = incident.targetAccuracyM,
                startedAt = incident.startedAt,
                currentCourseDeg = incident.startCourseDeg,
                currentSpeedMps = incident.startSpeedMps,
                minimumDistanceM = null
            )
        )
    }

    /**
     * A caller's state with active set to false is still stored and emitted as active.
     */
    fun updateNavigation(state: MobNavigationState) {
        update(state.copy(active = true))
    }

    fun clear() {
        update(MobNavigationState())
    }

    private fun update(state: MobNavigationState) {
        // The flow is set before the asynchronous write, so collectors see the value even if the
        // process dies before the disk write finishes.
        mutableState.value = state
        // Doubles are stored as their raw long bits; nullable ones are removed when absent.
        prefs.edit().apply {
            putBoolean("active", state.active)
            putLong("incident_id", state.incidentId)
            putLong("voyage_id", state.voyageId)
            putLong("target_lat", state.targetLatitude.toBits())
            putLong("target_lon", state.targetLongitude.toBits())
            putLong("target_accuracy", state.targetAccuracyM.toBits())
            putLong("started_at", state.startedAt)
            putNullableDouble("current_lat", state.currentLatitude)
            putNullableDouble("current_lon", state.currentLongitude)
            putNullableDouble("current_accuracy", state.currentAccuracyM)
            putNullableDouble("current_course", state.currentCourseDeg)
            putNullableDouble("current_speed", state.currentSpeedMps)
            putNullableDouble("distance", state.distanceM)
            putNullableDouble("bearing", state.bearingToTargetDeg)
            putNullableDouble("relative_turn", state.relativeTurnDeg)
            // Any negative value read back becomes null, so a real negative eta would also load as
            // null.
            putLong("eta", state.etaSeconds ?: -1L)
            putNullableDouble("min_distance", state.minimumDistanceM)
            putLong("return_distance", state.returnDistanceM.toBits())
            putLong("last_update", state.lastUpdateAt)
        }.apply()
    }

    private fun read(): MobNavigationState {
        return MobNavigationState(
            active = prefs.getBoolean("active", false),
            incidentId = prefs.getLong("incident_id", 0L),
            voyageId = prefs.getLong("voyage_id", 0L),
            targetLatitude = Double.fromBits(prefs.getLong("target_lat", 0.0.toBits())),
            targetLongitude = Double.fromBits(prefs.getLong("target_lon", 0.0.toBits())),
            targetAccuracyM = Double.fromBits(prefs.getLong("target_accuracy", 0.0.toBits())),
            startedAt = prefs.getLong("started_at", 0L),
            currentLatitude = prefs.getNullableDouble("current_lat"),
            currentLongitude = prefs.getNullableDouble("current_lon"),
            currentAccuracyM = prefs.getNullableDouble("current_accuracy"),
            currentCourseDeg = prefs.getNullableDouble("current_course"),
            currentSpeedMps = prefs.getNullableDouble("current_speed"),
            distanceM = prefs.getNullableDouble("distance"),
            bearingToTargetDeg = prefs.getNullableDouble("bearing"),
            relativeTurnDeg = prefs.getNullableDouble("relative_turn"),
            etaSeconds = prefs.getLong("eta", -1L).takeIf { it >= 0L },
            minimumDistanceM = prefs.getNullableDouble("min_distance"),
            returnDistanceM = Double.fromBits(prefs.getLong("return_distance", 0.0.toBits())),
            lastUpdateAt = prefs.getLong("last_update", 0L)
        )
    }

    private fun SharedPreferences.Editor.putNullableDouble(key: String, value: Double?) {
        // NaN or infinite values are removed rather than stored, so for example a NaN distance
        // reads back as null.
        if (value != null && value.isFinite()) putLong(key, value.toBits()) else remove(key)
    }

    /**
     * The contains check keeps an absent key from decoding its 0L default into a real-looking 0.0.
     */
    private fun SharedPreferences.getNullableDouble(key: String): Double? =
        if (contains(key)) Double.fromBits(getLong(key, 0L)).takeIf { it.isFinite() } else null

    companion object {
        private const val PREFS = "mob_navigation"
    }
}
