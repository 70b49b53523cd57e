/*
 * Lets the user pan, zoom and rotate a photo behind a square frame drawn by an AvatarTextureView.
 * It then crops the framed square, scales it to a target size, writes it as a PNG and returns its
 * path to the hosting activity. The photo arrives as either a Bitmap or a file path, in the
 * arguments built by createArgs. onCreate reads the target size, and onViewCreated loads the image
 * and fits its scale and centre to the frame after the first layout. The rotate menu item turns
 * the image in 90-degree steps, and the save item runs cropBitmap and saveBitmap and then finishes
 * the activity with RESULT_OK.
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
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.AbsCameraFragment;
import com.pelvivio.aps.runner.ui.widget.AvatarTextureView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarFragment extends Fragment {
    public static final String TAG = AvatarFragment.class.getSimpleName();

    private static final String logTag = TAG;

    private SubsamplingScaleImageView imageView;
    private AvatarTextureView textureView;

    /**
     * Output size in pixels of the saved avatar; both stay 0 when the fragment has no arguments.
     */
    private int targetWidth;
    private int targetHeight;

    /**
     * Bitmap variant: the bitmap itself goes into the arguments bundle, so it stays with the
     * fragment when it is recreated.
     */
    public static AvatarFragment newInstance(Bitmap pBitmap, int pTargetWidth, int pTargetHeight) {
        AvatarFragment avatarFragment = new AvatarFragment();
        avatarFragment.setArguments(createArgs(pBitmap, pTargetWidth, pTargetHeight));

        return avatarFragment;
    }

    /**
     * Path variant: only the path is stored, and the bitmap is decoded later in onViewCreated.
     */
    public static AvatarFragment newInstance(String pBitmapPath, int pTargetWidth, int pTargetHeight) {
        AvatarFragment avatarFragment = new AvatarFragment();
        avatarFragment.setArguments(createArgs(pBitmapPath, pTargetWidth, pTargetHeight));

        return avatarFragment;
    }


    /**
     * These keys are read back in onCreate and onViewCreated; a bundle built here carries either
     * avatar_bitmap or avatar_url, not both.
     */
    public static Bundle createArgs(Bitmap pBitmap, int pTargetWidth, int pTargetHeight) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("avatar_bitmap", pBitmap);
        bundle.putInt("avatar_target_width", pTargetWidth);
        bundle.putInt("avatar_target_height", pTargetHeight);

        return bundle;
    }

    public static Bundle createArgs(String pPhotoPath, int pTargetWidth, int pTargetHeight) {
        Bundle bundle = new Bundle();
        bundle.putString("avatar_url", pPhotoPath);
        bundle.putInt("avatar_target_width", pTargetWidth);
        bundle.putInt("avatar_target_height", pTargetHeight);

        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            targetWidth = getArguments().getInt("avatar_target_width");
            targetHeight = getArguments().getInt("avatar_target_height");
        }

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String avatarPath = null;
        Bitmap avatarBitmap = null;

        if (getArguments() != null) {
            // A bitmap argument takes precedence below; the path is used only when no bitmap was
            // passed.
            avatarBitmap = getArguments().getParcelable("avatar_bitmap");
            avatarPath = getArguments().getString("avatar_url");
        }

        imageView = view.findViewById(R.id.avatar_iv);
        // The custom minimum scale type lets the minScale set in setupImage decide how far the
        // user can zoom out.
        imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);

        textureView = view.findViewById(R.id.texture_view);

        if (avatarBitmap != null) {
            setupImage(avatarBitmap);
        } else if (avatarPath != null) {
            // Decoded with subsampling toward 600x600 and turned upright from its EXIF
            // orientation; see loadOrientedBitmap.
            avatarBitmap = AbsCameraFragment.loadOrientedBitmap(avatarPath, 600, 600);
            setupImage(avatarBitmap);
        }

        Log.d(logTag, logTag + " getActivity=" + getActivity());
        // The title and Up button are set only when the host is an AppCompatActivity that has a
        // support action bar.
        if (getActivity() instanceof AppCompatActivity) {
            Log.d(logTag, logTag + " AppCompatActivity");
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("Crop");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_avatar_crop, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true, so rotate, save and the home item all count as handled; only other
        // items go to the superclass.
        boolean result = true;
        int id = item.getItemId();

        Log.d(logTag, logTag + " onOptionsItemSelected " + id);

        if (id == R.id.action_rotate) {
            rotateImage();
        } else if (id == R.id.action_save) {
            saveAvatar();
        } else if (id != com.facebook.R.id.home) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void rotateImage() {
        Log.d(logTag, logTag + " rotate");
        // Steps through 0, 90, 180 and 270, then back to 0; for example 270 gives (270 + 90) % 360
        // = 0.
        imageView.setOrientation((imageView.getOrientation() + 90) % 360);
    }

    public void saveAvatar() {
        // The crop geometry is read from the overlay at the moment of saving, so it matches what
        // the user sees.
        AvatarTextureView.RectInfo rectInfo = textureView.getRectInfo();
        Bitmap croppedBitmap = cropBitmap(rectInfo, targetWidth, targetHeight);

        String path = saveBitmap(croppedBitmap);
        // The PNG is already on disk, so the cropped bitmap is freed here; if saveBitmap failed,
        // path is null and that null is still passed back.
        croppedBitmap.recycle();

        Intent data = new Intent();
        data.putExtra("edited_avatar_bitmap_path", path);

        // The caller receives the file path under the extra edited_avatar_bitmap_path.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Fitting needs the measured view and the frame rectangle, which exist only after layout, so
     * the work runs in a one-shot layout listener. The scale makes the photo's shorter side
     * exactly as wide as the frame. For example, a 600x800 photo with a 300-pixel frame gives
     * minScale 300 / 600 = 0.5, and zoom is capped at four times that, 2.0.
     */
    private void setupImage(final Bitmap pBitmap) {
        if (pBitmap != null) {
            final int photoWidth = pBitmap.getWidth();
            final int photoHeight = pBitmap.getHeight();

            imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            AvatarTextureView.RectInfo rect = textureView.getRectInfo();

                            Log.d(logTag, logTag + " width = " + imageView.getMeasuredWidth() + ", squareWidth = " + rect.getSquareWidth());
                            int targetWidth = Math.min(photoWidth, photoHeight);

                            float minScale = (float) rect.getSquareWidth() / targetWidth;

                            Log.d(logTag, logTag + " photo (" + photoWidth + ", " + photoHeight +
                                    ") targetWidth=" + rect.getSquareWidth() +
                                    ", minScale=" + minScale);

                            imageView.setMinScale(minScale);
                            imageView.setMaxScale(minScale * 4);
                            // Chooses the source point to show at the view centre so that the
                            // photo centre lands on the frame centre. That point is the photo
                            // centre minus the frame's screen offset from the view centre, divided
                            // by the scale. With a 1080-wide view, frame left 90 and width 900,
                            // the offset is 540 - 540 = 0, so x stays at photoWidth / 2.
                            imageView.setScaleAndCenter(minScale,
                                    new PointF(photoWidth / 2f - (rect.getLeftX() + rect.getSquareWidth() / 2f - imageView.getWidth() / 2f) / minScale,
                                            photoHeight / 2f - (rect.getTopY() + rect.getSquareWidth() / 2f - imageView.getHeight() / 2f) / minScale));

                            Log.d(logTag, logTag + " photo center " + imageView.getCenter());
                            Log.d(logTag, logTag + " minScale = " + minScale +
                                    " center(" + (rect.getLeftX() + rect.getSquareWidth() / 2) +
                                    ", " + (rect.getTopY() + rect.getSquareWidth() / 2) + ")");

                            // Redraws the overlay once the image has been placed.
                            textureView.invalidate();

                            // We only need to do this once, so remove the listener:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });

            imageView.setImage(ImageSource.bitmap(pBitmap));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getView() != null) {
            // Saves the view's scale, centre and orientation as a Serializable under
            // ImageViewState.
            ImageViewState iState = imageView.getState();
            if (iState != null) {
                outState.putSerializable("ImageViewState", iState);
            }
        }
    }

    /**
     * Renders the image view, exactly as drawn on screen, into a bitmap the size of the overlay's
     * full rectangle. It copies the frame's square out of that bitmap and then scales the square
     * to width by height. For a 900-pixel frame and a 300x300 target, both axes scale by 300 /
     * 900; a non-square target stretches the square.
     */
    private Bitmap cropBitmap(AvatarTextureView.RectInfo rect, int width, int height) {
        Bitmap bitmapOut = Bitmap.createBitmap(rect.getWidth(), rect.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOut);
        imageView.draw(canvas);

        Bitmap sbmp = Bitmap.createBitmap(rect.getSquareWidth(), rect.getSquareWidth(),
                Bitmap.Config.ARGB_8888);

        Rect src = new Rect(rect.getLeftX(), rect.getTopY(), rect.getRightX(), rect.getBottomY());
        Rect dst = new Rect(0, 0, rect.getSquareWidth(), rect.getSquareWidth());

        Canvas cavasSqr = new Canvas(sbmp);
        cavasSqr.drawBitmap(bitmapOut, src, dst, null);
        // Each intermediate bitmap is recycled once its pixels have been copied into the next one,
        // so only the resized result survives.
        bitmapOut.recycle();

        // Resize
        int bmWidth = sbmp.getWidth();
        int bmHeight = sbmp.getHeight();

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale((float) width / bmWidth, (float) height / bmHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(sbmp, 0, 0, bmWidth, bmHeight, matrix, false);

        sbmp.recycle();

        return resizedBitmap;
    }

    /**
     * Writes to a fixed avatar.png in the app's photo directory, so each save replaces the
     * previous avatar. Returns the path, or null when the file cannot be opened or written.
     */
    private String saveBitmap(Bitmap pBM) {
        String directory = AbsCameraFragment.getPhotoDirectory();
        File imagePath = new File(directory, "avatar.png");

        try {
            FileOutputStream fos = new FileOutputStream(imagePath);

            // PNG is lossless, so the quality value 100 has no effect on the output.
            pBM.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();

            Log.d(logTag, logTag + " saveBitmap imagePath: " + imagePath.getPath());
            return imagePath.getPath();
        } catch (FileNotFoundException e) {
            Log.e(logTag, "FileNotFoundException", e);
        } catch (IOException e) {
            Log.e(logTag, "IOException", e);
        }

        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, logTag + " onDestroy");

        super.onDestroy();
    }
}
