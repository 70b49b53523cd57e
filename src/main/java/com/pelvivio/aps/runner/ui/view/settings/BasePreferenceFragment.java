/*
 * Preference screen base that, once the list view exists, replaces the list's divider with the
 * app's drawable and sets the divider height from a dimension resource.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;
import android.view.View;

import com.pelvivio.aps.c25k.R;

public class BasePreferenceFragment extends PreferenceFragment {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setDivider(getResources().getDrawable(R.drawable.shape_preference_divider));
    // This must follow setDivider, because ListView.setDivider resets the height to the drawable's
    // intrinsic height.
    getListView().setDividerHeight(getResources()
        .getDimensionPixelSize(R.dimen.preference_divider_height));
  }
}
