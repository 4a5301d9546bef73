package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The menu of the remaining parts of the app; the actions come in the order MoreContent passes them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(
    onOpenBoats: () -> Unit,
    onOpenOfflineMaps: () -> Unit,
    onOpenChecklist: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val entries = listOf(
        Triple("Łodzie", Icons.Default.Sailing, onOpenBoats),
        Triple("Mapy offline", Icons.Default.DownloadForOffline, onOpenOfflineMaps),
        Triple("Checklista", Icons.Default.Checklist, onOpenChecklist),
        Triple("Kopia zapasowa", Icons.Default.Backup, onOpenBackup),
        Triple("Ustawienia", Icons.Default.Settings, onOpenSettings),
        Triple("Pozycja alarmowa", Icons.Default.Sos, onOpenEmergency),
        Triple("O aplikacji", Icons.Default.Info, onOpenAbout),
    )
    Scaffold(topBar = { TopAppBar(title = { Text("Więcej") }) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(entries, key = { it.first }) { (label, icon, onClick) ->
                Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
                    ListItem(
                        headlineContent = { Text(label, style = MaterialTheme.typography.titleMedium) },
                        leadingContent = { Icon(icon, null, tint = MaterialTheme.colorScheme.primary) },
                        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
        }
    }
}
