package pl.dorrivo.mojrejs.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import kotlin.jvm.functions.Function3
import pl.dorrivo.mojrejs.ui.components.FormComponentsKt
import pl.dorrivo.mojrejs.ui.components.ComponentsKt

/**
 * Content of one lazy-list item that renders the owner, documents and deadlines card. The seven
 * states are owned by the caller, and every edit is written straight into them, so the caller sees
 * each keystroke or date change with no separate save step.
 */
class BoatEditorItem(
    private val owner: MutableState<String>,
    private val insurance: MutableState<String>,
    private val documentsNotes: MutableState<String>,
    private val ownerPhone: MutableState<String>,
    private val emergencyContact: MutableState<String>,
    private val insuranceExpiry: MutableState<Long?>,
    private val inspectionDue: MutableState<Long?>
): Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The changed flags come from the caller. Apart from the skip check, this body never reads the
     * item scope.
     */
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        ComposerKt.sourceInformation(composer, "C192@12780L1258,192@12768L1270:BoatScreens.kt#gy4eoe")
        // The body is skipped only when the masked flags equal 16 and the composer allows
        // skipping. Any other combination re-runs the whole card, and the early return also skips
        // the trace start, so no trace end is owed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                2092619193,
                changed,
                -1,
                "pl.dorrivo.mojrejs.ui.screens.BoatEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BoatScreens.kt:192)"
            )
        }
        // The card content lambda is remembered under a fixed key, so recompositions reuse it
        // instead of building a new one each time.
        ComponentsKt.SectionCard(
            null,
            false,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -1152489182,
                true,
                { _: ColumnScope, sectionComposer: Composer, sectionChanged: Int ->
                    ComposerKt.sourceInformation(
                        sectionComposer,
                        "C193@12802L47,194@12895L14,194@12870L118,195@13009L314,196@13373L18,196@13344L128,197@13493L354,201@13902L23,201@13868L152:BoatScreens.kt#gy4eoe"
                    )
                    // Unlike the outer skip, this one uses an else branch, so the trace end below
                    // runs only when the body actually ran.
                    if ((sectionChanged and 17) == 16 && sectionComposer.skipping) {
                        sectionComposer.skipToGroupEnd()
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                -1152489182,
                                sectionChanged,
                                -1,
                                "pl.dorrivo.mojrejs.ui.screens.BoatEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BoatScreens.kt:193)"
                            )
                        }
                        ComponentsKt.AppSectionTitle("Armator, dokumenty i terminy", null, null, null, sectionComposer, 6, 14)

                        val boatOwner = owner.value
                        val ownerModifier = SizeKt.fillMaxWidth(Modifier, 1f)
                        // Every start of a replace group must be matched by the end below it. An
                        // early exit between them would leave the slot table unbalanced.
                        sectionComposer.startReplaceGroup(766305182)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        // The setter lambda is rebuilt only when the state object itself changes,
                        // or on first composition when nothing is remembered yet. Otherwise the
                        // same instance is handed back, so the text field gets an identical
                        // callback on every pass.
                        val ownerChanged = sectionComposer.changed(owner)
                        var onOwnerChange = sectionComposer.rememberedValue()
                        if (ownerChanged || onOwnerChange === Composer.Empty) {
                            onOwnerChange = { value: String -> owner.value = value }
                            sectionComposer.updateRememberedValue(onOwnerChange)
                        }
                        sectionComposer.endReplaceGroup()
                        OutlinedTextFieldKt.OutlinedTextField(
                            boatOwner, onOwnerChange as (String) -> Unit, ownerModifier, false, false, null,
                            `ComposableSingletons$BoatScreensKt`.INSTANCE.`getLambda_19$app_debug`(),
                            null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null,
                            sectionComposer, 1573248, 0, 0, 8388536
                        )

                        // Owner phone and emergency contact share one row
                        val contactArrangement = Arrangement.spacedBy(Dp(8f))
                        // These lines lay out a Row by hand. Each of the five marker starts here
                        // is matched by one of the five marker ends after the second field, and
                        // startReusableNode is matched by endNode.
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
                        )
                        val contactPolicy: MeasurePolicy =
                            RowKt.rowMeasurePolicy(contactArrangement, Alignment.Top, sectionComposer, 6)
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                        )
                        val contactKeyHash = ComposablesKt.getCurrentCompositeKeyHash(sectionComposer, 0)
                        val contactLocals: CompositionLocalMap = sectionComposer.currentCompositionLocalMap
                        val contactRowModifier = ComposedModifierKt.materializeModifier(sectionComposer, Modifier)
                        val contactConstructor = ComposeUiNode.Constructor
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                        )
                        // If the current applier is the wrong kind, invalidApplier reports it
                        // before any node is created.
                        if (sectionComposer.applier !is Applier<*>) {
                            ComposablesKt.invalidApplier()
                        }
                        sectionComposer.startReusableNode()
                        // On first composition a new layout node is created. On later passes the
                        // existing node is reused and only its properties are updated.
                        if (sectionComposer.inserting) {
                            sectionComposer.createNode(contactConstructor)
                        } else {
                            sectionComposer.useNode()
                        }
                        val contactUpdater = Updater<ComposeUiNode>(sectionComposer)
                        contactUpdater.set(contactPolicy, ComposeUiNode.SetMeasurePolicy)
                        contactUpdater.set(contactLocals, ComposeUiNode.SetResolvedCompositionLocals)
                        val setContactKeyHash = ComposeUiNode.SetCompositeKeyHash
                        // The key hash is pushed to the node only when the node is new or the hash
                        // differs from the remembered one. This spares a node update on ordinary
                        // recompositions.
                        if (sectionComposer.inserting || sectionComposer.rememberedValue() != contactKeyHash) {
                            sectionComposer.updateRememberedValue(contactKeyHash)
                            sectionComposer.apply(contactKeyHash, setContactKeyHash)
                        }
                        contactUpdater.set(contactRowModifier, ComposeUiNode.SetModifier)
                        ComposerKt.sourceInformationMarkerStart(sectionComposer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                        val contactScope: RowScope = RowScopeInstance
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, 579227030,
                            "C195@13097L19,195@13067L120,195@13225L25,195@13189L132:BoatScreens.kt#gy4eoe"
                        )

                        val boatOwnerPhone = ownerPhone.value
                        // Both fields carry weight 1, so they split the row width equally after
                        // the 8dp gap. For example, a 328dp row gives (328 - 8) / 2 = 160dp per
                        // field.
                        val ownerPhoneModifier = with(contactScope) { Modifier.weight(1f) }
                        sectionComposer.startReplaceGroup(-1920977182)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        // Same remember pattern as the owner field. The key is the phone state, so
                        // swapping that state object rebinds the callback.
                        val ownerPhoneChanged = sectionComposer.changed(ownerPhone)
                        var onOwnerPhoneChange = sectionComposer.rememberedValue()
                        if (ownerPhoneChanged || onOwnerPhoneChange === Composer.Empty) {
                            onOwnerPhoneChange = { value: String -> ownerPhone.value = value }
                            sectionComposer.updateRememberedValue(onOwnerPhoneChange)
                        }
                        sectionComposer.endReplaceGroup()
                        OutlinedTextFieldKt.OutlinedTextField(
                            boatOwnerPhone, onOwnerPhoneChange as (String) -> Unit, ownerPhoneModifier, false, false, null,
                            `ComposableSingletons$BoatScreensKt`.INSTANCE.`getLambda_20$app_debug`(),
                            null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null,
                            sectionComposer, 1572864, 0, 0, 8388536
                        )

                        val boatEmergencyContact = emergencyContact.value
                        val emergencyContactModifier = with(contactScope) { Modifier.weight(1f) }
                        sectionComposer.startReplaceGroup(-1920973080)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        // Keyed on the emergency contact state. The callback writes only to that
                        // state, never to the phone state next to it.
                        val emergencyContactChanged = sectionComposer.changed(emergencyContact)
                        var onEmergencyContactChange = sectionComposer.rememberedValue()
                        if (emergencyContactChanged || onEmergencyContactChange === Composer.Empty) {
                            onEmergencyContactChange = { value: String -> emergencyContact.value = value }
                            sectionComposer.updateRememberedValue(onEmergencyContactChange)
                        }
                        sectionComposer.endReplaceGroup()
                        OutlinedTextFieldKt.OutlinedTextField(
                            boatEmergencyContact, onEmergencyContactChange as (String) -> Unit, emergencyContactModifier,
                            false, false, null,
                            `ComposableSingletons$BoatScreensKt`.INSTANCE.`getLambda_21$app_debug`(),
                            null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null,
                            sectionComposer, 1572864, 0, 0, 8388536
                        )
                        // Closing order mirrors the opening order: the two inner markers first,
                        // then endNode, then the three outer markers.
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        sectionComposer.endNode()
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)

                        val boatInsurance = insurance.value
                        val insuranceModifier = SizeKt.fillMaxWidth(Modifier, 1f)
                        sectionComposer.startReplaceGroup(766320482)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        // Keyed on the insurance state, like the other text fields.
                        val insuranceChanged = sectionComposer.changed(insurance)
                        var onInsuranceChange = sectionComposer.rememberedValue()
                        if (insuranceChanged || onInsuranceChange === Composer.Empty) {
                            onInsuranceChange = { value: String -> insurance.value = value }
                            sectionComposer.updateRememberedValue(onInsuranceChange)
                        }
                        sectionComposer.endReplaceGroup()
                        OutlinedTextFieldKt.OutlinedTextField(
                            boatInsurance, onInsuranceChange as (String) -> Unit, insuranceModifier, false, false, null,
                            `ComposableSingletons$BoatScreensKt`.INSTANCE.`getLambda_22$app_debug`(),
                            null, null, null, null, null, null, false, null, null, null, false, 0, 0, null, null, null,
                            sectionComposer, 1573248, 0, 0, 8388536
                        )

                        // Insurance expiry and inspection due dates share one row
                        val datesArrangement = Arrangement.spacedBy(Dp(8f))
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo"
                        )
                        val datesPolicy: MeasurePolicy =
                            RowKt.rowMeasurePolicy(datesArrangement, Alignment.Top, sectionComposer, 6)
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                        )
                        // The second row repeats the node setup of the contact row with its own
                        // policy, key hash and modifier.
                        val datesKeyHash = ComposablesKt.getCurrentCompositeKeyHash(sectionComposer, 0)
                        val datesLocals: CompositionLocalMap = sectionComposer.currentCompositionLocalMap
                        val datesRowModifier = ComposedModifierKt.materializeModifier(sectionComposer, Modifier)
                        val datesConstructor = ComposeUiNode.Constructor
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                        )
                        if (sectionComposer.applier !is Applier<*>) {
                            ComposablesKt.invalidApplier()
                        }
                        sectionComposer.startReusableNode()
                        if (sectionComposer.inserting) {
                            sectionComposer.createNode(datesConstructor)
                        } else {
                            sectionComposer.useNode()
                        }
                        val datesUpdater = Updater<ComposeUiNode>(sectionComposer)
                        datesUpdater.set(datesPolicy, ComposeUiNode.SetMeasurePolicy)
                        datesUpdater.set(datesLocals, ComposeUiNode.SetResolvedCompositionLocals)
                        val setDatesKeyHash = ComposeUiNode.SetCompositeKeyHash
                        if (sectionComposer.inserting || sectionComposer.rememberedValue() != datesKeyHash) {
                            sectionComposer.updateRememberedValue(datesKeyHash)
                            sectionComposer.apply(datesKeyHash, setDatesKeyHash)
                        }
                        datesUpdater.set(datesRowModifier, ComposeUiNode.SetModifier)
                        ComposerKt.sourceInformationMarkerStart(sectionComposer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                        val datesScope: RowScope = RowScopeInstance
                        ComposerKt.sourceInformationMarkerStart(
                            sectionComposer, 579730842,
                            "C198@13624L24,198@13575L116,199@13760L22,199@13716L109:BoatScreens.kt#gy4eoe"
                        )

                        // The state may hold null, meaning no date set, and it is passed to
                        // DateTimeField as is.
                        val boatInsuranceExpiry = insuranceExpiry.value
                        sectionComposer.startReplaceGroup(-1920960313)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        val insuranceExpiryChanged = sectionComposer.changed(insuranceExpiry)
                        var onInsuranceExpiryChange = sectionComposer.rememberedValue()
                        if (insuranceExpiryChanged || onInsuranceExpiryChange === Composer.Empty) {
                            // The callback takes a non-null Long. Through this field the state can
                            // only be set to a date, never cleared back to null.
                            onInsuranceExpiryChange = { value: Long -> insuranceExpiry.value = value }
                            sectionComposer.updateRememberedValue(onInsuranceExpiryChange)
                        }
                        sectionComposer.endReplaceGroup()
                        // Both date fields use weight 1, so they take equal halves of the row, as
                        // the contact fields do.
                        FormComponentsKt.DateTimeField(
                            "Wa\u017cno\u015b\u0107 polisy", boatInsuranceExpiry, onInsuranceExpiryChange as (Long) -> Unit,
                            with(datesScope) { Modifier.weight(1f) }, false, false, null,
                            sectionComposer, 24582, 96
                        )

                        val boatInspectionDue = inspectionDue.value
                        sectionComposer.startReplaceGroup(-1920955963)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        val inspectionDueChanged = sectionComposer.changed(inspectionDue)
                        var onInspectionDueChange = sectionComposer.rememberedValue()
                        if (inspectionDueChanged || onInspectionDueChange === Composer.Empty) {
                            // Keyed on the inspection state only, so a new insurance expiry state
                            // does not rebind this callback.
                            onInspectionDueChange = { value: Long -> inspectionDue.value = value }
                            sectionComposer.updateRememberedValue(onInspectionDueChange)
                        }
                        sectionComposer.endReplaceGroup()
                        FormComponentsKt.DateTimeField(
                            "Przegl\u0105d do", boatInspectionDue, onInspectionDueChange as (Long) -> Unit,
                            with(datesScope) { Modifier.weight(1f) }, false, false, null,
                            sectionComposer, 24582, 96
                        )
                        // The same five marker ends and one endNode close the date row, in the
                        // same order as the contact row.
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        sectionComposer.endNode()
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)
                        ComposerKt.sourceInformationMarkerEnd(sectionComposer)

                        val boatDocumentsNotes = documentsNotes.value
                        val documentsNotesModifier = SizeKt.fillMaxWidth(Modifier, 1f)
                        sectionComposer.startReplaceGroup(766337415)
                        ComposerKt.sourceInformation(sectionComposer, "CC(remember):BoatScreens.kt#9igjgp")
                        // Keyed on the notes state. The notes field is full width and sits outside
                        // both rows.
                        val documentsNotesChanged = sectionComposer.changed(documentsNotes)
                        var onDocumentsNotesChange = sectionComposer.rememberedValue()
                        if (documentsNotesChanged || onDocumentsNotesChange === Composer.Empty) {
                            onDocumentsNotesChange = { value: String -> documentsNotes.value = value }
                            sectionComposer.updateRememberedValue(onDocumentsNotesChange)
                        }
                        sectionComposer.endReplaceGroup()
                        // Notes field shows at least two lines
                        OutlinedTextFieldKt.OutlinedTextField(
                            boatDocumentsNotes, onDocumentsNotesChange as (String) -> Unit, documentsNotesModifier,
                            false, false, null,
                            `ComposableSingletons$BoatScreensKt`.INSTANCE.`getLambda_23$app_debug`(),
                            null, null, null, null, null, null, false, null, null, null, false, 0, 2, null, null, null,
                            sectionComposer, 1573248, 805306368, 0, 7864248
                        )
                        // Ends the trace started at the top of this lambda. It runs only when
                        // tracing is active, matching the guarded start.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    }
                }, composer, 54
            ),
            composer,
            3072,
            7
        )
        // Ends the outer trace. When the body was skipped this line is never reached, which
        // matches the skipped start.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
