/*
 * Runs SoundexRepository's index work on an IO scope the view model owns, cancelled in onCleared.
 * The full rebuild stores the session flag only after rebuildIndex returns, so a failed or
 * cancelled rebuild leaves it unset; single additions and updates report nothing back.
 */
package viewmodel

import app.util2.SessionPrefs
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import repository.SoundexRepository

/** Builds and updates the soundex index off the main thread. */
class SoundexViewModel(private val repository: SoundexRepository) : ViewModel() {
    /**
     * With SupervisorJob a failing job does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Indexes every individual in scope; "soundexLoaded" then spares the landing screens a rebuild. */
    fun loadSoundex() {
        scope.launch {
            repository.rebuildIndex()
            SessionPrefs.setBooleanPreference("soundexLoaded", true)
        }
    }

    fun addSoundex(individualId: String, firstName: String, lastName: String?) {
        scope.launch { repository.addSoundex(individualId, firstName, lastName) }
    }

    fun updateSoundex(individualId: String) {
        scope.launch { repository.updateSoundex(individualId) }
    }

    override fun onCleared() = scope.cancel()
}
