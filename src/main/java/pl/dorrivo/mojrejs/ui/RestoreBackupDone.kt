/*
 * Invokes the given completion callback directly, adding no work of its own.
 */
package pl.dorrivo.mojrejs.ui

internal fun restoreBackupDone(onDone: () -> Unit) = onDone()
