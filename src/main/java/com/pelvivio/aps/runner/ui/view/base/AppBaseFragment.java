/*
 * Base fragment that lets the user set a photo, either taken with the camera or picked from the
 * gallery, and passes its file path to the subclass through onPhotoSelected. The picker dialog is
 * shown only after storage permission is held, either at once or from onRequestPermissionsResult.
 * A camera shot is written to a timestamped file in a public pictures subfolder, whose path is
 * kept in currentPhotoPath and saved across recreation. Static helpers decode a downsampled bitmap
 * and rotate it by its EXIF orientation.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import app.content.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AppBaseFragment extends BaseFragment2
{
    private static final String TAG = AppBaseFragment.class.getSimpleName();
    private static final String CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";

    /**
     * Only a permission result with this request code leads to the picker dialog.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 251;
    private static final int REQUEST_CODE_PHOTO_TAKE = 1;
    private static final int REQUEST_CODE_PHOTO_SELECT = 2;

    /**
     * Path the camera is told to write to. It is saved in onSaveInstanceState and restored in
     * onCreate, so it survives recreation while the camera app is open. A gallery result
     * overwrites it.
     */
    private String currentPhotoPath;


    private void ensurePermissionThenShowPicker()
    {
        // Without permission, the dialog is shown later from onRequestPermissionsResult once the
        // grant arrives.
        if (PermissionHelper.hasStoragePermission(getActivity())) {
            showPhotoChoiceDialog();
        } else {
            PermissionHelper.requestStoragePermission(this);
        }
    }

    public static String getPhotoDirectory()
    {
        // The folder name is the app name with spaces removed and lowercased; "My App" gives
        // "myapp".
        String photoDirectoryName = RunnerAndroidApplication.getFormattedString(R.string.app_name)
                .replaceAll(" ", "")
                .toLowerCase();
        File photoRootDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdir creates only one level, so a missing Pictures root is made before the app
        // subfolder.
        if (!photoRootDir.exists())
        {
            photoRootDir.mkdir();
        }

        File appPhotoDir = new File(photoRootDir, photoDirectoryName);

        if (!appPhotoDir.exists())
        {
            appPhotoDir.mkdir();
        }

        // Returns null when the folder still does not exist after mkdir.
        if (appPhotoDir.exists())
        {
            return appPhotoDir.getAbsolutePath();
        }

        return null;
    }

    public static String createPhotoFileName()
    {
        // Names have one-second resolution, so two shots taken within the same second get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "IMG_" + timeStamp + ".jpg";
    }

    private int[] getPhotoChoiceItems()
    {
        boolean cameraAvailable =
                getActivity().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Without a camera the "take photo" entry is left out. The dialog maps a tap to an entry
        // by the resource id, not the position.
        if (!cameraAvailable)
        {
            return new int[] {R.string.action_choose_photo_from_gallery,
                              R.string.action_cancel_photo};
        }

        return new int[] {R.string.action_take_photo, R.string.action_choose_photo_from_gallery,
                          R.string.action_cancel_photo};
    }

    private void showPhotoChoiceDialog()
    {
        final int[] choiceIds = getPhotoChoiceItems();

        List<String> choices = new ArrayList<>();
        for (int id : choiceIds)
        {
            choices.add(getString(id));
        }
        String[] choicesArray = choices.toArray(new String[ choices.size() ]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_title_update_avatar);

        builder.setItems(choicesArray, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which indexes choiceIds, so comparing resource ids keeps this right whether or
                // not the camera entry is present.
                if (choiceIds[ which ] == R.string.action_take_photo)
                {
                    takePhoto();
                }
                else if (choiceIds[ which ] == R.string.action_choose_photo_from_gallery)
                {
                    pickFromGallery();
                }
                else if (choiceIds[ which ] == R.string.action_cancel_photo)
                {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    private static Bitmap rotateBitmap(final Bitmap src, final int rotation)
    {
        // Only a positive angle builds a new, filtered bitmap; a rotation of 0 returns the source
        // unchanged.
        if (rotation > 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                                              src.getHeight(), matrix, true);
        }

        return src;
    }

    public static Bitmap loadRotatedBitmap(final String filePath, final int width, final int height)
    {
        int rotation = readExifRotation(filePath);
        // The EXIF orientation is read from the file before decoding, since the decoded bitmap
        // carries no EXIF data.
        Bitmap bitmap = decodeSampledBitmap(filePath, width, height);
        return rotateBitmap(bitmap, rotation);
    }

    private static int readExifRotation(final String filePath)
    {
        File mFile = new File(filePath);
        int rotation = 0;

        ExifInterface exif;

        try
        {
            exif = new ExifInterface(mFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            // An unreadable file counts as unrotated.
            return rotation;
        }

        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                     ExifInterface.ORIENTATION_NORMAL);

        // Only the three pure rotations give an angle; any other orientation value, including the
        // flipped ones, leaves 0.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90 :
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180 :
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270 :
                rotation = 270;
                break;
        }

        return rotation;
    }

    protected void pickFromGallery()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                              MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // When no app can handle the pick intent, nothing happens and no result arrives.
        if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivityForResult(photoPickerIntent, REQUEST_CODE_PHOTO_SELECT);
        }
    }


    protected abstract void onPhotoSelected(String path);

    protected void retryPhotoChoice()
    {
        ensurePermissionThenShowPicker();
    }

    protected void takePhoto()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path is recorded before checking for a camera app, so it may point to a file that is
        // never written.
        File newPhotoFile = new File(getPhotoDirectory(), createPhotoFileName());

        currentPhotoPath = newPhotoFile.getAbsolutePath();


        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // The authority is the package name plus ".fileprovider", which must match a
            // FileProvider declared for the app, or getUriForFile throws.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".fileprovider", newPhotoFile));
            startActivityForResult(takePictureIntent, REQUEST_CODE_PHOTO_TAKE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == REQUEST_CODE_PHOTO_TAKE ||
                        requestCode == REQUEST_CODE_PHOTO_SELECT))
        {
            String path = null;

            if (requestCode == REQUEST_CODE_PHOTO_SELECT)
            {
                // The file path is read from the DATA column of the picked content URI. A URI
                // without that column leaves path null.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getActivity().getContentResolver()
                                        .query(selectedImage, filePathColumn, null, null, null);
                if (cursor.moveToFirst())
                {
                    // columnIndex 是数据库表的Column字段
                    int columnIndex = cursor.getColumnIndex(filePathColumn[ 0 ]);
                    if (columnIndex >= 0)
                    {
                        path = cursor.getString(columnIndex);
                    }
                }
                // The gallery path replaces the saved camera path.
                currentPhotoPath = path;
                cursor.close();
            }
            else if (requestCode == REQUEST_CODE_PHOTO_TAKE)
            {
                path = currentPhotoPath;
                // Scanning the new file makes the camera shot visible to the media store.
                MediaScannerConnection.scanFile(getActivity(), new String[] {path}, null, null);
            }

            // An empty or null path is passed on as null, so the subclass gets a callback for
            // every successful result.
            if (!TextUtils.isEmpty(path))
            {
                onPhotoSelected(path);
            }
            else
            {
                onPhotoSelected(null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            currentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {

        // A denial does nothing here; the picker shows only when storage permission is held
        // afterwards.
        if (requestCode == REQUEST_CODE_PERMISSIONS)
        {
            if (PermissionHelper.hasStoragePermission(getActivity()))
            {
                showPhotoChoiceDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_PHOTO_PATH, currentPhotoPath);
    }

    /**
     * 根据给定尺寸加载合适大小的图片
     */
    public static Bitmap decodeSampledBitmap(final String filePath, final int width, final int height)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the bounds into options, so no pixels are loaded yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        final int height_origin = options.outHeight;
        final int width_origin = options.outWidth;

        // The sample rate is the smaller of the width and height ratios, so both sides stay at
        // least the requested size. A 4000×3000 image for 1000×1000 gives min(4, 3) = 3. width and
        // height must be non-zero, since they are divisors.
        final int sample_rate = Math.min(width_origin / width, height_origin / height);

        // Decode bitmap with inSampleSize set

        options.inJustDecodeBounds = false;
        // The second pass decodes the real pixels at that sample rate.
        options.inSampleSize = sample_rate;
        options.inPurgeable = true;

        return BitmapFactory.decodeFile(filePath, options);
    }

}
