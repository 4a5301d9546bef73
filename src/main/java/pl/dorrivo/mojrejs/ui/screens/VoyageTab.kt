/*
 * Defines the voyage view's tabs, each pairing a Polish display label with a Material default
 * icon.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.ui.graphics.vector.ImageVector

/** Zakładki widoku rejsu. */
internal enum class VoyageTab(val label: String, val icon: ImageVector) {
    /**
     * Declared first, so SUMMARY has ordinal 0 and leads values(); reordering entries changes
     * every ordinal and the iteration order.
     */
    SUMMARY("Podsumowanie", Icons.Default.Dashboard),
    TIMELINE("Oś czasu", Icons.Default.Timeline),
    PHOTOS("Zdjęcia", Icons.Default.Collections),
    STATS("Statystyki", Icons.Default.QueryStats),
}
