/*
 * Shows a GPS signal indicator inflated from a layout with one image. The Status enum is mapped to
 * integer codes 0 to 3, and setStatus(int) turns each code into a coloured drawable and a
 * visibility. Code 0 hides the view, while 1, 2 and 3 show the red, yellow and green shapes.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvivio.aps.c25k.R;

public class GpsStatusView extends LinearLayout {

    /**
     * Signal quality as the workout screens name it: searching and weak show red, middle yellow,
     * strong green; disable hides the indicator.
     */
    public enum Status {
        DISABLE, SEARCHING, WEAK, MIDDLE, STRONG
    }

    private ImageView statusImage;

    private int status;

    public GpsStatusView(Context context) {
        super(context);
        init(context);
    }

    public GpsStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        // Inflate contents from XML
        inflate(context, R.layout.view_gps_staus, this);

        // Get child views
        statusImage = findViewById(R.id.imageViewStatus);

        // Starting at -1, which no caller sets, makes the first setStatus(3) pass the change check
        // and load the green image.
        status = -1;
        setStatus(3);
    }

    public int getStatus() {
        return status;
    }

    /**
     * SEARCHING and WEAK both become code 1, so getStatus cannot tell them apart afterwards.
     */
    public void setStatus(Status status) {
        switch (status) {
            case SEARCHING:
            case WEAK:
                setStatus(1);
                break;
            case MIDDLE:
                setStatus(2);
                break;
            case STRONG:
                setStatus(3);
                break;
            default:
                setStatus(0);
                break;
        }
    }

    public void setStatus(int status) {
        // Repeating the current code does nothing, so callers may set the status on every update.
        if (status != this.status) {
            this.status = status;

            // Hide the indicator when the status is 0
            setVisibility((this.status == 0) ? View.INVISIBLE : View.VISIBLE);
            switch (this.status) {
                case 1:
                    statusImage.setImageResource(R.drawable.shape_gps_status_red);
                    break;
                case 2:
                    statusImage.setImageResource(R.drawable.shape_gps_status_yellow);
                    break;
                case 3:
                    statusImage.setImageResource(R.drawable.shape_gps_status_green);
                    break;
                // Codes other than 1 to 3 leave the previous image, which for 0 is hidden anyway.
                default:
                    break;
            }
        }
    }
}
