/*
 * Shows a swipeable gallery of event photos with a row of page dots and an "n of m" label.
 * newInstance turns each input JSON string into a photo URL and stores the list in the arguments.
 * onViewCreated binds the views, registers this fragment as the page listener and calls
 * loadPhotos. That call builds an adapter of PhotoFragment pages, adds the dots and marks the
 * first page. After that, each page change comes through onPageSelected to updateIndicator.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotosFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = PhotosFragment.class.getSimpleName();
    private TextView indexView;
    private ViewPager pager;
    private PagerAdapter adapter;
    private ViewGroup dotsLayout;
    /**
     * Created only when there are at least two pages; otherwise it stays null.
     */
    private ImageView[] dots;

    /**
     * Adds one gray dot per page with 4-pixel side margins and turns the first one white. With a
     * single page, no dots are added.
     */
    private void addDots() {
        int count = adapter.getCount();
        if (count > 1) {
            dots = new ImageView[count];
            for (int i = 0; i < count; i++) {
                dots[i] = new ImageView(getContext());
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_gray));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);
                dotsLayout.addView(dots[i], params);
            }

            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_white));
        }
    }

    /**
     * When the arguments or the list are missing or empty, nothing happens: adapter stays null and
     * the label keeps its layout text. The child fragment manager is used because the pages are
     * nested inside this fragment.
     */
    private void loadPhotos() {
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> photoUrls = args.getStringArrayList("args.photos");
            if (photoUrls != null && photoUrls.size() > 0) {
                adapter = new PhotoPagerAdapter(getChildFragmentManager(), photoUrls);
                pager.setAdapter(adapter);
                addDots();
                updateIndicator(0);
            }
        }
    }

    /**
     * {"imageUrlAdr":"x"} gives "x". Text that is not a JSON object is logged and gives null, and
     * so does an object without that key.
     */
    private static String extractPhotoUrl(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("imageUrlAdr")) {
                return object.getString("imageUrlAdr");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "handle photo url failed", ex);
        }
        return null;

    }

    /**
     * Whites the selected dot, grays the rest and sets the label: with three pages and position 1,
     * dot 1 is white and the label reads "2 of 3". The count check matches addDots, so dots is
     * indexed only when it exists.
     */
    private void updateIndicator(int position) {
        int count = adapter.getCount();
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                int resId;
                if (i == position) {
                    resId = R.drawable.shape_dot_white;
                } else {
                    resId = R.drawable.shape_dot_gray;
                }
                dots[i].setImageDrawable(getResources().getDrawable(resId));
            }
        }

        String indexNote = String.format("%d of %d", position + 1, adapter.getCount());
        indexView.setText(indexNote);
    }

    /**
     * Null URLs are kept, so the page count equals the input size and such a page shows no image.
     */
    public static PhotosFragment newInstance(List<String> photoUrls) {
        ArrayList<String> urls = new ArrayList<>();
        for (String url : photoUrls) {
            urls.add(extractPhotoUrl(url));
        }

        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("args.photos", urls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment_event_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        indexView = view.findViewById(R.id.tv_photo_index);
        dotsLayout = view.findViewById(R.id.layout_pager_dots);
        pager = view.findViewById(R.id.pager_photos);
        pager.addOnPageChangeListener(this);
        loadPhotos();
    }

    private static class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        private final List<String> photoUrls;

        public PhotoPagerAdapter(FragmentManager fm, List<String> photoUrls) {
            super(fm);
            this.photoUrls = photoUrls;
        }

        @Override
        public int getCount() {
            // An absent list counts as zero pages.
            return photoUrls == null ? 0 : photoUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoFragment.newInstance(photoUrls.get(position));
        }

    }
}
