/*
 * Invoking this object calls navigateUp on its NavHostController, leaving the current screen.
 */
package pl.dorrivo.mojrejs.ui

import androidx.navigation.NavHostController

internal class NavigateUpRef(private val navController: NavHostController) : () -> Unit {
  override fun invoke() {
    navController.navigateUp()
  }
}
