/*
 * Draws a white play-or-stop glyph whose shape follows a shared mutable Boolean. Because Content
 * reads the state's value, Compose redraws the icon whenever any holder of that state flips it.
 */
package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VoyageAnimationPlayIcon(
    private val isPlaying: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The stop glyph shows while playing and the play glyph while stopped, so the icon offers
        // the opposite action.
        val icon =
            if (isPlaying.value) {
                Icons.Filled.Stop
            } else {
                Icons.Filled.PlayArrow
            }

        // Padding is applied before size, so the 32 dp glyph sits in a 64 dp touch area (16 + 32 +
        // 16).
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(16.dp).size(32.dp),
            tint = Color.White,
        )
    }
}
