/*
 * Hides the given content behind the device's own lock-screen confirmation, showing a locked
 * placeholder until the user confirms. When the gate is enabled and the device has a secure lock
 * screen, a credential-confirmation screen is launched automatically. A successful result switches
 * on the unlocked state and the content is shown. Both state flags are remembered per value of
 * enabled, so changing enabled resets them.
 */
package pl.dorrivo.mojrejs.ui.components

import android.app.Activity
import android.app.KeyguardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AppLockGate(enabled: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val keyguard = remember { context.getSystemService(KeyguardManager::class.java)!! }
    // Without the lock enabled or a secure lock screen there is nothing to confirm.
    val unlocked = remember(enabled) { mutableStateOf(!enabled || !keyguard.isDeviceSecure) }
    // True while a confirmation is running: set before launching and cleared when its result comes
    // back, so the screen is not launched twice.
    val launchAttempted = remember(enabled) { mutableStateOf(false) }
    // Any result other than RESULT_OK, such as cancelling, keeps the journal locked and enables
    // the unlock button again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> unlocked.value = result.resultCode == Activity.RESULT_OK; launchAttempted.value = false }

    fun requestUnlock() {
        val intent = keyguard.createConfirmDeviceCredentialIntent("Mój Rejs Mazury", "Potwierdź blokadę telefonu, aby otworzyć prywatny dziennik rejsów.")
        // With no confirmation intent returned, the content is unlocked directly.
        if (intent == null) unlocked.value = true else { launchAttempted.value = true; launcher.launch(intent) }
    }
    // Runs on first composition and whenever enabled or unlocked changes. After a cancel, unlocked
    // stays false, so the effect does not fire again, and unlocking is left to the button.
    LaunchedEffect(enabled, unlocked.value) { if (enabled && !unlocked.value && !launchAttempted.value) requestUnlock() }
    if (unlocked.value) content() else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.primary)
            Text("Dziennik jest zablokowany", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Dane pozostają w telefonie. Dostęp wymaga potwierdzenia blokady urządzenia.")
            Button(::requestUnlock, enabled = !launchAttempted.value) { Text("Odblokuj dziennik") }
        }
    }
}
