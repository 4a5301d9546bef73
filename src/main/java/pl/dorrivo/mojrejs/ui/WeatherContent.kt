/*
 * Builds the weather destination: weatherScreen creates a WeatherContent holder, which reads the
 * sailing and settings states and passes the latest weather, the forecast, alerts and safety
 * settings to WeatherScreen.
 */
package pl.dorrivo.mojrejs.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pl.dorrivo.mojrejs.data.repository.SailingState
import pl.dorrivo.mojrejs.model.AppSettings
import pl.dorrivo.mojrejs.ui.screens.WeatherScreen

private class WeatherContent(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val sailingState: State<SailingState>,
    private val settingsState: State<AppSettings>,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading .value here subscribes this composition to both states, so new weather data or
        // changed safety settings recompose the screen. Refresh goes straight to the view model,
        // and the trailing lambda opens settings.
        WeatherScreen(sailingState.value.latestWeather, sailingState.value.forecast, sailingState.value.alerts, settingsState.value.safety, viewModel::refreshWeather) { navController.navigate("settings") }
    }

}

@Composable
internal fun AnimatedContentScope.weatherScreen(viewModel: MainViewModel, navController: NavHostController, sailing: State<SailingState>, settings: State<AppSettings>, entry: NavBackStackEntry) {
    WeatherContent(viewModel, navController, sailing, settings).invoke(this, entry)
}
