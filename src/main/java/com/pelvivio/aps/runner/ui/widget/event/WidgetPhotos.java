/*
 * Shows an event's photos as a swipeable pager with a dot indicator and an "n of m" label.
 * `newInstance` cleans each incoming string with `extractUrl` and stores the result list in the
 * arguments. `onViewCreated` registers this fragment as the page listener, then `setupPager`
 * builds an adapter that creates one `PhotoFragment` per URL, adds the dots and marks page 0. Each
 * page selection then goes through `updateIndicator`. The `dots` array exists only when there is
 * more than one page, and `updateIndicator` touches it only in that case.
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

public class WidgetPhotos extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = WidgetPhotos.class.getSimpleName();

    private ViewPager pager;
    private ViewGroup dotsLayout;
    private TextView indexView;
    private PagerAdapter adapter;
    private ImageView[] dots;

    /**
     * `imageUrls` must not be null, because its size is read at once. The cleaned URLs go into a
     * fresh list in the same order.
     */
    public static WidgetPhotos newInstance(List<String> imageUrls) {
        List<String> urls = new ArrayList<String>(imageUrls.size());
        for (String url : imageUrls) {
            urls.add(extractUrl(url));
        }


        WidgetPhotos fragment = new WidgetPhotos();
        Bundle args = new Bundle();
        args.putStringArrayList("args.photos", new ArrayList<String>(urls));
        fragment.setArguments(args);
        return fragment;
    }

    private static String extractUrl(String url) {
        int startIndex = url.indexOf("imageUrlAdr=");
        if (startIndex > -1) {
            url = url.substring(startIndex + "imageUrlAdr=".length());
        }


        int endIndex = url.indexOf(",");
        if (endIndex > -1) {
            url = url.substring(0, endIndex);
        }

        return url;
    }


    public WidgetPhotos() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.widget_fragment_event_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        indexView = view.findViewById(R.id.tv_photo_index);
        dotsLayout = view.findViewById(R.id.layout_pager_dots);
        pager = view.findViewById(R.id.pager_photos);
        pager.addOnPageChangeListener(this);
        setupPager();
    }

    private void setupPager() {
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> photoUrls = args.getStringArrayList("args.photos");

            // With a missing or empty list no adapter is set, so no dots are built and the index
            // label keeps its layout text.
            if (photoUrls != null && photoUrls.size() > 0) {
                adapter = new PhotoPagerAdapter(getChildFragmentManager(), photoUrls);
                pager.setAdapter(adapter);
                createDots();
                updateIndicator(0);
            }
        }
    }

    /**
     * Adds one gray dot per page to the dots container, with 4-pixel side margins, and then
     * whitens the first dot. A single photo gets no dots.
     */
    private void createDots() {
        int numDots = adapter.getCount();
        if (numDots > 1) {
            dots = new ImageView[numDots];
            for (int i = 0; i < numDots; i++) {
                dots[i] = new ImageView(getContext());
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_gray));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);
                dotsLayout.addView(dots[i], params);
            }

            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_white));
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected " + position);
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * `position` is zero-based. For example, position 2 with 5 pages whitens the third dot and
     * shows "3 of 5". The label is set even when there is only one page.
     */
    private void updateIndicator(int position) {
        int numDots = adapter.getCount();
        if (numDots > 1) {
            int drawableId;
            for (int i = 0; i < numDots; i++) {
                drawableId = i == position ?
                        R.drawable.shape_dot_white :
                        R.drawable.shape_dot_gray;
                dots[i].setImageDrawable(getResources().getDrawable(drawableId));
            }
        }

        String text = String.format("%d of %d", position + 1, adapter.getCount());
        indexView.setText(text);
    }

    /**
     * `FragmentStatePagerAdapter` asks `getItem` for a page's fragment only when that page is
     * needed. `getCount` returns 0 for a null list.
     */
    private static class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        private final List<String> photoUrls;

        public PhotoPagerAdapter(FragmentManager fm, List<String> imageUrls) {
            super(fm);
            this.photoUrls = imageUrls;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoFragment.newInstance(photoUrls.get(position));
        }

        @Override
        public int getCount() {
            return photoUrls == null ? 0 : photoUrls.size();
        }
    }

}
