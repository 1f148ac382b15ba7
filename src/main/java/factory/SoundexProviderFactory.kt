/*
 * Gives ViewModelProvider a SoundexViewModel built on the given repository for any requested
 * class; the unchecked cast relies on callers asking for SoundexViewModel.
 */
package factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.SoundexRepository
import viewmodel.SoundexViewModel

class SoundexProviderFactory(private val repository: SoundexRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SoundexViewModel(repository) as T
}
