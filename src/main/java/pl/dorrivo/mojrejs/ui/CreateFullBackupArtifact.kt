/*
 * Requests a full backup from the container's backup manager and returns its artifact.
 */
package pl.dorrivo.mojrejs.ui

import pl.dorrivo.mojrejs.files.BackupManager

internal fun MainViewModel.createFullBackupArtifact(): BackupManager.BackupArtifact =
    container.backupManager.createFullBackup()
