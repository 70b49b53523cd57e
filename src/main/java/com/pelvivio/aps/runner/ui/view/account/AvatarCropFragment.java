/*
 * Lets the user pan, zoom and rotate a photo under a square crop frame, then saves that square as
 * a PNG and hands its path back to the calling activity. The photo comes from the arguments,
 * either as a parcelled bitmap or as a string passed to AppBaseFragment.loadRotatedBitmap, and the
 * output size is read in onCreate. showBitmap waits for the first layout so the overlay's square
 * has been measured, then fits the photo's short side to it. Saving draws the viewer as shown,
 * cuts out the square, scales it to the target size, writes avatar.png and finishes the activity
 * with the path as a result extra.
 */
package com.pelvivio.aps.runner.ui.view.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.AppBaseFragment;
import com.pelvivio.aps.runner.ui.widget.AvatarTextureView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * fragment for crop avatar photo
 *
 * @see AvatarTextureView
 */
public class AvatarCropFragment extends Fragment {
    public static final String TAG = AvatarCropFragment.class.getSimpleName();
    private static final String LOG_TAG = TAG;
    private SubsamplingScaleImageView imageView;
    private AvatarTextureView textureView;
    /**
     * Output size in pixels of the saved avatar. It is read from the arguments in onCreate and
     * stays 0 when there are no arguments.
     */
    private int targetWidth;
    private int targetHeight;

    /**
     * The string is stored under avatar_url and only used in onViewCreated, when no bitmap
     * argument is present.
     */
    public static AvatarCropFragment newInstanceFromUrl(final String avatarUrl, int targetWidth, int targetHeight) {
        final AvatarCropFragment fragment = new AvatarCropFragment();
        fragment.setArguments(createUrlArguments(avatarUrl, targetWidth, targetHeight));
        return fragment;
    }

    public static AvatarCropFragment newInstanceFromBitmap(final Bitmap photo, int targetWidth, int targetHeight) {
        final AvatarCropFragment fragment = new AvatarCropFragment();
        fragment.setArguments(createBitmapArguments(photo, targetWidth, targetHeight));
        return fragment;
    }

    /**
     * Both argument builders write the same target-size keys, so either source gives the same
     * output size. The key names must match the ones read in onCreate and onViewCreated.
     */
    public static Bundle createBitmapArguments(final Bitmap photo, int targetWidth, int targetHeight) {
        final Bundle args = new Bundle();
        args.putParcelable("avatar_bitmap", photo);
        args.putInt("avatar_target_width", targetWidth);
        args.putInt("avatar_target_height", targetHeight);
        return args;
    }

    public static Bundle createUrlArguments(final String avatarUrl, int targetWidth, int targetHeight) {
        final Bundle args = new Bundle();
        args.putString("avatar_url", avatarUrl);
        args.putInt("avatar_target_width", targetWidth);
        args.putInt("avatar_target_height", targetHeight);
        return args;
    }

    /**
     * Draws the viewer exactly as it is displayed, so the current pan, zoom and rotation all land
     * in the result. The square region is then copied into a squareWidth-sized bitmap and scaled
     * to the target size. For example, a 800 px square with a 200 by 200 target scales by 0.25 on
     * both axes, while a 300 by 200 target scales by 0.375 and 0.25 and stretches the image. Only
     * the returned bitmap survives; the caller recycles it.
     */
    private Bitmap cropBitmap(AvatarTextureView.RectInfo rectInfo, int targetWidth, int targetHeight) {
        // The canvas is sized from rectInfo's width and height, so the square's left, top, right
        // and bottom coordinates index into this bitmap.
        final Bitmap originalBitmap = Bitmap.createBitmap(rectInfo.getWidth(), rectInfo.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas bitmapCanvas = new Canvas(originalBitmap);
        imageView.draw(bitmapCanvas);
        final Bitmap croppedBitmap = Bitmap.createBitmap(rectInfo.getSquareWidth(),
                rectInfo.getSquareWidth(),
                Bitmap.Config.ARGB_8888
        );
        final Canvas canvas = new Canvas(croppedBitmap);
        Rect src = new Rect(rectInfo.getLeftX(),
                rectInfo.getTopY(),
                rectInfo.getRightX(),
                rectInfo.getBottomY()
        );
        Rect dst = new Rect(0, 0, rectInfo.getSquareWidth(), rectInfo.getSquareWidth());
        canvas.drawBitmap(originalBitmap, src, dst, null);
        // Only the square copy is needed from here on, so the full render is released straight
        // away.
        originalBitmap.recycle();

        final int width = croppedBitmap.getWidth();
        final int height = croppedBitmap.getHeight();

        final Matrix matrix = new Matrix();
        //  resize the bitmap
        matrix.postScale((float) targetWidth / (float) width, (float) targetHeight / (float) height);
        // recreate the new Bitmap
        final Bitmap resizedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, width, height, matrix, false);
        croppedBitmap.recycle();
        return resizedBitmap;
    }

