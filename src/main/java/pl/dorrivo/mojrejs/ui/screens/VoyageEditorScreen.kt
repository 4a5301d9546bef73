/*
 * Creates or edits a voyage as a form. The voyage's fields, the picked cover Uri and a structured
 * crew list live in remembered Compose states, and a LazyColumn of section cards reads and writes
 * them. When Save is pressed, buildVoyage merges the current field values into the existing
 * voyage, or into a fresh one, and passes it to onSave together with the cover Uri and crew list.
 * Crew rows are added through an AlertDialog and removed per row. Cover renders the preview image
 * or a letter placeholder, and BoatPicker delegates boat choice to SelectionField.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.CrewMember
import pl.dorrivo.mojrejs.model.Voyage
import pl.dorrivo.mojrejs.ui.components.SelectionField

/**
 * The form holds all edits locally and reports nothing upward until Save is pressed. onBack leaves
 * without saving, and onOpenBoats is only forwarded to the picker's manage button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoyageEditorScreen(
    existing: Voyage?,
    boats: List<Boat>,
    initialCrew: List<CrewMember>,
    onBack: () -> Unit,
    onSave: (voyage: Voyage, cover: Uri?, crew: List<CrewMember>) -> Unit,
    onOpenBoats: () -> Unit
) {
    // This is read on every recomposition, but only the initializers below use it. Default dates
    // therefore reflect the moment the state was first created for the current `existing`, not the
    // current time.
    val now = System.currentTimeMillis()
    // Every field state is keyed on `existing`, so passing a different voyage, or switching to
    // null, drops the unsaved edits and reloads from that value. A voyage equal to the previous
    // key keeps the edits.
    val title = remember(existing) { mutableStateOf(existing?.title ?: "") }
    // The start date uses a MutableLongState and the end date a MutableState<Long>, and
    // buildVoyage's parameter types mirror this mix. Changing either one means changing both
    // places.
    val plannedStart = remember(existing) { mutableLongStateOf(existing?.plannedStart ?: now) }
    // Without a stored end date the voyage defaults to three days.
    val plannedEnd = remember(existing) { mutableStateOf(existing?.plannedEnd ?: (now + 3 * 86_400_000L)) }
    // Null means no boat. An id missing from `boats` is still kept and saved, but selectedBoat
    // resolves to null and the picker shows "Nie wybrano".
    val boatId = remember(existing) { mutableStateOf(existing?.boatId) }
    val startPort = remember(existing) { mutableStateOf(existing?.startPort ?: "") }
    val endPort = remember(existing) { mutableStateOf(existing?.endPort ?: "") }
    val captain = remember(existing) { mutableStateOf(existing?.captain ?: "") }
    val purpose = remember(existing) { mutableStateOf(existing?.purpose ?: "") }
    // Free-text crew note stored in Voyage.crew. It is kept apart from the structured `crew` list
    // below, which travels to onSave as a separate argument.
    val legacyCrew = remember(existing) { mutableStateOf(existing?.crew ?: "") }
    val notes = remember(existing) { mutableStateOf(existing?.notes ?: "") }
    
    // Not keyed, so a picked cover survives a change of `existing`. Null means the stored cover
    // stays, and the preview falls back to existing?.coverPhotoPath.
    val coverUri = remember { mutableStateOf<Uri?>(null) }
    // Keyed on both the voyage id and the initialCrew list instance, so a new initialCrew from the
    // caller discards local additions and removals.
    val crew = remember(key1 = existing?.id, key2 = initialCrew) { mutableStateOf(initialCrew) }
    val addCrewDialog = remember { mutableStateOf(false) }

    // `GetContent` returns null on cancel, which keeps a cover picked earlier.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) coverUri.value = it }

    // Recomputed on every composition from the current boat list. It is null when no boat is
    // chosen or when the id is no longer in `boats`.
    val selectedBoat = boats.firstOrNull { it.id == boatId.value }

    // Save is enabled only with a non-blank title and an end not earlier than the start. Equal
    // timestamps pass, while an end 1 ms before the start fails, disabling Save and showing the
    // error text in the dates card.
    val valid = title.value.isNotBlank() && plannedEnd.value >= plannedStart.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "Nowy rejs" else "Edytuj rejs") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } }
            )
        }
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                SectionCard("Okładka") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A newly picked Uri takes precedence over the stored path. Cover accepts
                        // either because its model parameter is Any?.
                        val cover = coverUri.value ?: existing?.coverPhotoPath
                        // The clip keeps a cropped image inside the rounded 86 dp square.
                        Box(
                            Modifier.size(86.dp).clip(RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) { Cover(cover, title.value, boatName = null) }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { coverPicker.launch("image/*") }) {
                                Icon(Icons.Default.PhotoCamera, null)
                                Spacer(Modifier.width(6.dp))
                                Text("Wybierz zdjęcie")
                            }
                            Text(
                                "Zdjęcie bez tekstu — nazwę rejsu generuje aplikacja.",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            item {
                SectionCard("Termin i cel") {
                    // The title is stored untrimmed while typing and trimmed only in buildVoyage.
                    // A title of spaces alone still counts as blank for `valid`.
                    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Nazwa rejsu") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A null from DateField is ignored, so both dates always keep a value and
                        // `valid` never compares against a missing date.
                        DateField("Start", plannedStart.value, { it?.let { plannedStart.value = it } }, Modifier.weight(1f))
                        DateField("Koniec", plannedEnd.value, { it?.let { plannedEnd.value = it } }, Modifier.weight(1f))
                    }
                    // This mirrors the date half of `valid`, so the message appears exactly when
                    // that condition disables Save.
                    if (plannedEnd.value < plannedStart.value) Text("Data końca nie może być wcześniejsza.", color = MaterialTheme.colorScheme.error)
                    OutlinedTextField(purpose.value, { purpose.value = it }, Modifier.fillMaxWidth(), label = { Text("Cel wyjścia") }, minLines = 2)
                }
            }

            item {
                SectionCard("Jednostka pływająca") {
                    // Picking a boat only updates boatId. selectedBoat and the label text are then
                    // recomputed from it on the next composition.
                    BoatPicker(boats, boatId.value, { boatId.value = it }, onManage = onOpenBoats)
                    // The hint shows only when boatId resolves to a boat in the current list.
                    if (selectedBoat != null) {
                        Text("Dane rejestracyjne i eksploatacyjne jednostki pobierane są z bazy sprzętu.", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            item {
                SectionCard("Porty") {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(startPort.value, { startPort.value = it }, Modifier.weight(1f), label = { Text("Port wypływania") }, singleLine = true)
                        OutlinedTextField(endPort.value, { endPort.value = it }, Modifier.weight(1f), label = { Text("Port docelowy") }, singleLine = true)
                    }
                }
            }

            item {
                SectionCard("Załoga i kontakty (Plan pokładowy)") {
                    OutlinedTextField(
                        value = captain.value,
                        onValueChange = { captain.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nazwisko kpt. jachtu (o którego pytają)") },
                        singleLine = true,
                        leadingIcon = { Icon(Icons.Default.Shield, contentDescription = null) }
                    )
                    
                    // This fills the legacy free-text crew string, not the structured crew list
                    // shown below it.
                    OutlinedTextField(legacyCrew.value, { legacyCrew.value = it }, Modifier.fillMaxWidth(), label = { Text("Inne osoby na pokładzie (do poinformowania BOSMAN)") }, minLines = 3)
                    
                    Text("Dodatkowa zaawansowana żywa załoga", fontWeight = FontWeight.SemiBold)
                    if (crew.value.isEmpty()) Text("Brak członków załogi z uprawnieniami.", style = MaterialTheme.typography.bodySmall)
                    
                    // Each row's delete assigns a new list without the first element equal to
                    // `member`. With two equal members, one click removes only one of them.
                    for (member in crew.value) {
                        ListItem(
                            headlineContent = { Text(member.name + " (" + member.role + ")", fontWeight = FontWeight.Bold) },
                            supportingContent = {
                                Column {
                                    if (member.phone.isNotBlank()) Text("Tel: " + member.phone)
                                    // Rows show phone and emergency lines only when they are
                                    // non-blank, so a member with neither shows just the headline.
                                    if (member.emergencyContact.isNotBlank()) Text("Emergency: " + member.emergencyContact, color = MaterialTheme.colorScheme.error)
                                }
                            },
                            trailingContent = {
                                IconButton(onClick = { crew.value = crew.value - member }) { Icon(Icons.Default.Delete, null) }
                            }
                        )
                    }

                    // Opening the dialog only flips the flag, and the dialog itself is composed
                    // after the Scaffold.
                    FilledTonalButton(onClick = { addCrewDialog.value = true }) {
                        Icon(Icons.Default.PersonAdd, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Dodaj skompletowaną załogę")
                    }
                }
            }

            item {
                SectionCard("Notatki i załączniki") {
                    OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text("Plan rejsu, kontakty, niestandardowe informacje") }, minLines = 3)
                    Text("Załączniki (formULARZE BOSMAN, dzienniki):")
                    FilledTonalButton(onClick = {}) {
                        Icon(Icons.Default.AttachFile, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Wgraj i dołącz wymagane PDFy / Skany")
                    }
                }
            }

            item {
                // Field values are read inside onClick, so the saved voyage reflects the form at
                // the moment of the click rather than at composition.
                Button(
                    enabled = valid,
                    onClick = {
                        onSave(
                            buildVoyage(
                                existing, title, plannedStart, plannedEnd, boatId, startPort, endPort,
                                captain, purpose, legacyCrew, notes
                            ),
                            coverUri.value,
                            crew.value
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Zapisz profil rejsu") }
            }
        }
    }

    // The dialog's field states are remembered inside this branch, so they are discarded on close
    // and start empty, with the default role, each time the dialog opens.
    if (addCrewDialog.value) {
        val newName = remember { mutableStateOf("") }
        val newRole = remember { mutableStateOf("Załoga") }
        val newPhone = remember { mutableStateOf("") }
        val newEmergency = remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { addCrewDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    if (newName.value.isNotBlank()) {
                        // This runs only for a non-blank name; otherwise the dialog stays open. A
                        // new voyage has no id yet, so voyageId is 0L. A role left blank becomes
                        // "Załoga", and all fields are trimmed. Appending builds a new list, which
                        // triggers recomposition.
                        crew.value = crew.value + CrewMember(
                            voyageId = existing?.id ?: 0L,
                            name = newName.value.trim(),
                            role = newRole.value.trim().ifBlank { "Załoga" },
                            phone = newPhone.value.trim(),
                            emergencyContact = newEmergency.value.trim()
                        )
                        // The dialog closes only after a successful add, while Anuluj and a
                        // dismiss close it without changes.
                        addCrewDialog.value = false
                    }
                }) { Text("Potwierdź i dodaj") }
            },
            dismissButton = { TextButton(onClick = { addCrewDialog.value = false }) { Text("Anuluj") } },
            title = { Text("Szczegóły dodatkowego członka załogi") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newName.value,
                        onValueChange = { newName.value = it },
                        label = { Text("Pełne Imię i Nazwisko") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newRole.value,
                        onValueChange = { newRole.value = it },
                        label = { Text("Funkcja (np. 1. Oficer, Mechanik, Braża)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newPhone.value,
                        onValueChange = { newPhone.value = it },
                        label = { Text("Kontakt code + Telefon komórkowy") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = newEmergency.value,
                        onValueChange = { newEmergency.value = it },
                        label = { Text("Kontakt w nagłym wypadku") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }
}

/**
 * Starting from `existing` keeps every Voyage property the form does not edit, such as its id. For
 * a new voyage, a Voyage is built from the start date and title, and the form values are then
 * copied over it. The untrimmed title in that fallback is replaced by the trimmed one in copy, and
 * every text field is trimmed on save.
 */
