/*
 * Preference row showing a user's name and a circular network avatar, using the
 * preference_user_info layout that every constructor sets. setUserInfo stores both values and
 * calls notifyChanged. onBindView then writes the name and starts an avatar load through the
 * application's image loader when needed.
 */
package com.pelvivio.aps.runner.ui.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.CircleFadingNetworkImageView;

public class UserInfoPreference extends Preference {


    //region Fields
    private String userName;

    /**
     * Compared with the URL the avatar view already holds, so the same image is not loaded again
     * on each bind.
     */
    private String avatarUrl;
    private TextView nameView;

    private CircleFadingNetworkImageView avatarView;

    //endregion

    //region Constructors
    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout();
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public UserInfoPreference(Context context) {
        super(context);
        setupLayout();
    }
    //endregion

    //region Public
    /**
     * Sets the shown name and avatar URL; the shown row is bound again with them.
     */
    public void setUserInfo(String name, String avatarUrl) {
        this.userName = name;
        this.avatarUrl = avatarUrl;
        notifyChanged();
    }
    //endregion

    //region Protected
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        nameView = view.findViewById(R.id.text_view_user_name);
        // A null or empty name leaves whatever text the layout or a reused row view already shows.
        if (!TextUtils.isEmpty(userName)) {
            nameView.setText(userName);
        }

        avatarView = view.findViewById(R.id.image_view_avatar);
        // A load starts when the view has no URL or a different one, and binding again with the
        // same URL keeps the current image. A null avatarUrl also triggers a load when the view
        // holds a URL, because equals(null) is false.
        if (TextUtils.isEmpty(avatarView.getUrl()) || !avatarView.getUrl().equals(avatarUrl)) {
            avatarView.loadImage(avatarUrl, RunnerAndroidApplication.getInstance().getImageLoader());
        }
    }
    //endregion

    //region Private
    private void setupLayout() {
        setLayoutResource(R.layout.preference_user_info);
    }
    //endregion
}
