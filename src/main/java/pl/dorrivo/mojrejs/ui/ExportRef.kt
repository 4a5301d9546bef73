/*
 * Callable that forwards a voyage id and export type to MainViewModel.export.
 */
package pl.dorrivo.mojrejs.ui

internal class ExportRef(private val viewModel: MainViewModel) : (Long, ExportType) -> Unit {
  override fun invoke(id: Long, type: ExportType) = viewModel.export(id, type)
}
