/*
 * Tints images by drawing a bitmap onto itself through a LightingColorFilter, converts drawable
 * resources to bitmaps, and saves bitmaps as PNG files in the app's files directory. The tint
 * methods share one pattern. Each copies the source and builds a Paint whose filter multiplies
 * each pixel by the tint color. It then draws the copy onto a Canvas backed by that same copy, so
 * the result replaces the copy's own pixels. tintImageView and applyTintToView differ only in
 * where the bitmap comes from.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapHelper {

    /**
     * tint a copy of the imageview src and show it in the same imageview
     * @param viewToTint imageview to tint
     * @param colorToTintWith color to tint with
     */
    public static void tintImageView(ImageView viewToTint, int colorToTintWith){
        // The cast requires the ImageView to hold a BitmapDrawable.
        final Bitmap bitmap = ((BitmapDrawable)viewToTint.getDrawable()).getBitmap();

        if (bitmap == null) {
            // we cannot tint a view with no bitmap
            return;
        }

        // The copy is cropped from the top-left to width-1 by height-1, so a 100x80 source yields
        // a 99x79 copy.
        final Bitmap copy = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth()-1, bitmap.getHeight()-1);
        final Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(colorToTintWith, 1));
        // The view is given the copy before it is drawn on, so the drawing below changes what the
        // view shows.
        viewToTint.setImageBitmap(copy);
        final Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(copy, 0, 0, paint);
    }

    public static void applyTintToView(Bitmap bitmap, ImageView viewToTint, int colorToTintWith){
        final Bitmap copy = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth()-1, bitmap.getHeight()-1);
        final Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(colorToTintWith, 1));
        viewToTint.setImageBitmap(copy);
        final Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(copy, 0, 0, paint);
    }

    public static Bitmap tintBitmapCopy(Bitmap bitmap, int colorToTintWith){
        // Copying with mutable set to true gives the Canvas a writable bitmap and leaves the
        // caller's bitmap unchanged.
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
        final Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(colorToTintWith, 1));
        final Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(copy, 0, 0, paint);
        return copy;
    }

    public static Bitmap drawableToBitmap(Context context, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        Canvas canvas = new Canvas();
        // ARGB_8888 at the drawable's intrinsic size keeps transparency.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        // Bounds must be set before draw, since a drawable paints only inside its bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static File saveBitmap(String string, Bitmap bitmap) {
        String path=RunnerAndroidApplication.getInstance().getFilesDir().toString();
        File file=new File(string + ".png");
        if (file.exists()) {
            file.delete();
            Log.w("file exist", file + ",Bitmap= " + string);
        }

        File resultFile = null;
        // The PNG is written to <files dir>/<string>.png; FileOutputStream truncates any existing
        // file there.
        File fileCacheItem = new File(path, string + ".png");
        OutputStream outStream = null;

        // resultFile is set only after compress and flush succeed, so any exception returns null;
        // the finally block closes the stream on both paths.
        try {
            outStream = new FileOutputStream(fileCacheItem);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            resultFile=fileCacheItem;
        } catch (Exception e) {
            Log.w("TAG", "Compress bitmap failed", e);
        }finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.w("TAG", "Close outStream failed", e);
                }
            }
        }

        return resultFile;
    }
}
