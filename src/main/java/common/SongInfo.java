/*
 * Abstract ViewModel whose subclasses announce every state change with one call. Observers of the
 * LiveData get the view model itself and re-read whatever state they need from it.
 */
package common;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * View-model base whose state screens observe as a whole: each notifyChange() hands the
 * view-model itself to the observers of {@link #getChanges()}.
 */
public abstract class SongInfo extends ViewModel {

    private final MutableLiveData<SongInfo> changes = new MutableLiveData<>();

    /**
     * Tells observers that the state changed. From another thread the change is posted to the
     * main thread.
     */
    public void notifyChange() {
        // setValue may only run on the main thread, so other threads use postValue. Several posts
        // before the main thread runs deliver only the last value, but since the value is always
        // this, no change is lost.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            changes.setValue(this);
        } else {
            changes.postValue(this);
        }
    }

    public LiveData<SongInfo> getChanges() {
        return changes;
    }
}
