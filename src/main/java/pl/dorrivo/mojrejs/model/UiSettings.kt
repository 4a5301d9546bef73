/*
 * Bundles a set of preference values into one immutable data class, and every field has a default,
 * so UiSettings() with no arguments yields the full default set.
 */
package pl.dorrivo.mojrejs.model

/**
 * Changes are made through the generated copy(), which keeps every field not named;
 * backupReminderDays accepts any Int, including zero or negative, because the constructor applies
 * no bounds.
 */
data class UiSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val keepCockpitAwake: Boolean = true,
    val cockpitLock: Boolean = false,
    val hapticFeedback: Boolean = true,
    val mapOrientation: MapOrientation = MapOrientation.COURSE_UP,
    val autoFollowMap: Boolean = true,
    val mapOfflineWifiOnly: Boolean = true,
    val appCredentialLock: Boolean = false,
    val backupReminderDays: Int = 30,
    val exportTemplate: ExportTemplate = ExportTemplate.FULL,
    val photoLayout: PhotoLayout = PhotoLayout.TWO,
    val includeAllPhotosInPdf: Boolean = true,
    val includeWeatherChartsInPdf: Boolean = true,
    val includeStageMapsInPdf: Boolean = true,
)
