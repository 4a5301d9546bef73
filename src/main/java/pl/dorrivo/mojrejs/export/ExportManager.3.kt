package pl.dorrivo.mojrejs.export

import android.graphics.Bitmap
import java.util.Locale
import pl.dorrivo.mojrejs.domain.Formatters
import pl.dorrivo.mojrejs.domain.GeoUtils
import pl.dorrivo.mojrejs.model.MobStatus
import pl.dorrivo.mojrejs.model.PhotoLayout
import pl.dorrivo.mojrejs.model.VoyageDetails

class ExportManager {

    fun drawBoat(pdf: PdfReport, details: VoyageDetails) {
        // Without a boat, no boat page is added at all.
        val boat = details.boat ?: return
        pdf.newContentPage("Karta łodzi")
        // Without a dedicated boat photo, the first gallery photo is used as the header image.
        val photo = boat.photoPath ?: details.boatPhotos.firstOrNull()?.path
        // The caption joins only non-blank parts, so a blank model leaves just the name with no
        // dash.
        pdf.photo(photo, 210f, listOf(boat.name, boat.model).filter { it.isNotBlank() }.joinToString(" — "))
        // Only the filled-in boat facts are printed
        val facts = listOf(
            "Nazwa" to boat.name,
            "Model" to boat.model,
            "Rejestracja" to boat.registration,
            "Znak wywoławczy" to boat.callSign,
            "Port macierzysty" to boat.homePort,
            "Długość" to (boat.lengthM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Szerokość" to (boat.widthM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Zanurzenie" to (boat.draftM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Wysokość masztu" to (boat.mastHeightM?.let { "%.2f m".format(Locale.getDefault(), it) } ?: ""),
            "Silnik" to boat.engine,
            "Moc" to (boat.enginePowerKw?.let { "%.1f kW".format(Locale.getDefault(), it) } ?: ""),
            "Zbiornik paliwa" to (boat.fuelCapacityL?.let { "%.0f l".format(Locale.getDefault(), it) } ?: ""),
            "Zbiornik wody" to (boat.waterCapacityL?.let { "%.0f l".format(Locale.getDefault(), it) } ?: ""),
            "Powierzchnia żagli" to (boat.sailAreaM2?.let { "%.1f m²".format(Locale.getDefault(), it) } ?: ""),
            "Armator" to boat.ownerName,
            "Telefon armatora" to boat.ownerPhone,
            "Kontakt awaryjny" to boat.emergencyContact,
            "Polisa" to boat.insurancePolicy
        ).filter { it.second.isNotBlank() }
        pdf.twoColumnKeyValues(facts)
        listOf(
            "Wyposażenie bezpieczeństwa" to boat.safetyEquipment,
            "Uwagi serwisowe" to boat.serviceNotes,
            "Dokumenty" to boat.documentsNotes,
            "Uwagi" to boat.notes
        ).filter { it.second.isNotBlank() }.forEach { (title, text) ->
            pdf.section(title)
            pdf.paragraph(text)
        }
        if (details.boatPhotos.isNotEmpty()) {
            pdf.section("Galeria łodzi")
            pdf.photoGrid(details.boatPhotos.map { PhotoDescriptor(it.path, it.caption, it.createdAt) }, PhotoLayout.TWO)
        }
    }

    fun drawCrew(pdf: PdfReport, details: VoyageDetails) {
        val crew = details.crewMembers
        // The page is skipped only when there are no members and the free-text crew is blank. When
        // members exist, the free text is not printed.
        if (crew.isEmpty() && details.voyage.crew.isBlank()) return
        pdf.newContentPage("Załoga")
        if (crew.isEmpty()) {
            pdf.paragraph(details.voyage.crew)
            return
        }
        // Members are ordered by role ignoring case, and the stable sort keeps input order within
        // a role. Numbering follows this sorted order, not the stored order.
        crew.sortedBy { it.role.lowercase() }.forEachIndexed { index, member ->
            pdf.cardTitle("${index + 1}. ${member.name}", member.role)
            if (member.phone.isNotBlank()) pdf.keyValue("Telefon", member.phone)
            if (member.emergencyContact.isNotBlank()) pdf.keyValue("Kontakt awaryjny", member.emergencyContact)
            if (member.notes.isNotBlank()) pdf.paragraph(member.notes, indentPt = 12f)
            pdf.spacer(7f)
        }
    }

    fun drawStagesTable(pdf: PdfReport, details: VoyageDetails) {
        pdf.newContentPage("Etapy rejsu")
        if (details.stages.isEmpty()) {
            pdf.paragraph("Brak zapisanych etapów.")
            return
        }
        details.stages.forEach { stage ->
            val title = "Etap ${stage.sequence}: ${stage.startPlace.ifBlank { "start" }} → ${stage.endPlace.ifBlank { if (stage.endTime == null) "w toku" else "postój" }}"
            pdf.cardTitle(title, "${Formatters.dateTime(stage.startTime)} – ${stage.endTime?.let(Formatters::dateTime) ?: "w toku"}")
            pdf.metricRow(listOf(
                "Dystans" to Formatters.distance(stage.distanceM),
                "Czas w ruchu" to Formatters.duration(stage.movingDurationMs),
                "Maks." to Formatters.speed(stage.maxSpeedMps)
            ))
        }
    }

    fun drawStagesDetailed(pdf: PdfReport, details: VoyageDetails, stageMaps: Map<Long, Bitmap>) {
        // With no stages nothing is added, whereas the summary table still prints its own page
        // with a placeholder.
        if (details.stages.isEmpty()) return
        details.stages.forEach { stage ->
            pdf.newContentPage("Etap ${stage.sequence}")
            pdf.heading("${stage.startPlace.ifBlank { "Start" }} → ${stage.endPlace.ifBlank { if (stage.endTime == null) "W toku" else "Postój" }}")
            pdf.metricGrid(listOf(
                "Dystans" to Formatters.distance(stage.distanceM),
                "Czas w ruchu" to Formatters.duration(stage.movingDurationMs),
                "Prędkość maks." to Formatters.speed(stage.maxSpeedMps),
                "Start" to Formatters.dateTime(stage.startTime),
                "Koniec" to (stage.endTime?.let(Formatters::dateTime) ?: "w toku")
            ))
            // Track points are matched by stageId, so points from other stages never appear on
            // this stage's map.
            val stageTrack = details.track.filter { it.stageId == stage.id }
            pdf.map(stageMaps[stage.id], stageTrack, "Ślad etapu ${stage.sequence}", 260f)
            val stageEvents = details.events.filter { it.stageId == stage.id }
            if (stageEvents.isNotEmpty()) {
                pdf.section("Zdarzenia etapu")
                stageEvents.forEach { pdf.timelineItem(Formatters.time(it.occurredAt), it.title, it.notes) }
            }
        }
    }

    fun drawTimeline(pdf: PdfReport, details: VoyageDetails) {
        pdf.newContentPage("Oś czasu dziennika")
        val entries = mutableListOf<Timeline>()
        details.stages.forEach {
            entries += Timeline(it.startTime, "Wypłynięcie — etap ${it.sequence}", it.startPlace)
            it.endTime?.let { end -> entries += Timeline(end, "Zacumowanie — etap ${it.sequence}", it.endPlace) }
        }
        details.events.forEach { entries += Timeline(it.occurredAt, it.title, it.notes) }
        details.alerts.forEach { entries += Timeline(it.validFrom, "${it.severity.name}: ${it.title}", it.description) }
        details.mobIncidents.forEach { incident ->
            entries += Timeline(incident.startedAt, "MOB — alarm uruchomiony", coordinate(incident.targetLatitude, incident.targetLongitude))
            incident.resolvedAt?.let { resolved ->
                entries += Timeline(resolved, "MOB — ${if (incident.status == MobStatus.RECOVERED) "osoba podjęta" else "alarm anulowany"}", incident.notes)
            }
        }
        // sortedBy is stable, so entries with equal times keep insertion order: stages, then
        // events, alerts and MOB incidents. A departure and arrival at the same instant stay in
        // that order.
        val sorted = entries.sortedBy { it.time }
        // With no entries the placeholder is the only line, because the loop below does nothing.
        if (sorted.isEmpty()) pdf.paragraph("Brak wpisów.")
        sorted.forEach { pdf.timelineItem(Formatters.dateTime(it.time), it.title, it.detail) }
    }

    fun drawWeather(pdf: PdfReport, details: VoyageDetails) {
        // Once either list is non-empty, both sections are printed, and the warnings section falls
        // back to a placeholder.
        if (details.weatherHistory.isEmpty() && details.alerts.isEmpty()) return
        pdf.newContentPage("Pogoda i ostrzeżenia")
        // The chart needs at least two snapshots; a single one appears only in the register below.
        if (details.weatherHistory.size >= 2) {
            pdf.weatherChart(details.weatherHistory)
            pdf.spacer(12f)
        }
        pdf.section("Rejestr pomiarów modelowych")
        // Only the final 24 snapshots in list order are listed, while the chart above uses the
        // full history.
        details.weatherHistory.takeLast(24).forEach { snapshot ->
            pdf.compactRow(
                Formatters.dateTime(snapshot.capturedAt),
                "${Formatters.temperature(snapshot.temperatureC)} • wiatr ${Formatters.wind(snapshot.windSpeedKn)} ${GeoUtils.cardinalDirection(snapshot.windDirectionDeg)} • porywy ${Formatters.wind(snapshot.windGustKn)}"
            )
        }
        pdf.section("Ostrzeżenia")
        if (details.alerts.isEmpty()) pdf.paragraph("Brak ostrzeżeń zapisanych w okresie rejsu.")
        details.alerts.forEach { alert ->
            pdf.alert(alert.severity, alert.title, alert.description, "${Formatters.dateTime(alert.validFrom)} – ${Formatters.dateTime(alert.validTo)} • ${alert.source}")
        }
    }

}
