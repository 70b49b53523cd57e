/*
 * A registration section holding a register button; create inflates it, attaches it to the parent
 * and wires the button. A tap checks connectivity and shows an offline dialog when there is none.
 * Otherwise it notifies the optional RegisterClickCallback and opens EventRegisterActivity with
 * the register id and, when the passport session is still valid, its cookie string as
 * authorization.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.event.EventRegisterActivity;
import com.pelvivio.passport.data.PassportSession;

public class WidgetAvailable extends EventLinearLayoutWidget {
    private static final String TAG = WidgetAvailable.class.getSimpleName();

    private String registerId;
    private View registerButton;

    private RegisterClickCallback registerClickCallback;

    public WidgetAvailable(Context context) {
        this(context, null);
    }

    public static WidgetAvailable create(Context context, ViewGroup parent, String registerId) {
        WidgetAvailable widgetAvailable = new WidgetAvailable(context);
        parent.addView(widgetAvailable);
        widgetAvailable.setRegisterListener(registerId);
        return widgetAvailable;
    }

    private void setRegisterListener(String id) {
        registerId = id;
        // registerButton is looked up in inflateLayout during construction; if the layout lacks
        // btn_reg, taps do nothing.
        if (registerButton != null) {
            registerButton.setOnClickListener((view) -> onRegisterClicked());
        }
    }

    @Override
    protected void setCustomizePadding(Context context) {
        // Replaces the base padding so the inflated layout reaches the widget's edges.
        this.setPadding(0, 0 ,0, 0);
    }

    public void setRegisterClickCallback(RegisterClickCallback callback) {
        registerClickCallback = callback;
    }

    public WidgetAvailable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetAvailable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.widget_event_reg_available, this);
        registerButton = findViewById(R.id.btn_reg);
    }

    private void onRegisterClicked() {
        if (!RunnerAndroidApplication.isNetworkConnected()) {
            Resources res = getResources();
            showDialog(res.getString(R.string.no_network_connection_title), res.getString(R.string.error_network_offline_event_register));
            return;
        }

        RegisterClickCallback callback;
        // The callback fires only when the device is online, and before the session is read and
        // the activity starts.
        if ((callback = this.registerClickCallback) != null) {
            callback.onRegisterClick();
        }

        PassportSession session = RunnerAndroidApplication.getPassportSession();

        String authorization = null;
        // An absent or expired session sends a null authorization instead of an expired cookie.
        if (session != null && !session.isAuthExpired()) {
            authorization = session.buildCookieString();
        }

        // getContext() is cast to Activity, so the widget must be created with an Activity context
        // or this throws ClassCastException.
        EventRegisterActivity.start((Activity) getContext(), registerId, authorization);
    }

    public void showDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_ok, (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.setTitle(title);
        alert.show();
    }

    public interface RegisterClickCallback {
        void onRegisterClick();
    }
}
