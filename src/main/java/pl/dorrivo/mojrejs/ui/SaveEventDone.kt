/*
 * Calls onDone once, synchronously on the caller's thread, adding nothing else.
 */
package pl.dorrivo.mojrejs.ui

internal fun saveEventDone(onDone: () -> Unit) {
    onDone()
}
