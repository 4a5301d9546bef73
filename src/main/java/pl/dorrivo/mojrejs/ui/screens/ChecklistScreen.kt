package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.model.ChecklistItem
import pl.dorrivo.mojrejs.model.ChecklistKind
import pl.dorrivo.mojrejs.ui.components.SectionCard

/** The checklist of a voyage (or the general list): tick, add and delete items. */
@Composable
fun ChecklistScreen(
    title: String,
    items: List<ChecklistItem>,
    voyageId: Long?,
    boatId: Long?,
    onBack: () -> Unit,
    onSave: (ChecklistItem) -> Unit,
    onDelete: (Long) -> Unit,
) {
    var newLabel by rememberSaveable { mutableStateOf("") }
    val done = items.count { it.checked }
    SubScreen("Checklista", onBack) {
        item {
            SectionCard {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Text("Wykonano $done z ${items.size}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(newLabel, { newLabel = it }, Modifier.weight(1f), label = { Text("Nowa pozycja") }, singleLine = true)
                    IconButton(
                        onClick = {
                            onSave(ChecklistItem(voyageId = voyageId, boatId = boatId, kind = ChecklistKind.CUSTOM, label = newLabel.trim(), sortOrder = items.size))
                            newLabel = ""
                        },
                        enabled = newLabel.isNotBlank(),
                    ) { Icon(Icons.Default.Add, "Dodaj") }
                }
            }
        }
        items(items, key = { it.id }) { item ->
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(item.checked, { onSave(item.copy(checked = it)) })
                    Text(
                        item.label,
                        Modifier.weight(1f),
                        textDecoration = if (item.checked) TextDecoration.LineThrough else null,
                    )
                    IconButton({ onDelete(item.id) }) { Icon(Icons.Default.Delete, stringResource(R.string.common_delete)) }
                }
            }
        }
    }
}
