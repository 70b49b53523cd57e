/*
 * Runs the edit-profile requests of the signed-in user through one helper, run, which keys each
 * subscription by request kind. Loading and updating go through the UserSessionManager singleton,
 * while each avatar upload uses a new AccountService. Every request is subscribed on the io
 * scheduler and observed on MainThreadScheduler, so the view callbacks always run on the main
 * thread. The subscriptions are kept in BasePresenter's disposables under these keys, so at most
 * one request of each kind is followed at a time.
 */
package editprofile;

import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.runner.pojo.UserProfile;

import app.api.UserSessionManager;
import app.remote.AccountService;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

/**
 * Loads and updates the signed-in user's profile and uploads a new avatar, off the main thread;
 * the results reach the attached {@link EditProfileView} on the main thread. A result that
 * arrives after the view was detached is dropped.
 */
public class EditProfilePresenter extends BasePresenter<EditProfileView> {

    /**
     * Keys under which run stores each kind's subscription; two requests share a slot only when
     * they use the same key.
     */
    private static final String KEY_LOAD = "load";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_AVATAR = "avatar";

    /**
     * Loads the profile of the signed-in user.
     */
    public void loadProfile() {
        run(KEY_LOAD, UserSessionManager.getInstance().fetchUserProfile(),
                profile -> {
                    // The view is read when the result arrives, not when the request started, so a
                    // screen detached in between gets no callback.
                    if (view != null) {
                        view.onProfileLoaded(profile);
                    }
                },
                e -> {
                    if (view != null) {
                        view.onLoadProfileError(e);
                    }
                });
    }

    /**
     * Sends the given profile, which holds only the changed fields, as the update.
     */
    public void updateProfile(UserProfile profile) {
        run(KEY_UPDATE, UserSessionManager.getInstance().updateUserProfile(profile),
                success -> {
                    if (view != null) {
                        view.onProfileUpdated(success);
                    }
                },
                e -> {
                    if (view != null) {
                        view.onSaveProfileError(e);
                    }
                });
    }

    /**
     * Uploads the image file at the given path as the user's avatar.
     */
    public void uploadAvatar(String path) {
        run(KEY_AVATAR, new AccountService().uploadAvatar(path),
                success -> {
                    if (view != null) {
                        view.onAvatarUploaded(success);
                    }
                },
                e -> {
                    if (view != null) {
                        view.onUploadAvatarError(e);
                    }
                });
    }

    /**
     * Disposing the old subscription before adding the new one means, for example, that two quick
     * saves deliver only the second save's result or error.
     */
    private <T> void run(String key, Observable<T> request, Consumer<T> onResult, Consumer<Throwable> onError) {
        // A new request of the same kind replaces one still running.
        if (disposables != null && disposables.get(key) != null) {
            disposables.get(key).dispose();
        }
        // Without observeOn the consumers would run on an io thread and reach the view off the
        // main thread; addDisposable files the subscription under the key that the next call with
        // that key looks up.
        addDisposable(key, request
                .subscribeOn(Schedulers.io())
                .observeOn(MainThreadScheduler.get())
                .subscribe(onResult, onError));
    }
}