    /**
     * A bitmap argument takes priority over a url. If neither is present, nothing is shown, and
     * the action bar is still set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        Bitmap bitmap = null;
        String avatarUrl = null;
        if (args != null) {
            bitmap = getArguments().getParcelable("avatar_bitmap");
            avatarUrl = getArguments().getString("avatar_url");
        }
        imageView = view.findViewById(R.id.avatar_iv);
        // The custom scale type makes the viewer use the minimum scale set in showBitmap instead
        // of its own fitting rule.
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
        textureView = view.findViewById(R.id.texture_view);
        if (bitmap != null) {
            showBitmap(bitmap);
        } else if (avatarUrl != null) {
            showBitmap(AppBaseFragment.loadRotatedBitmap(avatarUrl, 600, 600));
        }

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            final ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle("Crop");
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * A null bitmap, such as a failed load, leaves the viewer empty. The layout listener is
     * registered before setImage so it runs on the layout that follows.
     */
    private void showBitmap(Bitmap originalBitmap) {
        if (originalBitmap == null) {
            return;
        }
        final int width = originalBitmap.getWidth();
        final int height = originalBitmap.getHeight();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final AvatarTextureView.RectInfo rectInfo = textureView.getRectInfo();
                // For a 1200 by 900 photo and a 600 px square, the short side is 900, so minScale
                // is 600/900 ≈ 0.67 and maxScale is ≈ 2.67. At that minimum the short side exactly
                // spans the square, and the user can zoom in up to four times further.
                final int minSize = Math.min(width, height);
                final float minScale = (float) rectInfo.getSquareWidth() / (float) minSize;
                imageView.setMinScale(minScale);
                imageView.setMaxScale(minScale * 4);
                imageView.setScaleAndCenter(minScale,
                        new PointF(rectInfo.getLeftX() + rectInfo.getSquareWidth() / 2,
                                rectInfo.getTopY() + rectInfo.getSquareWidth() / 2
                        )
                );
                textureView.invalidate();
                // The listener is removed after its first run so later layouts do not reset the
                // user's zoom. Before API 16 the method has the older name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        imageView.setImage(ImageSource.bitmap(originalBitmap));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setHasOptionsMenu is what makes the menu callbacks below get called for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            targetWidth = getArguments().getInt("avatar_target_width");
            targetHeight = getArguments().getInt("avatar_target_height");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_avatar_crop, menu);
    }

    /**
     * Rotate and save consume the event. The home id is consumed with no action, and any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rotate) {
            rotateImage();
            return true;
        }
        if (id == R.id.action_save) {
            saveAndFinish();
            return true;
        }
        if (id == com.facebook.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The viewer state is stored only when the view exists, because imageView is assigned in
     * onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        if (getView() != null) {
            ImageViewState state = imageView.getState();
            if (state != null) {
                savedState.putSerializable("ImageViewState", state);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_avatar, container, false);
    }

    /**
     * Steps the orientation through 0, 90, 180 and 270 and back to 0. Because cropBitmap draws the
     * view, the saved image includes this rotation.
     */
    public void rotateImage() {
        imageView.setOrientation((imageView.getOrientation() + 90) % 360);
    }


    /**
     * The path is null when writing fails, and it is still placed in the result. The cropped
     * bitmap is recycled once its pixels are in the file.
     */
    public void saveAndFinish() {
        final Bitmap croppedBitmap = cropBitmap(textureView.getRectInfo(), targetWidth, targetHeight);
        final String path = saveBitmap(croppedBitmap);
        croppedBitmap.recycle();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("edited_avatar_bitmap_path", path);
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    /**
     * Always writes to the same file name, replacing any earlier avatar. It returns the file path,
     * or null after logging a failure, and the stream is closed in every case. PNG is lossless, so
     * the quality value has no effect.
     */
    private String saveBitmap(Bitmap bitmap) {
        final File picturesDir = new File(AppBaseFragment.getPhotoDirectory());
        // Create a new file for saving the bitmap
        File imageFile = new File(picturesDir, "avatar.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // Compress the bitmap to a PNG with 100% quality
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return imageFile.getPath();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException", e);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
            }
        }
        return null;
    }
}
