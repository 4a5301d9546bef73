package pl.dorrivo.mojrejs.model

/**
 * Szablon eksportu rejsu.
 */
enum class ExportTemplate {
    /**
     * Reordering these entries changes the order of values() and each ordinal().
     */
    SUMMARY,
    FULL,
    ALBUM,
}
