package com.pelvivio.aps.runner.presenter.community;

import android.graphics.Bitmap;

import com.pelvivio.aps.runner.presenter.View2;

/**
 * View that supplies the image, title and message to share and shows the upload outcome.
 */
public interface PostImageView extends View2
{
    ImagePostType getPostType();
    
    /**
     * Title of the chosen share option, which names a CommunityShareOption constant.
     */
    String getShareOptionName();
    
    String getMessage();
    
    Bitmap getBitmap();
    
    void setLoading(boolean loading);
    
    void showSuccess();
    
    void showNetworkError();
    
    void showError();
}
