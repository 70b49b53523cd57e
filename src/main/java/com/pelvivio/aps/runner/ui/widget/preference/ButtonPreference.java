/*
 * Preference row that carries a button, using the preference_button layout that every constructor
 * sets. setButton stores the label and click listener and calls notifyChanged. onBindView then
 * applies both to the row's button view each time the row is bound.
 */
package com.pelvivio.aps.runner.ui.widget.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;

public class ButtonPreference extends Preference {

    //region Fields
    private String buttonText;

    /**
     * Reassigned on every bind, so it always refers to the button in the most recently bound row
     * view.
     */
    private TextView buttonView;
    private View.OnClickListener clickListener;

    //endregion

    //region Constructors
    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout();
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public ButtonPreference(Context context) {
        super(context);
        setupLayout();
    }
    //endregion

    //region Public
    /**
     * Sets the button's text and click action; the shown row is bound again with them.
     */
    public void setButton(String text, View.OnClickListener listener) {
        buttonText = text;
        clickListener = listener;
        notifyChanged();
    }
    //endregion

    //region Protected
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        buttonView = view.findViewById(R.id.text_view_button);
        // A null or empty label leaves whatever text the layout gives the button.
        if (!TextUtils.isEmpty(buttonText)) {
            buttonView.setText(buttonText);
        }
        // The listener is set even when null, which clears any listener left on a reused row view.
        buttonView.setOnClickListener(clickListener);
    }
    //endregion

    //region Private
    private void setupLayout() {
        setLayoutResource(R.layout.preference_button);
    }
    //endregion
}
