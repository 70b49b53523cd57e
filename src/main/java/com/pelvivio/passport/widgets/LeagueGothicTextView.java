/*
 * A TextView that applies a font read from a raw resource, loaded once and shared by every
 * instance through a static field. Loading copies the resource bytes into a temporary file in the
 * cache directory, builds the Typeface from that file and then deletes the file. If no font could
 * be loaded, or the view is shown in an editor preview, the text is shrunk instead.
 */
package com.pelvivio.passport.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelvivio.passport.FontResources;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * TextView using the League Gothic font.
 */
public class LeagueGothicTextView extends TextView {

    /**
     * Stays null after a failed load, so each new view construction tries the load again.
     */
    private static Typeface typeface = null;

    public LeagueGothicTextView(Context context) {
        super(context);
        setLeagueGothicTypeFace(context);
    }

    private Typeface loadTypeface(Context context, int fontRes) {
        InputStream fontInputStream = null;
        try {
            fontInputStream = getResources().openRawResource(fontRes);
        } catch (Resources.NotFoundException e) {
            Log.e("LeagueGothicTextView", "Could not find font in resources!");
        }

        // The millisecond timestamp gives each load its own file name.
        String outPath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";

        try {
            byte[] buffer = new byte[fontInputStream.available()];
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPath));
            int l = 0;
            while ((l = fontInputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, l);
            }

            bos.close();
            // The stream is closed first so that the whole font is on disk before it is read back.
            Typeface tf = Typeface.createFromFile(outPath);
            // clean up
            (new File(outPath)).delete();

            return tf;
        } catch (IOException e) {
            Log.e("LeagueGothicTextView", "Error reading in font : league_gothic !", e);
            return null;
        } catch (Exception e) {
            // Catches anything else, including the case where no stream was opened, so a font
            // failure ends in the fallback sizing rather than in an exception from the
            // constructor.
            Log.e("LeagueGothicTextView", "Error reading in font : league_gothic !", e);
            return null;
        }
    }

    private void setLeagueGothicTypeFace(Context context) {
        if (null == typeface && !isInEditMode()) {
            typeface = loadTypeface(context, FontResources.league_gothic);
        }

        // Fallback for when no font is available: the size becomes two-thirds of the current one,
        // for example 30px becomes 20px.
        if (null != typeface) {
            setTypeface(typeface);
        } else {
            // adjust text size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * (float) 2 / (float) 3);
        }
    }

    public LeagueGothicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLeagueGothicTypeFace(context);
    }

    public LeagueGothicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLeagueGothicTypeFace(context);
    }
}
