/*
 * Restores a backup from the given URI through the backup manager and returns its inspection.
 */
package pl.dorrivo.mojrejs.ui

import android.net.Uri

import pl.dorrivo.mojrejs.files.BackupManager

internal fun MainViewModel.restoreInspection(uri: Uri): BackupManager.BackupInspection = container.backupManager.restore(uri)
