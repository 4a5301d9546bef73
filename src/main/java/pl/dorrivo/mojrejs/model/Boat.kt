package pl.dorrivo.mojrejs.model

/**
 * Jednostka pływająca.
 *
 * Pola z `= ""` / `= null` mają domyślne wartości — dzięki temu nie trzeba
 * wypełniać wszystkiego naraz (`createdAt` ustawia się samo: czas "teraz").
 */
data class Boat(
    val id: Long = 0,
    val name: String,
    val model: String = "",
    val registration: String = "",          // nr rejestracyjny / żaglowy
    val homePort: String = "",              // port macierzysty
    val lengthM: Double? = null,            // długość, metry
    val widthM: Double? = null,             // szerokość, metry
    val draftM: Double? = null,             // zanurzenie, metry
    val mastHeightM: Double? = null,        // wysokość masztu, metry
    val engine: String = "",
    val photoPath: String? = null,          // ścieżka do pliku zdjęcia
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    // --- Dane techniczne / dokumenty ---
    val callSign: String = "",
    val ownerName: String = "",
    val ownerPhone: String = "",
    val emergencyContact: String = "",
    val insurancePolicy: String = "",
    val insuranceExpiry: Long? = null,
    val enginePowerKw: Double? = null,
    val fuelType: String = "",
    val fuelCapacityL: Double? = null,
    val waterCapacityL: Double? = null,
    val sailAreaM2: Double? = null,
    val safetyEquipment: String = "",
    val serviceNotes: String = "",
    val inspectionDue: Long? = null,
    val documentsNotes: String = "",
)
