/*
 * Shows the backup screen as a navigation destination. It sends the create, inspect and restore
 * actions to MainViewModel and the back action to navigateUp.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.ui.screens.BackupScreen

private class BackupContent(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        BackupScreen(
            migrationBackupPath = viewModel.migrationBackup?.absolutePath,
            onBack = navController::navigateUp,
            onCreateBackup = viewModel::createFullBackup,
            onInspectBackup = viewModel::inspectBackup,
            onRestoreBackup = { uri ->
                viewModel.restoreBackup(uri) {
                    // Runs only when restoreBackup calls this callback. It then sends the user to
                    // the home route through navigateTop rather than back one step.
                    navController.navigateTop("home")
                }
            },
        )
    }
}

@Composable
internal fun AnimatedContentScope.backupScreen(viewModel: MainViewModel, navController: NavHostController, entry: NavBackStackEntry) {
    BackupContent(viewModel, navController).Content(this, entry)
}
