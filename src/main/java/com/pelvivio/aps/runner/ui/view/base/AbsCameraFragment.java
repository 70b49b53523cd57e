/*
 * Base fragment for letting the user choose a photo. requestPhotoChoice checks read-storage
 * permission, then shows a dialog offering the camera (only on devices that have one), the
 * gallery, or cancel. The camera writes to a timestamped file whose path is kept in
 * currentPhotoPath across instance-state saves, while a gallery result is resolved to a file path
 * through the media store. Either way, onActivityResult hands the path, or null, to the subclass's
 * onPhotoSelected. Static helpers find or create the app's picture folder and decode a photo,
 * subsampled toward a target size and rotated upright from its EXIF tag.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.PermissionEvent;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbsCameraFragment extends RunnerBaseFragment {
    private static final String TAG = AbsCameraFragment.class.getSimpleName();

    private final boolean photoPending = false;
    private String currentPhotoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the path recorded before launching the camera, since the fragment can be
        // recreated while the camera app is in front and the result arrives afterwards.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("CURRENT_PHOTO_PATH");
        }
    }

    protected void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = new File(getPhotoDirectory(), createImageFileName());
        // Recorded before checking for a camera app, so it is set even if no activity can handle
        // the intent.
        currentPhotoPath = photoFile.getAbsolutePath();

        Log.d(TAG, TAG + " current photo path: " + currentPhotoPath);

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The camera app writes the full photo to this file; request code 1 marks the camera
            // in onActivityResult.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, 1);
        }
    }

    protected void launchGalleryPicker() {
        Intent pickPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (pickPictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Request code 2 marks the gallery picker.
            startActivityForResult(pickPictureIntent, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes are ignored; onPhotoSelected is not called for
        // them.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 2)) {
            String path = null;

            if (requestCode == 2) {
                // Load gallery image
                Uri selectedImage = data.getData();
                // Maps the picked content URI to a file path by reading the DATA column of the
                // first row.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver()
                        .query(selectedImage, filePath, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);

                path = cursor.getString(columnIndex);

                // Kept so that a later instance-state save records the gallery path too.
                currentPhotoPath = path;
            } else if (requestCode == 1) {
                // The photo was written to the path chosen in launchCamera, which may have been
                // restored in onCreate.
                path = currentPhotoPath;

                ContentValues image = new ContentValues();
                // Registers the new file with the media store and notifies observers, so it shows
                // up in gallery apps.
                image.put(MediaStore.Images.Media.DATA, path);

                getActivity().getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                getActivity().getContentResolver()
                        .notifyChange(Uri.parse("file://" + path), null);
            }

            if (!TextUtils.isEmpty(path)) {
            }

            // Null and empty paths are both reported as null.
            if (!TextUtils.isEmpty(path)) {
                onPhotoSelected(path);
            } else {
                onPhotoSelected(null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Receives a file path, or null when no usable path was obtained.
     */
    protected abstract void onPhotoSelected(String pPhotoPath);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("CURRENT_PHOTO_PATH", currentPhotoPath);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Normal, missing,
     * mirrored or unknown tags and unreadable files all give 0.
     */
    private static int readExifRotation(String pPhotoPath) {
        File photoFile = new File(pPhotoPath);
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int degrees = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }

            rotation = degrees;
        } catch (IOException e) {
        }

        return rotation;
    }

    /**
     * Returns the input unchanged for 0 degrees; otherwise returns a new, filtered, rotated
     * bitmap, with width and height swapped for 90 and 270. The input is not recycled.
     */
    private static Bitmap rotateBitmap(Bitmap pBitmap, int pRotation) {
        Bitmap resultBitmap = pBitmap;

        if (pRotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(pRotation);
            resultBitmap = Bitmap.createBitmap(pBitmap, 0, 0, pBitmap.getWidth(), pBitmap.getHeight(),
                    matrix, true);
        }

        return resultBitmap;
    }

    public static String getPhotoDirectory() {
        // Strips spaces and lowercases the app name for the subfolder, so "My App" becomes
        // "myapp".
        String appName = RunnerAndroidApplication.getFormattedString(R.string.app_name, new String[]{}).replaceAll(" ", "").toLowerCase();

        File photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!photoDirectory.exists()) {
            // mkdir creates one level only; a failure here is caught by the final exists test.
            photoDirectory.mkdir();
        }

        File myDirectory = new File(photoDirectory, appName);

        if (!myDirectory.exists()) {
            myDirectory.mkdir();
        }

        // Null when the folder still does not exist after the attempt to create it.
        return myDirectory.exists() ? myDirectory.getAbsolutePath() : null;
    }

    public static String createImageFileName() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The timestamp has one-second resolution, so two photos started in the same second get
        // the same name.
        String imageFileName = "IMG_" + timeStamp + ".jpg";

        return imageFileName;
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with an
     * integer sampling factor. Because the factor is the smaller of the two quotients, both
     * dimensions stay at or above the target. For example, 4000x3000 toward 600x600 gives min(6,
     * 5) = 5, which the decoder may round down to 4, yielding 1000x750.
     */
    public static Bitmap decodeSampledBitmap(String pPhotoPath, int pTargetWidth, int pTargetHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pPhotoPath, options);

        // Calculate inSampleSize
        final int originalImageWidth = options.outWidth;
        final int originalImageHeight = options.outHeight;
        // Integer division gives 0 when the image is smaller than the target; the decoder treats
        // values below 1 as 1, which means full size.
        int inSampleSize = Math.min(originalImageWidth / pTargetWidth, originalImageHeight / pTargetHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(pPhotoPath, options);

        return decodedBitmap;
    }

    /**
     * The rotation is read from the file itself because the decoded Bitmap carries no EXIF data.
     * It is applied after subsampling, so it works on the smaller bitmap.
     */
    public static Bitmap loadOrientedBitmap(String pBitmapPath, int pTargetWidth, int pTargetHeight) {
        int rotation = readExifRotation(pBitmapPath);
        Bitmap originalBitmap = decodeSampledBitmap(pBitmapPath, pTargetWidth, pTargetHeight);

        return rotateBitmap(originalBitmap, rotation);
    }

    /**
     * Returns the string resource ids of the dialog choices in display order; the take-photo entry
     * is left out when the device reports no camera feature.
     */
    private int[] startRefreshing() {
        int[] actions =
                !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ?
                        new int[]{R.string.action_choose_photo_from_gallery,
                                R.string.action_cancel_photo} :
                        new int[]{R.string.action_take_photo,
                                R.string.action_choose_photo_from_gallery,
                                R.string.action_cancel_photo};

        return actions;
    }

    /**
     * Entry point for subclasses: the dialog appears now if permission is held, otherwise only
     * after a later grant reaches onEvent.
     */
    protected void requestPhotoChoice() {
        ensureStoragePermission();
    }

    private void showProgressDialog() {
        final int[] actions = startRefreshing();

        List<String> actionMessages = new ArrayList<String>();
        for (int action : actions) {
            actionMessages.add(getString(action));
        }

        // messages and actions share the same order, so the dialog's which index selects the
        // matching resource id in the listener.
        String[] messages = actionMessages.toArray(new String[actionMessages.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_title_update_avatar);
        builder.setItems(messages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (actions[which] == R.string.action_take_photo) {
                    launchCamera();
                } else if (actions[which] == R.string.action_choose_photo_from_gallery) {
                    launchGalleryPicker();
                } else if (actions[which] == R.string.action_cancel_photo) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shows the choice dialog when a storage permission event reports a grant; denials and other
     * permission types are ignored.
     */
    public void onEvent(PermissionEvent pPermissionEvent) {
        if (pPermissionEvent != null) {
            if (RunnerAndroidMainActivity.RunnerPermissionType.STORAGE.equals(pPermissionEvent.getPermissionType())) {
                if (pPermissionEvent.isGranted()) {
                    showProgressDialog();
                }
            }
        }
    }

    private void ensureStoragePermission() {
        if (hasStoragePermission()) {
            showProgressDialog();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestStoragePermission();
        } else {
            // No explanation needed, we can request the permission.
            requestStoragePermission();
        }
    }



    private void requestStoragePermission() {
        // Goes through the main activity's shared instance; when none exists, no request is made
        // and the dialog never appears.
        if (RunnerAndroidMainActivity.getInstance() != null) {
            RunnerAndroidMainActivity.getInstance().requestPermission(
                    RunnerAndroidMainActivity.RunnerPermissionType.STORAGE);
        }
    }

    private boolean hasStoragePermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

}
