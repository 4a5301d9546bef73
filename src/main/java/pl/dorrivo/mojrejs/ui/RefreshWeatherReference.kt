/*
 * Exposes viewModel.refreshWeather as a no-argument function value for callbacks.
 */
package pl.dorrivo.mojrejs.ui

private class RefreshWeatherReference(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshWeather()
}
