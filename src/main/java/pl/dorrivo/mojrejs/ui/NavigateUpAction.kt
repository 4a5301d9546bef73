/*
 * Exposes navController.navigateUp as a no-argument function value, usable wherever a () -> Unit
 * callback is expected.
 */
package pl.dorrivo.mojrejs.ui

import androidx.navigation.NavHostController

private class NavigateUpAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }

}
