package pl.dorrivo.mojrejs.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Pozycja nawigacji głównej: trasa, etykieta i ikona. */
internal data class TopDestination(val route: String, val label: String, val icon: ImageVector)
