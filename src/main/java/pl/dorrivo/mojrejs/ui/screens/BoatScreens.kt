/*
 * Builds the boat list and the boat editor in Jetpack Compose, along with the small form pieces
 * the editor is made of. The list keeps no data of its own: it draws the boats it is given and
 * reports taps through callbacks. The editor holds each field as text or nullable state. When Save
 * is pressed it turns them into a Boat through boatValue and hands that Boat, the newly picked
 * main photo and the picked gallery images to onSave. Saved gallery photos arrive as BoatPhoto
 * items and each delete goes straight to onDeletePhoto, while deleting the boat itself first
 * passes through a confirmation dialog.
 */
package pl.dorrivo.mojrejs.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DirectionsBoat
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import pl.dorrivo.mojrejs.R
import pl.dorrivo.mojrejs.model.Boat
import pl.dorrivo.mojrejs.model.BoatPhoto
import pl.dorrivo.mojrejs.ui.components.AppSectionTitle
import pl.dorrivo.mojrejs.ui.components.DateTimeField
import pl.dorrivo.mojrejs.ui.components.LocalPhoto
import pl.dorrivo.mojrejs.ui.components.SectionCard as CardSection

/**
 * Shows boats as tappable cards, each reporting its id through onEdit, while the floating button
 * and the inline button on an empty list both call onAdd. The screen keeps no state and redraws
 * from boats whenever that list changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoatListScreen(
    boats: List<Boat>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (Long) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.boats_title), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAdd,
                icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                text = { Text(stringResource(R.string.boats_add)) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 108.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An empty list yields one item holding the hint text and a second add button wired to
            // the same onAdd as the floating one.
            if (boats.isEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.boats_empty), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Button(onClick = onAdd) { Text(stringResource(R.string.boats_add)) }
                    }
                }
            } else {
                // Items are keyed by boat id, so each card stays tied to its boat when the list is
                // reordered; LazyColumn requires these keys to be unique and throws if two boats
                // share an id.
                items(boats, key = { it.id }) { boat ->
                    OutlinedCard(onClick = { onEdit(boat.id) }, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(56.dp)) {
                                // A null or blank photo path shows the boat icon below instead.
                                val thumb = boat.photoPath
                                if (!thumb.isNullOrBlank()) {
                                    // The path string goes to Coil as the model, so it has to be
                                    // something Coil can load, such as a file path or a content
                                    // Uri string.
                                    AsyncImage(
                                        model = thumb,
                                        contentDescription = boat.name,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.padding(5.dp).clip(CircleShape)
                                    )
                                } else {
                                    Icon(Icons.Rounded.DirectionsBoat, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.padding(14.dp))
                                }
                            }
                            Spacer(Modifier.width(14.dp))
                            // Weight 1 gives the text column the width left after the thumbnail
                            // and spacer, which keeps the chevron at the end of the row and lets a
                            // long name ellipsize instead of pushing it out.
                            Column(Modifier.weight(1f)) {
                                Text(boat.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A blank model or registration is skipped rather than drawn as an
                                // empty line.
                                if (boat.model.isNotBlank()) {
                                    Text(boat.model, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // The length prints through Double's toString, so 12.0 shows
                                    // as "12.0 m" and 9.45 as "9.45 m"; a null length shows
                                    // nothing.
                                    boat.lengthM?.let { Text("${it} m", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }
                                    if (boat.registration.isNotBlank()) {
                                        Text(boat.registration, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                                    }
                                }
                            }
                            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Edits an existing boat, or a new one when existing is null. Typed values live here until Save,
 * which builds the Boat with boatValue and passes it to onSave together with selectedPrimary and
 * newGallery. selectedPrimary is null when no new main photo was picked, and newGallery is empty
 * when no images were picked. The delete action and its dialog appear only when onDelete is not
 * null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoatEditorScreen(
    existing: Boat?,
    gallery: List<BoatPhoto>,
    onBack: () -> Unit,
    onSave: (Boat, Uri?, List<Uri>) -> Unit,
    onUpdatePhoto: (BoatPhoto) -> Unit,
    onDeletePhoto: (BoatPhoto) -> Unit,
    onDelete: (() -> Unit)?
) {
    // Every form field is remembered with existing as its key. When the caller passes a Boat not
    // equal to the previous one, all fields start over from it and any unsaved typing is dropped.
    // For a new boat every text starts empty.
    var name by remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
    var model by remember(existing) { mutableStateOf(existing?.model.orEmpty()) }
    var registration by remember(existing) { mutableStateOf(existing?.registration.orEmpty()) }
    var callSign by remember(existing) { mutableStateOf(existing?.callSign.orEmpty()) }
    var homePort by remember(existing) { mutableStateOf(existing?.homePort.orEmpty()) }
    // Numbers are held as text: a stored 12.5 starts as "12.5", and a null value starts as an
    // empty field.
    var length by remember(existing) { mutableStateOf(existing?.lengthM?.toString().orEmpty()) }
    var width by remember(existing) { mutableStateOf(existing?.widthM?.toString().orEmpty()) }
    var draft by remember(existing) { mutableStateOf(existing?.draftM?.toString().orEmpty()) }
    var mast by remember(existing) { mutableStateOf(existing?.mastHeightM?.toString().orEmpty()) }
    var engine by remember(existing) { mutableStateOf(existing?.engine.orEmpty()) }
    var enginePower by remember(existing) { mutableStateOf(existing?.enginePowerKw?.toString().orEmpty()) }
    var fuelType by remember(existing) { mutableStateOf(existing?.fuelType.orEmpty()) }
    var fuelCapacity by remember(existing) { mutableStateOf(existing?.fuelCapacityL?.toString().orEmpty()) }
    var waterCapacity by remember(existing) { mutableStateOf(existing?.waterCapacityL?.toString().orEmpty()) }
    var sailArea by remember(existing) { mutableStateOf(existing?.sailAreaM2?.toString().orEmpty()) }
    var owner by remember(existing) { mutableStateOf(existing?.ownerName.orEmpty()) }
    var ownerPhone by remember(existing) { mutableStateOf(existing?.ownerPhone.orEmpty()) }
    var emergencyContact by remember(existing) { mutableStateOf(existing?.emergencyContact.orEmpty()) }
    var insurance by remember(existing) { mutableStateOf(existing?.insurancePolicy.orEmpty()) }
    // The two dates are held as the stored Long? values, null when unset, and are never turned
    // into text here.
    var insuranceExpiry by remember(existing) { mutableStateOf(existing?.insuranceExpiry) }
    var inspectionDue by remember(existing) { mutableStateOf(existing?.inspectionDue) }
    var safetyEquipment by remember(existing) { mutableStateOf(existing?.safetyEquipment.orEmpty()) }
    var serviceNotes by remember(existing) { mutableStateOf(existing?.serviceNotes.orEmpty()) }
    var documentsNotes by remember(existing) { mutableStateOf(existing?.documentsNotes.orEmpty()) }
    var notes by remember(existing) { mutableStateOf(existing?.notes.orEmpty()) }
    // These three have no key, so they outlive a change of existing; a pending photo pick or an
    // open delete dialog is kept when the Boat passed in changes.
    var selectedPrimary by remember { mutableStateOf<Uri?>(null) }
    var newGallery by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // GetContent yields null when the user cancels, which keeps an earlier selection.
    val primaryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedPrimary = uri
    }
    // Each pick replaces the pending list rather than adding to it, and keeps at most the first 20
    // images. Cancelling returns an empty list, which keeps the earlier picks.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) newGallery = uris.take(20)
    }

    // The title shows the stored name, not the one being typed, and falls back to the add label
    // for a new boat.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(existing?.name ?: stringResource(R.string.boats_add), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
                actions = {
                    if (onDelete != null) {
                        // The icon only opens the confirmation dialog below; nothing is deleted
                        // until its confirm button is pressed.
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Rounded.DeleteOutline, contentDescription = stringResource(R.string.common_delete))
                        }
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The preview shows the new pick when there is one and the stored photoPath
                    // otherwise, so picking changes only what is shown until Save hands the Uri to
                    // onSave.
                    PhotoField(
                        label = stringResource(R.string.boats_main_photo),
                        primaryUri = selectedPrimary,
                        fallbackUrl = existing?.photoPath,
                        onPick = { primaryPicker.launch("image/*") }
                    )
                    // Saved photos come from gallery and are deleted at once through
                    // onDeletePhoto, without waiting for Save, while newly picked images are only
                    // passed on at Save. The typed boat name serves as the content description for
                    // every thumbnail.
                    GalleryField(
                        label = stringResource(R.string.boats_gallery),
                        photos = gallery,
                        newUris = newGallery,
                        contentDescription = name,
                        onPick = { galleryPicker.launch("image/*") },
                        onDeletePhoto = onDeletePhoto
                    )
                }
            }
            item {
                SectionCard(stringResource(R.string.boats_identity)) {
                    // Only the name is required, and it alone decides whether the Save button is
                    // enabled.
                    FormField(stringResource(R.string.boats_name), name, { name = it }, required = true)
                    FormField(stringResource(R.string.boats_model), model, { model = it })
                    FormField(stringResource(R.string.boats_registration), registration, { registration = it })
                    FormField(stringResource(R.string.boats_call_sign), callSign, { callSign = it })
                    FormField(stringResource(R.string.boats_home_port), homePort, { homePort = it })
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    SectionCard(stringResource(R.string.boats_dimensions)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The field keeps the typed text, which is parsed only on save.
                            // Text that does not parse, such as a lone "." or "-" or a comma
                            // decimal like "1,5", saves as null. The same holds for every numeric
                            // field below.
                            FormField(stringResource(R.string.voyages_length), length, { length = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                            FormField(stringResource(R.string.boats_width), width, { width = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FormField(stringResource(R.string.voyages_draft), draft, { draft = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                            FormField(stringResource(R.string.boats_mast), mast, { mast = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                        }
                    }
                    SectionCard(stringResource(R.string.boats_propulsion)) {
                        FormField(stringResource(R.string.voyages_engine), engine, { engine = it })
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FormField(stringResource(R.string.boats_engine_power), enginePower, { enginePower = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                            // Fuel type is free text, so it keeps the default text keyboard and is
                            // trimmed, not parsed, on save.
                            FormField(stringResource(R.string.loc_fuel_type), fuelType, { fuelType = it }, Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FormField(stringResource(R.string.loc_vessel_fuel_liters), fuelCapacity, { fuelCapacity = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                            FormField(stringResource(R.string.boats_water_capacity), waterCapacity, { waterCapacity = it }, Modifier.weight(1f), keyboardType = KeyboardType.Decimal)
                        }
                        FormField(stringResource(R.string.boats_sail_area), sailArea, { sailArea = it }, keyboardType = KeyboardType.Decimal)
                    }
                }
            }
            item {
                SectionCard(stringResource(R.string.boats_owner_service)) {
                    FormField(stringResource(R.string.boats_owner), owner, { owner = it })
                    FormField(stringResource(R.string.boats_owner_phone), ownerPhone, { ownerPhone = it })
                    FormField(stringResource(R.string.boats_emergency_contact), emergencyContact, { emergencyContact = it })
                    FormField(stringResource(R.string.boats_insurance_policy), insurance, { insurance = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Dates skip parsing and go to boatValue as whatever Long? the date field
                        // last reported, with null meaning unset.
                        DateField(stringResource(R.string.boats_insurance_expiry), insuranceExpiry, { insuranceExpiry = it }, Modifier.weight(1f))
                        DateField(stringResource(R.string.boats_inspection_due), inspectionDue, { inspectionDue = it }, Modifier.weight(1f))
                    }
                    FormField(stringResource(R.string.boats_documents_notes), documentsNotes, { documentsNotes = it }, singleLine = false)
                }
            }
            item {
                SectionCard(stringResource(R.string.boats_equipment_notes)) {
                    // Multi-line fields start two lines tall, and the text field grows as more
                    // text is typed.
                    FormField(stringResource(R.string.boats_safety_equipment), safetyEquipment, { safetyEquipment = it }, singleLine = false)
                    FormField(stringResource(R.string.boats_service_notes), serviceNotes, { serviceNotes = it }, singleLine = false)
                    FormField(stringResource(R.string.loc_notes), notes, { notes = it }, singleLine = false)
                }
            }
            item {
                Button(
                    onClick = {
                        onSave(
                            boatValue(
                                existing = existing,
                                name = name,
                                model = model,
                                registration = registration,
                                callSign = callSign,
                                homePort = homePort,
                                length = length.toDoubleOrNull(),
                                width = width.toDoubleOrNull(),
                                draft = draft.toDoubleOrNull(),
                                mast = mast.toDoubleOrNull(),
                                engine = engine,
                                enginePower = enginePower.toDoubleOrNull(),
                                fuelType = fuelType,
                                fuelCapacity = fuelCapacity.toDoubleOrNull(),
                                waterCapacity = waterCapacity.toDoubleOrNull(),
                                sailArea = sailArea.toDoubleOrNull(),
                                owner = owner,
                                ownerPhone = ownerPhone,
                                emergencyContact = emergencyContact,
                                insurance = insurance,
                                insuranceExpiry = insuranceExpiry,
                                inspectionDue = inspectionDue,
                                safetyEquipment = safetyEquipment,
                                serviceNotes = serviceNotes,
                                documentsNotes = documentsNotes,
                                notes = notes
                            ),
                            selectedPrimary,
                            newGallery
                        )
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.common_save))
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows while confirmDelete is true. Confirming
    // closes it first and then calls onDelete; tapping outside it or pressing Cancel only closes
    // it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { Button(colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), onClick = { confirmDelete = false; onDelete?.invoke() }) { Text(stringResource(R.string.common_delete)) } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(stringResource(R.string.boats_delete_title)) },
            text = { Text(stringResource(R.string.boats_delete_message)) }
        )
    }
}

/**
 * Starts from existing, so its id and every field this form does not edit, such as the photo path,
 * are kept. A new boat takes Boat's defaults plus the given name. Text fields are trimmed, so "
 * Aurora " saves as "Aurora". Numbers and dates pass through unchanged, with no range check, so
 * negative or zero values are stored as entered.
 */
