/*
 * Gives ViewModelProvider a LoginViewModel built on the given repository for any requested class;
 * the unchecked cast relies on callers asking for LoginViewModel.
 */
package factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.LoginRepository
import viewmodel.LoginViewModel

class LoginViewModelFactory(private val repository: LoginRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(repository) as T
}
