package pl.dorrivo.mojrejs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.dorrivo.mojrejs.ui.AppNavigation
import pl.dorrivo.mojrejs.ui.components.AppLockGate
import pl.dorrivo.mojrejs.ui.theme.MojRejsTheme

/** The launcher: the app's theme, the app lock, then the navigation with the home screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity in the Starting theme; the app theme replaces it.
        setTheme(R.style.Theme_MojRejsMazury)
        super.onCreate(savedInstanceState)
        val settingsState = (application as SailingApplication).container.settingsRepository.state
        setContent {
            val settings by settingsState.collectAsStateWithLifecycle()
            MojRejsTheme(settings.ui.themeMode) {
                AppLockGate(settings.ui.appCredentialLock) { AppNavigation() }
            }
        }
    }
}