private fun boatValue(
    existing: Boat?,
    name: String,
    model: String,
    registration: String,
    callSign: String,
    homePort: String,
    length: Double?,
    width: Double?,
    draft: Double?,
    mast: Double?,
    engine: String,
    enginePower: Double?,
    fuelType: String,
    fuelCapacity: Double?,
    waterCapacity: Double?,
    sailArea: Double?,
    owner: String,
    ownerPhone: String,
    emergencyContact: String,
    insurance: String,
    insuranceExpiry: Long?,
    inspectionDue: Long?,
    safetyEquipment: String,
    serviceNotes: String,
    documentsNotes: String,
    notes: String
): Boat =
    (existing ?: Boat(name = name)).copy(
        name = name.trim(),
        model = model.trim(),
        registration = registration.trim(),
        callSign = callSign.trim(),
        homePort = homePort.trim(),
        lengthM = length,
        widthM = width,
        draftM = draft,
        mastHeightM = mast,
        engine = engine.trim(),
        enginePowerKw = enginePower,
        fuelType = fuelType.trim(),
        fuelCapacityL = fuelCapacity,
        waterCapacityL = waterCapacity,
        sailAreaM2 = sailArea,
        ownerName = owner.trim(),
        ownerPhone = ownerPhone.trim(),
        emergencyContact = emergencyContact.trim(),
        insurancePolicy = insurance.trim(),
        insuranceExpiry = insuranceExpiry,
        inspectionDue = inspectionDue,
        safetyEquipment = safetyEquipment.trim(),
        serviceNotes = serviceNotes.trim(),
        documentsNotes = documentsNotes.trim(),
        notes = notes.trim()
    )

