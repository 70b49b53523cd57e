/*
 * Lets the user write a message to go with an image and post it to the community. The image
 * arrives through the static start method, which stores it in a static field instead of the
 * intent, while the message, hint and post type travel as extras. onCreate reads those extras,
 * wires and fills the views, and only then attaches a PostImagePresenter. The send button calls
 * presenter.share, and the getters and callbacks below implement PostImageView for that presenter.
 * The share audience is picked in ShareOptionActivity and comes back through onActivityResult.
 */
package com.pelvivio.aps.runner.ui.view.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.community.ImagePostType;
import com.pelvivio.aps.runner.presenter.community.PostImagePresenter;
import com.pelvivio.aps.runner.presenter.community.PostImagePresenterContract;
import com.pelvivio.aps.runner.presenter.community.PostImageView;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.community.ImagePreviewDialog;
import com.pelvivio.aps.runner.utils.BitmapHelper;

import toast.ToastHelper;

public class CommunityPostActivity extends RunnerCompatBaseActivity implements PostImageView {
    /**
     * Shared by every instance in the process. Each start call replaces it, and it is what the
     * preview and getBitmap return.
     */
    private static Bitmap                    sharedBitmap;
    private        View                      mainLayout;
    private        View                      shareWithLayout;
    private        View                      leftButton;
    private        View                      rightButton;
    private        TextView                  shareOptionText;
    private        ImageView                 shareOptionIcon;
    private        EditText                  messageInput;
    private        ImageView                 previewImage;
    private        View                      progressLayout;
    private        String                    initialMessage;
    private        String                    hintText;
    private        ImagePostType postImageType;
    /**
     * Index into the share option resource arrays. It starts at the default and changes only
     * through a result from ShareOptionActivity.
     */
    private        int                       shareOptionIndex;
    private        PostImagePresenterContract     presenter;

    private void closeActivity() {
        hideKeyboard();
        finish();
    }

    private void hideKeyboard() {
        // Hides the soft keyboard using the main layout's window token, then moves focus off the
        // message field onto the main layout.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mainLayout.getWindowToken(), 0);

        this.messageInput.clearFocus();
        this.mainLayout.requestFocus();
    }

    private void populateViews() {

        // Message field.
        this.messageInput.setText(this.initialMessage);
        this.messageInput.setHint(this.hintText);
        // Places the cursor after any preset message, so typing appends to it.
        this.messageInput.setSelection(this.messageInput.getText().length());
        this.messageInput.requestFocus();

        // Bitmap
        this.previewImage.setImageBitmap(sharedBitmap);

        // Every opening starts at the default option, index 0, not at a previously chosen one.
        applyShareOption(ShareOptionRes.getDefaultOptionIndex());
    }

    private void submitPost() {
        // The presenter starts the post; the keyboard is hidden right after, without waiting for
        // the outcome.
        presenter.share();
        hideKeyboard();
    }

    private void openPreview() {
        if (sharedBitmap != null) {
            ImagePreviewDialog.showImagePreview(this, sharedBitmap);
        }
    }

    /**
     * The bitmap goes into the static field just before the activity starts. The post type is sent
     * as its enum ordinal, so the values() lookup in onCreate depends on the enum order staying
     * the same.
     */
    public static void start(Context context, Bitmap bitmap, String message, String hint, ImagePostType postImageType) {

        Intent i = new Intent(context, CommunityPostActivity.class);
        i.putExtra("EXTRA_MESSAGE", message);
        i.putExtra("EXTRA_HINT", hint);
        i.putExtra("EXTRA_TYPE", postImageType.ordinal());
        sharedBitmap = bitmap;

        context.startActivity(i);
    }

