/*
 * Orders timeline entries chronologically by ascending time, using compareValues.
 */
package pl.dorrivo.mojrejs.export

internal class TimelineTimeComparator : Comparator<ExportManager.Timeline> {
    override fun compare(a: ExportManager.Timeline, b: ExportManager.Timeline) = compareValues(a.time, b.time)
}
