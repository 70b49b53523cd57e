/*
 * Shows one photo whose URL is passed through newInstance. onViewCreated reads the URL back and
 * loads it into the image layout with the application-wide image loader.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.NetworkLoadingImageLayout;

public class PhotoFragment extends Fragment {
    private NetworkLoadingImageLayout photoView;

    public static PhotoFragment newInstance(String photoUrl) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("arg.photo.url", photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads only a non-empty URL that URLUtil accepts. A null URL, as PhotosFragment produces when
     * extraction fails, leaves the view without an image.
     */
    private void loadPhoto(String photoUrl) {
        if (!TextUtils.isEmpty(photoUrl) && URLUtil.isValidUrl(photoUrl)) {
            photoView.setImageUrl(photoUrl, RunnerAndroidApplication.getInstance().getImageLoader());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment_event_photos_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoView = view.findViewById(R.id.iv_photo);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to null when the key is absent, and loadPhoto then skips loading.
            String photoUrl = args.getString("arg.photo.url", null);
            loadPhoto(photoUrl);
        }
    }
}