    private void applyShareOption(int optionIndex) {
        this.shareOptionIndex = optionIndex;

        // Share option.
        ShareOptionRes option     = ShareOptionRes.getOption(getResources(), optionIndex);
        final String           optionName = option.getTitle();
        final int              optionIcon = option.getIconRes();
        setShareOption(optionName, optionIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4011 is the request code that openShareOptions passes. Only a confirmed result with data
        // changes the option, and a missing extra keeps the current index.
        if (requestCode == 4011 && resultCode == Activity.RESULT_OK && data != null) {
            this.shareOptionIndex = data.getIntExtra("EXTRA_OPTION_INDEX", this.shareOptionIndex);

            applyShareOption(this.shareOptionIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_community_post);

        // Arguments.
        this.initialMessage = getIntent().getStringExtra("EXTRA_MESSAGE");
        this.hintText = getIntent().getStringExtra("EXTRA_HINT");
        // Turns the ordinal back into the enum; a missing extra gives 0, the first constant.
        this.postImageType = ImagePostType.values()[getIntent().getIntExtra("EXTRA_TYPE", 0)];
        applyTrainerTheme(RunnerAndroidApplication.getInstance().getTrainer());

        // Find views.
        this.shareWithLayout = findViewById(R.id.layout_share_with);
        this.leftButton = findViewById(R.id.text_view_left);
        this.rightButton = findViewById(R.id.text_view_right);

        this.shareOptionText = findViewById(R.id.text_view_share_option);
        this.shareOptionIcon = findViewById(R.id.image_view_share_option);
        this.messageInput = findViewById(R.id.edit_text_message);
        this.previewImage = findViewById(R.id.image_view_preview);
        this.progressLayout = findViewById(R.id.layout_progress);
        this.mainLayout = findViewById(R.id.layout_main);

        // Bind Listeners.
        this.shareWithLayout.setOnClickListener(v -> openShareOptions());

        this.leftButton.setOnClickListener(v -> closeActivity());

        this.rightButton.setOnClickListener(v -> submitPost());

        this.previewImage.setOnClickListener(v -> openPreview());

        this.messageInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.messageInput.setRawInputType(1);
        this.messageInput.setOnEditorActionListener(new DoneActionListener());

        // Populate Views.
        populateViews();
        // The presenter is created only after the views are populated, so when it is attached the
        // message field and the share option text already hold their values.
        this.presenter = new PostImagePresenter(this);
        this.presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        // Detaches the view before destroying the presenter, the reverse of the attach order in
        // onCreate.
        this.presenter.detachView();
        this.presenter.onDestroy();

        super.onDestroy();
    }

    @Override
    public void showNetworkError() {
        ToastHelper.showToast(this, getString(R.string.empty_message_no_internet), 2000);
    }

    @Override
    public void showError() {
        ToastHelper.showToast(this, getString(R.string.empty_server_no_responding), 2000);
    }

    @Override
    public ImagePostType getPostType() {
        return postImageType;
    }

    public void openShareOptions() {
        ShareOptionActivity.start(this, shareOptionIndex, 4011);
    }

    @Override
    public void showSuccess() {
        // Tints the posted icon with the current trainer's header background colour, shows it in a
        // short image toast, then closes the activity.
        int primaryColor = ContextCompat.getColor(this, RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHeaderBackgroundColor());

        Bitmap b = BitmapHelper.drawableToBitmap(this, R.drawable.ic_posted);
        b = BitmapHelper.tintBitmapCopy(b, primaryColor);

        ToastHelper.showImageToast(this, getString(R.string.share_text_posted), b, 500);

        finish();
    }

    @Override
    public Bitmap getBitmap() {
        return sharedBitmap;
    }

    @Override
    public String getMessage() {
        return messageInput.getText().toString();
    }

    @Override
    public String getShareOptionName() {
        // Returns the title as displayed, which applyShareOption set from the resource arrays,
        // rather than the stored index.
        return shareOptionText.getText().toString();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            this.progressLayout.setVisibility(View.VISIBLE);

        } else {
            this.progressLayout.setVisibility(View.GONE);
        }
    }

    private void setShareOption(String shareOptionText, int shareOptionIcon) {
        this.shareOptionText.setText(shareOptionText);
        this.shareOptionIcon.setImageResource(shareOptionIcon);
    }

    /**
     * Handles the Done action of the message field by hiding the keyboard and consuming the event;
     * any other action returns false and keeps the default handling.
     */
    class DoneActionListener implements TextView.OnEditorActionListener {
        DoneActionListener() { }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return true;
            }
            return false;
        }
    }
}
