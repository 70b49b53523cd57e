/*
 * Uploads an image post built from the attached PostImageView. share reads the bitmap, the share
 * option title and the message from the view, and saves the bitmap to a file. It then maps the
 * view's post type to an integer code and passes everything to PostRepository.postImage. Success
 * and failure are reported back to the view.
 */
package com.pelvivio.aps.runner.presenter.community;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvivio.aps.runner.exception.network.RunnerNetworkUnavailableException;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.aps.runner.utils.BitmapHelper;

import java.io.File;

import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;
import repository.PostRepository;

public class PostImagePresenter extends BasePresenter<PostImageView> implements PostImagePresenterContract
{
    private PostRepository repository;
    
    public PostImagePresenter(final Context context) {
        super();
        this.repository = new PostRepository();
    }
    
    @Override
    public void share() {
        if (this.view == null) {
            return;
        }
        final Bitmap bitmap = ((PostImageView)this.view).getBitmap();
        final String title = ((PostImageView)this.view).getShareOptionName();
        final String message = ((PostImageView)this.view).getMessage();
        final File file = this.saveBitmap(bitmap);
        int n = 0;
        // Without a saved file there is nothing to upload, so the view shows its generic error and
        // no request starts.
        if (file == null) {
            this.view.showError();
            return;
        }
        this.view.setLoading(true);
        this.showProgressInternal();
        final ImagePostType postType = ((PostImageView)this.view).getPostType();
        if (postType == null) {
            return;
        }
        // Type codes sent to the repository are BADGE 0, WORKOUT_COMPLETE 1 and PROGRAM_COMPLETE
        // 2. Any other type keeps the initial 0.
        switch (postType) {
            case BADGE: {
                n = 0;
                break;
            }
            case WORKOUT_COMPLETE: {
                n = 1;
                break;
            }
            case PROGRAM_COMPLETE: {
                n = 2;
                break;
            }
        }
        // Work runs on the io scheduler and results come back on the main thread; each callback
        // checks the view again because it may have detached meanwhile.
        this.disposable = this.repository.postImage(file, title, message, n).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(o -> {
            if (this.view != null) {
                this.view.setLoading(false);
                this.view.showSuccess();
            }
        }, (Throwable t) -> {
            if (this.view != null) {
                ((PostImageView)this.view).setLoading(false);
                // A missing network gets its own message, and every other failure falls back to
                // the generic error.
                if (t instanceof RunnerNetworkUnavailableException) {
                    ((PostImageView)this.view).showNetworkError();
                }
                else {
                    ((PostImageView)this.view).showError();
                }
            }
        });
    }
    
    /**
     * Shows the view's progress while the upload runs.
     */
    private void showProgressInternal() {
        if (this.view != null) {
            this.view.setLoading(true);
        }
    }

    /**
     * Writes the bitmap through BitmapHelper under the fixed name post_badge_preview, so every
     * share passes that same name. A null result makes share stop with an error.
     */
    public File saveBitmap(final Bitmap bitmap) {
        return BitmapHelper.saveBitmap("post_badge_preview", bitmap);
    }
}
