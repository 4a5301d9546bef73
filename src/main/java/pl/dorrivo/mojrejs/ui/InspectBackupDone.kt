/*
 * Passes a backup inspection result, success or failure alike, straight to the callback.
 */
package pl.dorrivo.mojrejs.ui

import pl.dorrivo.mojrejs.files.BackupManager

internal fun inspectBackupDone(callback: (Result<BackupManager.BackupInspection>) -> Unit, result: Result<BackupManager.BackupInspection>) = callback(result)
