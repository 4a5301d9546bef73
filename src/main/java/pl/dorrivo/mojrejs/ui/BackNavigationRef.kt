/*
 * Callable wrapper that moves the given NavHostController up one destination when invoked.
 */
package pl.dorrivo.mojrejs.ui

import androidx.navigation.NavHostController

internal class BackNavigationRef(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigateUp()
  }
}
