/*
 * Turns model enum values into Polish display labels and Material icons, picks an icon for a WMO
 * weather code, and formats byte counts for display. Each enum mapper is a `when` used as a value
 * with no else branch, so it must cover every constant. Adding a constant to EventType,
 * WaypointType or the other enums stops compilation until a branch is added here. The label and
 * icon functions for one enum are separate, so a new constant needs a branch in each.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CrisisAlert
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector
import pl.dorrivo.mojrejs.model.EventType
import pl.dorrivo.mojrejs.model.ExportTemplate
import pl.dorrivo.mojrejs.model.PhotoLayout
import pl.dorrivo.mojrejs.model.SafetyProfile
import pl.dorrivo.mojrejs.model.ThemeMode
import pl.dorrivo.mojrejs.model.WaypointType

fun eventTypeLabel(type: EventType) = when (type) {
    EventType.PORT -> "Port / przystań"
    EventType.ANCHORAGE -> "Kotwicowisko"
    EventType.PHOTO -> "Zdjęcie"
    EventType.NOTE -> "Notatka"
    EventType.WEATHER -> "Zmiana pogody"
    EventType.LOCK -> "Śluza"
    EventType.BRIDGE -> "Most / przejście"
    EventType.FUEL -> "Tankowanie"
    EventType.FAILURE -> "Awaria"
    EventType.MOB -> "MOB"
    EventType.MAINTENANCE -> "Serwis / obsługa"
    EventType.CREW_CHANGE -> "Zmiana załogi"
    EventType.CHECKLIST -> "Checklista"
    EventType.OTHER -> "Inne"
}

/**
 * PORT and ANCHORAGE use the same Anchor and GpsFixed icons as in waypointIcon below, so events
 * and waypoints of the same kind look alike.
 */
fun eventIcon(type: EventType): ImageVector = when (type) {
    EventType.PORT -> Icons.Default.Anchor
    EventType.ANCHORAGE -> Icons.Default.GpsFixed
    EventType.PHOTO -> Icons.Default.PhotoCamera
    EventType.NOTE -> Icons.Default.EditNote
    EventType.WEATHER -> Icons.Default.Thunderstorm
    EventType.LOCK -> Icons.Default.Lock
    EventType.BRIDGE -> Icons.Default.Route
    EventType.FUEL -> Icons.Default.LocalGasStation
    EventType.FAILURE -> Icons.Default.Build
    EventType.MOB -> Icons.Default.CrisisAlert
    EventType.MAINTENANCE -> Icons.Default.Handyman
    EventType.CREW_CHANGE -> Icons.Default.Group
    EventType.CHECKLIST -> Icons.Default.Checklist
    EventType.OTHER -> Icons.Default.Bookmark
}

fun waypointLabel(type: WaypointType) = when (type) {
    WaypointType.WAYPOINT -> "Punkt trasy"
    WaypointType.PORT -> "Port"
    WaypointType.ANCHORAGE -> "Kotwicowisko"
    WaypointType.FAVORITE -> "Ulubione miejsce"
    WaypointType.HAZARD -> "Przeszkoda / uwaga"
}

/**
 * Keep these icons in step with eventIcon for the shared PORT and ANCHORAGE kinds.
 */
fun waypointIcon(type: WaypointType): ImageVector = when (type) {
    WaypointType.WAYPOINT -> Icons.Default.NearMe
    WaypointType.PORT -> Icons.Default.Anchor
    WaypointType.ANCHORAGE -> Icons.Default.GpsFixed
    WaypointType.FAVORITE -> Icons.Default.Star
    WaypointType.HAZARD -> Icons.Default.Warning
}

fun themeLabel(mode: ThemeMode) = when (mode) {
    ThemeMode.SYSTEM -> "Zgodny z telefonem"
    ThemeMode.LIGHT -> "Dzienny"
    ThemeMode.DARK -> "Ciemny"
    ThemeMode.DECK -> "Pokładowy — wysoki kontrast"
    ThemeMode.NIGHT_RED -> "Nocny czerwony"
}

fun safetyProfileLabel(profile: SafetyProfile) = when (profile) {
    SafetyProfile.FAMILY -> "Rodzinny — wcześniejsze alarmy"
    SafetyProfile.STANDARD -> "Standardowy"
    SafetyProfile.SPORT -> "Sportowy — wyższe progi"
    SafetyProfile.CUSTOM -> "Własne ustawienia"
}

fun exportTemplateLabel(template: ExportTemplate) = when (template) {
    ExportTemplate.SUMMARY -> "Raport skrócony"
    ExportTemplate.FULL -> "Pełny dziennik"
    ExportTemplate.ALBUM -> "Album rejsu"
}

fun photoLayoutLabel(layout: PhotoLayout) = when (layout) {
    PhotoLayout.ONE -> "Jedno zdjęcie na stronę"
    PhotoLayout.TWO -> "Dwa zdjęcia na stronę"
    PhotoLayout.FOUR -> "Cztery zdjęcia na stronę"
}

/** Ikona dla kodu pogody WMO. */
fun weatherIcon(code: Int?) = when (code) {
    // The parameter is nullable. A null code and any code not listed here, such as 71, fall
    // through to CloudQueue.
    0 -> Icons.Default.WbSunny
    1, 2, 3 -> Icons.Default.Cloud
    // Codes 45 and 48 deliberately get the same Cloud icon as 1–3 rather than an icon of their
    // own.
    45, 48 -> Icons.Default.Cloud
    95, 96, 99 -> Icons.Default.Thunderstorm
    51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> Icons.Default.WaterDrop
    else -> Icons.Default.CloudQueue
}

/**
 * Units step by 1024 and the value is divided as a Double, so fractions are kept: 1572864 gives
 * "1.5 MB" and 1610612736 gives "1.5 GB". String.format uses the default locale, so the decimal
 * separator may be a comma.
 */
fun formatBytes(bytes: Long): String = when {
    bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
    bytes >= 1024L * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.0f kB".format(bytes / 1024.0)
}
