package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** Jedno zdarzenie timeline'u. */
internal data class TimelineItem(
    val time: Long,
    val title: String,
    val text: String,
    val icon: ImageVector,
    /** id powiązanego zdarzenia, jeśli jest. */
    val eventId: Long?,
)
