/*
 * Recolors an EditText's text cursor by reflecting into TextView's private cursor fields. The
 * static block looks the fields up once. setCursorColor then reads the cursor drawable resource id
 * and tints a fresh drawable loaded from it. It writes the result back into the object that holds
 * the cursor drawables.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

public class CursorColorHelper {
    private static Field cursorDrawableResField;
    private static Field editorField;
    private static Field cursorDrawableField;

    static {
        // Any failed lookup sets this flag, and then all three fields are nulled together, so
        // setCursorColor sees either the full set or none.
        boolean hasErrors = false;

        Field cursorDrawableRes = null, editor = null, cursorDrawable = null;

        try {
            cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
        } catch (Exception e) {
            hasErrors = true;
        }

        try {
            Class<?> textViewClass = null;
            // From JELLY_BEAN on, mCursorDrawable is looked up on the declared type of the mEditor
            // field; before that it is looked up on TextView itself.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                editor = TextView.class.getDeclaredField("mEditor");
                editor.setAccessible(true);
                textViewClass = editor.getType();
            } else {
                textViewClass = TextView.class;
            }
            cursorDrawable = textViewClass.getDeclaredField("mCursorDrawable");
            cursorDrawable.setAccessible(true);
        } catch (Exception e) {
            hasErrors = true;
        }

        if (hasErrors) {
            cursorDrawableRes = null; editor = null; cursorDrawable = null;
        }

        cursorDrawableResField = cursorDrawableRes;
        editorField = editor;
        cursorDrawableField = cursorDrawable;
    }


    public static void setCursorColor(EditText editText, int color) {
        // A null field means the lookup failed, so the call does nothing.
        if (cursorDrawableField == null) {
            return;
        }
        try {
            int drawableResId = cursorDrawableResField.getInt(editText);
            Drawable drawableCursor = getCursorDrawable(editText.getContext(), drawableResId);
            drawableCursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable fills both slots of the array written back.
            Drawable[] drawableArray = {drawableCursor, drawableCursor};
            Object editor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? editorField.get(editText) : editText;
            cursorDrawableField.set(editor, drawableArray);
        } catch (Exception e) {
            return;
        }
    }

    private static Drawable getCursorDrawable(Context context, int drawableId) {
        // Context.getDrawable(int) does not exist below LOLLIPOP, so the compat call is used
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, drawableId);
        } else {
            return context.getDrawable(drawableId);
        }
    }
}
