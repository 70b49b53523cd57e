/*
 * Plain text view subclass exposing the three standard view constructors, so it can be created
 * from code or inflated from layout XML with attributes and a default style.
 */
package com.pelvivio.aps.runner.ui.view.account.profile;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ProfileTextView extends AppCompatTextView {

    public ProfileTextView(Context context) {
        super(context);
    }

    public ProfileTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
