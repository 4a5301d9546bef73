package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.ui.components.EmptyState
import pl.dorrivo.mojrejs.ui.components.SectionCard
import pl.dorrivo.mojrejs.ui.components.VoyageStatusChip

/** The voyages with their status; the active one on top with its cockpit and checklist. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    sailing: SailingState,
    onCreateVoyage: () -> Unit,
    onOpenVoyage: (Long) -> Unit,
    onOpenCockpit: () -> Unit,
    onOpenBoats: () -> Unit,
    onOpenWeather: () -> Unit,
    onOpenChecklist: (Long) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onOpenBoats) { Icon(Icons.Default.Sailing, "Łodzie") }
                    IconButton(onOpenWeather) { Icon(Icons.Default.Cloud, "Pogoda") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onCreateVoyage,
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("Nowy rejs") },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 112.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (sailing.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            sailing.activeVoyage?.let { active ->
                item(key = "hero") { HeroItemContent(active, sailing, onOpenCockpit, onOpenChecklist) }
            }
            if (sailing.voyages.isEmpty() && !sailing.loading) {
                item {
                    SectionCard {
                        EmptyState("Brak rejsów", "Zaplanuj pierwszy rejs, aby prowadzić dziennik.", Icons.Default.Explore) {
                            Button(onCreateVoyage) { Text("Nowy rejs") }
                        }
                    }
                }
            }
            items(sailing.voyages, key = { it.id }) { voyage ->
                Card(onClick = { onOpenVoyage(voyage.id) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(voyage.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            val route = listOf(voyage.startPort, voyage.endPort).filter { it.isNotBlank() }.joinToString(" → ")
                            if (route.isNotBlank()) Text(route, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "${Formatters.date(voyage.actualStart ?: voyage.plannedStart)} • ${Formatters.distance(voyage.totalDistanceM)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        VoyageStatusChip(voyage.status)
                    }
                }
            }
        }
    }
}
