/*
 * Factory whose create ignores the requested class and always returns a new SyncViewModel for the
 * stored Application.
 */
package sync;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Builds SyncViewModel with the Application, for ViewModelProviders. */
public class SyncViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;

    public SyncViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The unchecked cast means a request for any other class fails at the caller with
        // ClassCastException.
        return (T) new SyncViewModel(application);
    }
}
