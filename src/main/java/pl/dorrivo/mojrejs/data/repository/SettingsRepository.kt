/*
 * Keeps the app's safety and UI settings in private SharedPreferences and publishes them as a
 * StateFlow of AppSettings. The flow is seeded once by read() when the repository is built. After
 * that, every change goes through update(), which writes every field and then replaces the
 * in-memory value. The helpers updateSafety, updateUi, applySafetyProfile and importJson all build
 * a new AppSettings from the current flow value and route it through update(). The last-backup
 * timestamp lives in the same preferences file but outside AppSettings, so changing it never emits
 * on the flow.
 */
package pl.dorrivo.mojrejs.data.repository

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.MapOrientation
import pl.dorrivo.mojrejs.model.PhotoLayout
import pl.dorrivo.mojrejs.model.SafetyProfile
import pl.dorrivo.mojrejs.model.SafetySettings
import pl.dorrivo.mojrejs.model.ThemeMode
import pl.dorrivo.mojrejs.model.UiSettings

/**
 * The context is used only to open the preferences and is not kept as a field.
 */
class SettingsRepository(
    context: Context
) {
    /**
     * Taking applicationContext means the repository never holds on to an Activity passed in as
     * the context.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Property initializers run in declaration order, so preferences must stay declared above this
     * line; otherwise read() would run before preferences is assigned.
     */
    private val mutableState = MutableStateFlow(read())
    /**
     * Collectors get a read-only view, so the only way to change settings is through update() or
     * the helpers that call it.
     */
    val state: StateFlow<AppSettings> = mutableState.asStateFlow()

    /**
     * The disk write is queued first, then the flow is set. Because write() uses apply(), the flow
     * may already show the new value before the disk commit finishes.
     */
    fun update(settings: AppSettings) {
        write(settings)
        mutableState.value = settings
    }

    /**
     * Replaces only the safety half and keeps the ui half of the current snapshot as it is.
     */
    fun updateSafety(settings: SafetySettings) = update(mutableState.value.copy(safety = settings))

    /**
     * Replaces only the ui half and keeps the safety half of the current snapshot as it is.
     */
    fun updateUi(settings: UiSettings) = update(mutableState.value.copy(ui = settings))

    /**
     * Each preset overwrites the five numeric thresholds but copies the alert toggles from the
     * current settings. For example, FAMILY sets wind to 14 kn and gusts to 20 kn while leaving
     * audibleAlerts unchanged. CUSTOM only records the profile name and keeps whatever thresholds
     * are already stored.
     */
    fun applySafetyProfile(profile: SafetyProfile) {
        val current = mutableState.value.safety
        val updated = when (profile) {
            SafetyProfile.FAMILY -> current.copy(profile = profile, strongWindKn = 14.0, gustKn = 20.0, heavyRainMmH = 4.0, poorVisibilityKm = 4.0, pressureDropHpa3h = 3.0)
            SafetyProfile.STANDARD -> current.copy(profile = profile, strongWindKn = 20.0, gustKn = 25.0, heavyRainMmH = 6.0, poorVisibilityKm = 2.0, pressureDropHpa3h = 5.0)
            SafetyProfile.SPORT -> current.copy(profile = profile, strongWindKn = 25.0, gustKn = 32.0, heavyRainMmH = 9.0, poorVisibilityKm = 1.5, pressureDropHpa3h = 7.0)
            SafetyProfile.CUSTOM -> current.copy(profile = profile)
        }
        updateSafety(updated)
    }

    /**
     * Writes straight to preferences instead of through update(), so subscribers to state are not
     * notified.
     */
    fun markBackupCreated(at: Long = System.currentTimeMillis()) {
        preferences.edit().putLong(KEY_LAST_BACKUP, at).apply()
    }

    /**
     * Returns 0 when no backup time has ever been recorded, either here or by importJson.
     */
    fun lastBackupAt(): Long = preferences.getLong(KEY_LAST_BACKUP, 0L)

    /**
     * Builds the export from the in-memory snapshot, plus the backup time read from preferences.
     * Enums are written by their constant name, which is how importJson and enumOrFallback match
     * them when reading back. The schema number is written but not checked on import.
     */
    fun exportJson(): JSONObject {
        val current = mutableState.value
        return JSONObject().apply {
            put("schema", 1)
            put("lastBackupAt", lastBackupAt())
            put("safety", JSONObject().apply {
                put("profile", current.safety.profile.name)
                put("strongWindKn", current.safety.strongWindKn)
                put("gustKn", current.safety.gustKn)
                put("heavyRainMmH", current.safety.heavyRainMmH)
                put("poorVisibilityKm", current.safety.poorVisibilityKm)
                put("pressureDropHpa3h", current.safety.pressureDropHpa3h)
                put("officialImgwAlerts", current.safety.officialImgwAlerts)
                put("monitorWhileMoored", current.safety.monitorWhileMoored)
                put("audibleAlerts", current.safety.audibleAlerts)
                put("vibrationAlerts", current.safety.vibrationAlerts)
                put("spokenAlerts", current.safety.spokenAlerts)
            })
            put("ui", JSONObject().apply {
                put("themeMode", current.ui.themeMode.name)
                put("keepCockpitAwake", current.ui.keepCockpitAwake)
                put("cockpitLock", current.ui.cockpitLock)
                put("hapticFeedback", current.ui.hapticFeedback)
                put("mapOrientation", current.ui.mapOrientation.name)
                put("autoFollowMap", current.ui.autoFollowMap)
                put("mapOfflineWifiOnly", current.ui.mapOfflineWifiOnly)
                put("appCredentialLock", current.ui.appCredentialLock)
                put("backupReminderDays", current.ui.backupReminderDays)
                put("exportTemplate", current.ui.exportTemplate.name)
                put("photoLayout", current.ui.photoLayout.name)
                put("includeAllPhotosInPdf", current.ui.includeAllPhotosInPdf)
                put("includeWeatherChartsInPdf", current.ui.includeWeatherChartsInPdf)
                put("includeStageMapsInPdf", current.ui.includeStageMapsInPdf)
            })
        }
    }

    /**
     * Merges the JSON into the current settings instead of replacing them. A missing "safety" or
     * "ui" object keeps that whole half, and a missing key keeps that field's current value. For
     * example, {"ui":{"backupReminderDays":500}} changes only backupReminderDays, which the clamp
     * sets to 365. Passing null as the optString fallback makes a missing enum key reach
     * enumOrFallback as null, which then keeps the current value.
     */
    fun importJson(json: JSONObject) {
        val current = mutableState.value
        val safety = json.optJSONObject("safety")?.let { item ->
            current.safety.copy(
                profile = enumOrFallback(item.optString("profile", null), current.safety.profile, SafetyProfile.entries.toTypedArray()),
                strongWindKn = item.optDouble("strongWindKn", current.safety.strongWindKn),
                gustKn = item.optDouble("gustKn", current.safety.gustKn),
                heavyRainMmH = item.optDouble("heavyRainMmH", current.safety.heavyRainMmH),
                poorVisibilityKm = item.optDouble("poorVisibilityKm", current.safety.poorVisibilityKm),
                pressureDropHpa3h = item.optDouble("pressureDropHpa3h", current.safety.pressureDropHpa3h),
                officialImgwAlerts = item.optBoolean("officialImgwAlerts", current.safety.officialImgwAlerts),
                monitorWhileMoored = item.optBoolean("monitorWhileMoored", current.safety.monitorWhileMoored),
                audibleAlerts = item.optBoolean("audibleAlerts", current.safety.audibleAlerts),
                vibrationAlerts = item.optBoolean("vibrationAlerts", current.safety.vibrationAlerts),
                spokenAlerts = item.optBoolean("spokenAlerts", current.safety.spokenAlerts)
            )
        } ?: current.safety
        // Same merge rule as the safety block. The reminder interval is clamped to 0..365 here, as
        // it is in read(), so imported and stored values share one range.
        val ui = json.optJSONObject("ui")?.let { item ->
            current.ui.copy(
                themeMode = enumOrFallback(item.optString("themeMode", null), current.ui.themeMode, ThemeMode.entries.toTypedArray()),
                keepCockpitAwake = item.optBoolean("keepCockpitAwake", current.ui.keepCockpitAwake),
                cockpitLock = item.optBoolean("cockpitLock", current.ui.cockpitLock),
                hapticFeedback = item.optBoolean("hapticFeedback", current.ui.hapticFeedback),
                mapOrientation = enumOrFallback(item.optString("mapOrientation", null), current.ui.mapOrientation, MapOrientation.entries.toTypedArray()),
                autoFollowMap = item.optBoolean("autoFollowMap", current.ui.autoFollowMap),
                mapOfflineWifiOnly = item.optBoolean("mapOfflineWifiOnly", current.ui.mapOfflineWifiOnly),
                appCredentialLock = item.optBoolean("appCredentialLock", current.ui.appCredentialLock),
                backupReminderDays = item.optInt("backupReminderDays", current.ui.backupReminderDays).coerceIn(0, 365),
                exportTemplate = enumOrFallback(item.optString("exportTemplate", null), current.ui.exportTemplate, ExportTemplate.entries.toTypedArray()),
                photoLayout = enumOrFallback(item.optString("photoLayout", null), current.ui.photoLayout, PhotoLayout.entries.toTypedArray()),
                includeAllPhotosInPdf = item.optBoolean("includeAllPhotosInPdf", current.ui.includeAllPhotosInPdf),
                includeWeatherChartsInPdf = item.optBoolean("includeWeatherChartsInPdf", current.ui.includeWeatherChartsInPdf),
                includeStageMapsInPdf = item.optBoolean("includeStageMapsInPdf", current.ui.includeStageMapsInPdf)
            )
        } ?: current.ui
        // Going through update() persists the merged settings and emits them on state in one step.
        update(AppSettings(safety = safety, ui = ui))
        // The timestamp is restored only when the key is present, so an export without it leaves
        // the local value alone. This runs after update() as a separate preferences edit.
        if (json.has("lastBackupAt")) preferences.edit().putLong(KEY_LAST_BACKUP, json.optLong("lastBackupAt", 0L)).apply()
    }

    // Unknown or missing enum names fall back to the current value.
    private fun <T : Enum<T>> enumOrFallback(value: String?, fallback: T, values: Array<T>): T =
        value?.let { raw -> values.firstOrNull { it.name == raw } } ?: fallback

    /**
     * All fields go into one editor and one apply(). Doubles are stored as Float, so values can
     * lose precision: 0.1 reads back as about 0.10000000149. The last-backup key is not part of
     * this edit, so it is never overwritten here.
     */
    private fun write(settings: AppSettings) {
        val safety = settings.safety
        val ui = settings.ui
        preferences.edit()
            .putString(KEY_PROFILE, safety.profile.name)
            .putFloat(KEY_WIND, safety.strongWindKn.toFloat())
            .putFloat(KEY_GUST, safety.gustKn.toFloat())
            .putFloat(KEY_RAIN, safety.heavyRainMmH.toFloat())
            .putFloat(KEY_VISIBILITY, safety.poorVisibilityKm.toFloat())
            .putFloat(KEY_PRESSURE, safety.pressureDropHpa3h.toFloat())
            .putBoolean(KEY_IMGW, safety.officialImgwAlerts)
            .putBoolean(KEY_MOORED, safety.monitorWhileMoored)
            .putBoolean(KEY_SOUND, safety.audibleAlerts)
            .putBoolean(KEY_VIBRATION, safety.vibrationAlerts)
            .putBoolean(KEY_SPEECH, safety.spokenAlerts)
            .putString(KEY_THEME, ui.themeMode.name)
            .putBoolean(KEY_KEEP_AWAKE, ui.keepCockpitAwake)
            .putBoolean(KEY_COCKPIT_LOCK, ui.cockpitLock)
            .putBoolean(KEY_HAPTICS, ui.hapticFeedback)
            .putString(KEY_MAP_ORIENTATION, ui.mapOrientation.name)
            .putBoolean(KEY_MAP_FOLLOW, ui.autoFollowMap)
            .putBoolean(KEY_WIFI_ONLY, ui.mapOfflineWifiOnly)
            .putBoolean(KEY_APP_LOCK, ui.appCredentialLock)
            .putInt(KEY_BACKUP_DAYS, ui.backupReminderDays)
            .putString(KEY_EXPORT_TEMPLATE, ui.exportTemplate.name)
            .putString(KEY_PHOTO_LAYOUT, ui.photoLayout.name)
            .putBoolean(KEY_ALL_PHOTOS, ui.includeAllPhotosInPdf)
            .putBoolean(KEY_WEATHER_CHARTS, ui.includeWeatherChartsInPdf)
            .putBoolean(KEY_STAGE_MAPS, ui.includeStageMapsInPdf)
            .apply()
    }

    /**
     * Enums are stored by constant name, so a missing key or a name with no matching constant,
     * such as one left behind after a rename, yields the fallback.
     */
    private fun <T : Enum<T>> enumOrDefault(key: String, fallback: T, values: Array<T>): T =
        preferences.getString(key, null)?.let { raw ->
            values.firstOrNull { it.name == raw }
        } ?: fallback

    /**
     * Builds settings from stored values, using the defaults below for any key that is absent. The
     * numeric safety defaults of 20, 25, 6, 2 and 5 are the same as the STANDARD preset in
     * applySafetyProfile, which matches the default profile of STANDARD.
     */
    private fun read(): AppSettings {
        val safety = SafetySettings(
            profile = enumOrDefault(KEY_PROFILE, SafetyProfile.STANDARD, SafetyProfile.entries.toTypedArray()),
            strongWindKn = preferences.getFloat(KEY_WIND, 20f).toDouble(),
            gustKn = preferences.getFloat(KEY_GUST, 25f).toDouble(),
            heavyRainMmH = preferences.getFloat(KEY_RAIN, 6f).toDouble(),
            poorVisibilityKm = preferences.getFloat(KEY_VISIBILITY, 2f).toDouble(),
            pressureDropHpa3h = preferences.getFloat(KEY_PRESSURE, 5f).toDouble(),
            officialImgwAlerts = preferences.getBoolean(KEY_IMGW, true),
            monitorWhileMoored = preferences.getBoolean(KEY_MOORED, true),
            audibleAlerts = preferences.getBoolean(KEY_SOUND, true),
            vibrationAlerts = preferences.getBoolean(KEY_VIBRATION, true),
            spokenAlerts = preferences.getBoolean(KEY_SPEECH, false)
        )
        // The stored reminder interval is clamped to 0..365 on read, so an out-of-range value
        // already on disk, for example 1000, is loaded as 365.
        val ui = UiSettings(
            themeMode = enumOrDefault(KEY_THEME, ThemeMode.SYSTEM, ThemeMode.entries.toTypedArray()),
            keepCockpitAwake = preferences.getBoolean(KEY_KEEP_AWAKE, true),
            cockpitLock = preferences.getBoolean(KEY_COCKPIT_LOCK, false),
            hapticFeedback = preferences.getBoolean(KEY_HAPTICS, true),
            mapOrientation = enumOrDefault(KEY_MAP_ORIENTATION, MapOrientation.COURSE_UP, MapOrientation.entries.toTypedArray()),
            autoFollowMap = preferences.getBoolean(KEY_MAP_FOLLOW, true),
            mapOfflineWifiOnly = preferences.getBoolean(KEY_WIFI_ONLY, true),
            appCredentialLock = preferences.getBoolean(KEY_APP_LOCK, false),
            backupReminderDays = preferences.getInt(KEY_BACKUP_DAYS, 30).coerceIn(0, 365),
            exportTemplate = enumOrDefault(KEY_EXPORT_TEMPLATE, ExportTemplate.FULL, ExportTemplate.entries.toTypedArray()),
            photoLayout = enumOrDefault(KEY_PHOTO_LAYOUT, PhotoLayout.TWO, PhotoLayout.entries.toTypedArray()),
            includeAllPhotosInPdf = preferences.getBoolean(KEY_ALL_PHOTOS, true),
            includeWeatherChartsInPdf = preferences.getBoolean(KEY_WEATHER_CHARTS, true),
            includeStageMapsInPdf = preferences.getBoolean(KEY_STAGE_MAPS, true)
        )
        // Settings produced here are what the state flow holds until the first update().
        return AppSettings(safety, ui)
    }

    /**
     * These strings are the on-disk format. Renaming any of them makes read() ignore the old
     * stored value and fall back to its default. KEY_LAST_BACKUP is written only by
     * markBackupCreated and importJson.
     */
    companion object {
        private const val PREFS_NAME = "safety_settings"
        private const val KEY_PROFILE = "safety_profile"
        private const val KEY_WIND = "strong_wind_kn"
        private const val KEY_GUST = "gust_kn"
        private const val KEY_RAIN = "heavy_rain_mm_h"
        private const val KEY_VISIBILITY = "visibility_km"
        private const val KEY_PRESSURE = "pressure_drop_hpa"
        private const val KEY_IMGW = "imgw"
        private const val KEY_MOORED = "moored"
        private const val KEY_SOUND = "sound"
        private const val KEY_VIBRATION = "vibration"
        private const val KEY_SPEECH = "speech"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_KEEP_AWAKE = "keep_cockpit_awake"
        private const val KEY_COCKPIT_LOCK = "cockpit_lock"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_MAP_ORIENTATION = "map_orientation"
        private const val KEY_MAP_FOLLOW = "map_follow"
        private const val KEY_WIFI_ONLY = "offline_wifi_only"
        private const val KEY_APP_LOCK = "app_credential_lock"
        private const val KEY_BACKUP_DAYS = "backup_reminder_days"
        private const val KEY_LAST_BACKUP = "last_backup_at"
        private const val KEY_EXPORT_TEMPLATE = "export_template"
        private const val KEY_PHOTO_LAYOUT = "photo_layout"
        private const val KEY_ALL_PHOTOS = "pdf_all_photos"
        private const val KEY_WEATHER_CHARTS = "pdf_weather_charts"
        private const val KEY_STAGE_MAPS = "pdf_stage_maps"
    }
}
