/*
 * Callbacks through which the edit-profile presenter reports each request, with one success and
 * one error method per request kind, all called on the main thread.
 */
package editprofile;

import com.pelvivio.aps.runner.presenter.View2;
import com.pelvivio.runner.pojo.UserProfile;

/**
 * Screen that edits the signed-in user's profile, told by {@link EditProfilePresenter} how its
 * requests went.
 */
public interface EditProfileView extends View2 {

    void onProfileLoaded(UserProfile profile);

    void onLoadProfileError(Throwable e);

    /**
     * @param success the server's answer to the update
     */
    void onProfileUpdated(Boolean success);

    /**
     * Called instead of onProfileUpdated when the update request fails.
     */
    void onSaveProfileError(Throwable e);

    /**
     * @param success the server's answer to the upload
     */
    void onAvatarUploaded(Boolean success);

    void onUploadAvatarError(Throwable e);
}
