/*
 * Shows a bitmap full screen in a dialog that closes on a tap. The dialog is built with a
 * fullscreen no-title theme and shown first, and then its window content is replaced by an
 * inflated preview layout.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.pelvivio.aps.c25k.R;

public class ImagePreviewDialog {

    public static void showImagePreview(final Context ctx, Bitmap bitmap) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();

        // Inflated with no parent, so this root view is the whole window content set below.
        View view = View.inflate(ctx, R.layout.dialog_image_preview, null);
        ImageView imageView = view.findViewById(R.id.image_view);
        imageView.setImageBitmap(bitmap);
        window.setContentView(view);

        // The listener sits on the layout's root rather than the ImageView, so a tap on the image
        // or on the space around it dismisses the dialog.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