private fun buildVoyage(
    existing: Voyage?,
    title: MutableState<String>,
    plannedStart: MutableLongState,
    plannedEnd: MutableState<Long>,
    boatId: MutableState<Long?>,
    startPort: MutableState<String>,
    endPort: MutableState<String>,
    captain: MutableState<String>,
    purpose: MutableState<String>,
    legacyCrew: MutableState<String>,
    notes: MutableState<String>
) = (existing ?: Voyage(plannedStart = plannedStart.value, title = title.value)).copy(
    title = title.value.trim(),
    plannedStart = plannedStart.value,
    plannedEnd = plannedEnd.value,
    boatId = boatId.value,
    startPort = startPort.value.trim(),
    endPort = endPort.value.trim(),
    captain = captain.value.trim(),
    purpose = purpose.value.trim(),
    crew = legacyCrew.value.trim(),
    notes = notes.value.trim()
)

// The cover is a newly picked Uri or a stored file path; without one, the title's first letter.
@Composable
private fun Cover(cover: Any?, title: String, boatName: String?) {
    // Any non-null model goes to Coil, with the title as its content description. Crop fills the
    // square without distortion.
    if (cover != null) {
        AsyncImage(model = cover, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.primaryContainer) {
            Box(contentAlignment = Alignment.Center) {
                // For "morze" this shows "M". A title that is empty or starts with a space yields
                // a blank first character, so it falls back to the boat name's first character,
                // and then to "⛵". The editor always passes boatName = null, so there it shows the
                // emoji.
                Text(title.take(1).uppercase().ifBlank { boatName?.take(1) ?: "⛵" }, style = MaterialTheme.typography.headlineMedium)
            }
        }
    }
}

@Composable
private fun BoatPicker(boats: List<Boat>, selectedId: Long?, onSelected: (Long?) -> Unit, onManage: () -> Unit) {
    // The label shows the selected boat's name, or "Nie wybrano" when selectedId matches no boat.
    // A selection reports that boat's id through onSelected.
    SelectionField(
        "Łódź",
        boats.firstOrNull { it.id == selectedId }?.name ?: "Nie wybrano",
        boats,
        { it.name },
        { onSelected(it.id) },
        Modifier.fillMaxWidth()
    )
    // Both labels call the same onManage; only the text changes depending on whether any boats
    // exist.
    TextButton(onClick = onManage) { Text(if (boats.isEmpty()) "Dodaj łódź" else "Zarządzaj łodziami") }
}
