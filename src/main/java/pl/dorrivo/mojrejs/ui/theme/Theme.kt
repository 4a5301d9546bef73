package pl.dorrivo.mojrejs.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import pl.dorrivo.mojrejs.model.ThemeMode

// Navy and teal as in res/values/colors.xml (navy_900, navy_950, teal_500).
private val Navy900 = Color(0xFF0D2238)
private val Navy950 = Color(0xFF07131F)
private val Teal500 = Color(0xFF26A69A)

// Safety colours, the same shades the PDF export uses for RED and ORANGE alerts.
val DangerRed = Color(0xFFD93838)
val WarningOrange = Color(0xFFF28C28)
val SuccessGreen = Color(0xFF2E7D32)

private val LightColors = lightColorScheme(
    primary = Navy900,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E4F7),
    onPrimaryContainer = Navy900,
    secondary = Teal500,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC8ECE8),
    onSecondaryContainer = Color(0xFF00201D),
    tertiary = Teal500,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFC8ECE8),
    onTertiaryContainer = Color(0xFF00201D),
    error = DangerRed,
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7FD6CC),
    onPrimary = Color(0xFF00332E),
    primaryContainer = Color(0xFF1B3A57),
    onPrimaryContainer = Color(0xFFD3E4F7),
    secondary = Teal500,
    onSecondary = Color.White,
    tertiary = Color(0xFF9CCBF4),
    onTertiary = Navy950,
    tertiaryContainer = Color(0xFF1E4060),
    onTertiaryContainer = Color(0xFFD3E4F7),
    background = Navy950,
    onBackground = Color(0xFFE3EAF1),
    surface = Navy950,
    onSurface = Color(0xFFE3EAF1),
    surfaceVariant = Color(0xFF1A3047),
    onSurfaceVariant = Color(0xFFB9C7D6),
    surfaceContainer = Navy900,
    surfaceContainerHighest = Color(0xFF1A3047),
    error = Color(0xFFFFB4AB),
)

// High contrast for bright sunlight on deck: black on white with strong navy accents.
private val DeckColors = lightColorScheme(
    primary = Color.Black,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFEB3B),
    onPrimaryContainer = Color.Black,
    secondary = Navy900,
    onSecondary = Color.White,
    tertiary = Navy900,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFEB3B),
    onTertiaryContainer = Color.Black,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFEDEDED),
    onSurfaceVariant = Color.Black,
    outline = Color.Black,
    error = Color(0xFFB00020),
)

// Red on black, keeping the crew's night vision.
private val NightRedColors = darkColorScheme(
    primary = Color(0xFFFF5A4E),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF3A0A07),
    onPrimaryContainer = Color(0xFFFF8A80),
    secondary = Color(0xFFD84338),
    onSecondary = Color.Black,
    tertiary = Color(0xFFD84338),
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF3A0A07),
    onTertiaryContainer = Color(0xFFFF8A80),
    background = Color.Black,
    onBackground = Color(0xFFFF6E63),
    surface = Color.Black,
    onSurface = Color(0xFFFF6E63),
    surfaceVariant = Color(0xFF1E0605),
    onSurfaceVariant = Color(0xFFD0564C),
    surfaceContainer = Color(0xFF140403),
    surfaceContainerHighest = Color(0xFF1E0605),
    outline = Color(0xFF8C2A23),
    error = Color(0xFFFF8A80),
)

/** The app's Material 3 theme for the chosen [ThemeMode]; SYSTEM follows the phone's dark mode. */
@Composable
fun MojRejsTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val colors = when (themeMode) {
        ThemeMode.SYSTEM -> if (isSystemInDarkTheme()) DarkColors else LightColors
        ThemeMode.LIGHT -> LightColors
        ThemeMode.DARK -> DarkColors
        ThemeMode.DECK -> DeckColors
        ThemeMode.NIGHT_RED -> NightRedColors
    }
    MaterialTheme(colorScheme = colors, content = content)
}