/** A card with [title] above its fields. */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // CardSection is the import alias for the components SectionCard, needed because this function
    // has the same name. The title is drawn first, then the caller's content inside the same card.
    CardSection {
        AppSectionTitle(title)
        content()
    }
}

/** A text field; a [required] one marks its label with an asterisk. */
@Composable
fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so inside a Row with
    // weight(1f) the field fills its weighted share, and elsewhere it fills the full width.
    // Multi-line fields get at least two lines, single-line ones one.
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        label = { Text(if (required) "$label *" else label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

/** A date (and time) picked with the shared date field; null shows an empty field. */
@Composable
fun DateField(label: String, value: Long?, onChange: (Long?) -> Unit, modifier: Modifier = Modifier) {
    // All four arguments pass straight through, so value handling, null included, is whatever
    // DateTimeField does.
    DateTimeField(label, value, onChange, modifier)
}

/** The newly picked photo, else the stored one at [fallbackUrl], with a button that calls [onPick]. */
@Composable
fun PhotoField(label: String, primaryUri: Uri?, fallbackUrl: String?, onPick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        // A pick made in this editor, turned into a Uri string, wins over the stored path; with
        // neither, LocalPhoto receives null. The preview is 180 dp tall at full width.
        LocalPhoto(primaryUri?.toString() ?: fallbackUrl, Modifier.fillMaxWidth().height(180.dp), label)
        OutlinedButton(onClick = onPick) {
            Icon(Icons.Rounded.PhotoCamera, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Wybierz zdjęcie")
        }
    }
}

/**
 * Saved [photos], each with a delete button, then the picked [newUris] still to be saved, and a
 * button that calls [onPick]. A deleted photo leaves the row at once.
 */
@Composable
fun GalleryField(
    label: String,
    photos: List<BoatPhoto>,
    newUris: List<Uri>,
    contentDescription: String,
    onPick: () -> Unit,
    onDeletePhoto: (BoatPhoto) -> Unit
) {
    // Holds the ids of photos deleted here, so they are hidden at once, before the caller's photos
    // list changes. The set only grows while this field stays composed, so an id stays hidden even
    // if a photo with that id shows up in photos again.
    var deleted by remember { mutableStateOf(setOf<Long>()) }
    val shown = photos.filter { it.id !in deleted }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The count includes pending picks: 3 saved photos with one deleted and 2 new picks show
        // "(4)".
        Text("$label (${shown.size + newUris.size})", style = MaterialTheme.typography.titleMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown, key = { it.id }) { photo ->
                Box {
                    LocalPhoto(photo.path, Modifier.size(96.dp), contentDescription)
                    // The id is added to deleted before onDeletePhoto runs, so the thumbnail
                    // leaves the row on the next recomposition whatever the callback does.
                    IconButton(onClick = { deleted = deleted + photo.id; onDeletePhoto(photo) }, modifier = Modifier.align(Alignment.TopEnd)) {
                        Icon(Icons.Rounded.DeleteOutline, contentDescription = "Usuń zdjęcie", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
            // Pending picks have no key and no delete button. They sit by index, and the only way
            // to change them is to pick again, which replaces the whole list.
            items(newUris) { uri -> LocalPhoto(uri.toString(), Modifier.size(96.dp), contentDescription) }
        }
        OutlinedButton(onClick = onPick) {
            Icon(Icons.Rounded.AddPhotoAlternate, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Dodaj zdjęcia")
        }
    }
}
