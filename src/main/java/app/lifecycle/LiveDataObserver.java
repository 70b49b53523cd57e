/*
 * Static helper that turns a view-model's change stream into typed LiveData.
 */
package app.lifecycle;

import androidx.lifecycle.LiveData;

import common.SongInfo;

/**
 * Gives the changes of a view-model as LiveData typed as the view-model itself, so an observer
 * receives the view-model whenever it calls notifyChange().
 */
public final class LiveDataObserver {

    private LiveDataObserver() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends SongInfo> LiveData<T> of(T viewModel) {
        // Casting through the wildcard type gets the unchecked conversion past the compiler.
        // Nothing is checked at run time, so a wrong element type would surface only in the
        // observer.
        return (LiveData<T>) (LiveData<?>) viewModel.getChanges();
    }
}
