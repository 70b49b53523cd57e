/*
 * Shows an avatar crop screen. It reads the image source (a URL or a bitmap) and a target size
 * from the launching intent, and places a crop fragment in fragment_container. The action bar's
 * save and rotate actions are then wired to that fragment. Every step finds the fragment by its
 * tag, so an instance the fragment manager already holds is reused with fresh arguments instead of
 * being duplicated.
 */
package com.pelvivio.aps.runner.ui.view.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

public class AvatarEditActivity extends RunnerCompatBaseActivity{
	
	/**
	 * When both extras are present, the URL wins over the bitmap. A missing width or height extra
	 * falls back to 200, so an intent with neither gives a 200 by 200 target.
	 */
	private void addFragment() {
        if(getIntent() != null){
            Bitmap avatarBitmap = getIntent().getParcelableExtra("avatar_bitmap");
            String avatarUrl = getIntent().getStringExtra("avatar_url");
            
            int avatarTargetWidth = getIntent().getIntExtra("avatar_target_width", 200);
            int avatarTargetHeight = getIntent().getIntExtra("avatar_target_height", 200);
            // If a fragment with this tag is already held (for example after the activity is
            // recreated), it only receives new arguments here, so there is never a second crop
            // fragment.
            AvatarCropFragment cropFragment = (AvatarCropFragment) getSupportFragmentManager().findFragmentByTag(AvatarCropFragment.TAG);
            if (cropFragment == null){
                if(avatarUrl != null){
                    cropFragment = AvatarCropFragment.newInstanceFromUrl(avatarUrl, avatarTargetWidth, avatarTargetHeight);
                }else{
                    cropFragment = AvatarCropFragment.newInstanceFromBitmap(avatarBitmap, avatarTargetWidth, avatarTargetHeight);
                }
            } else {
                if(avatarUrl != null){
                    cropFragment.setArguments(AvatarCropFragment.createUrlArguments(avatarUrl, avatarTargetWidth, avatarTargetHeight));
                }else{
                    cropFragment.setArguments(AvatarCropFragment.createBitmapArguments(avatarBitmap, avatarTargetWidth, avatarTargetHeight));
                }
            }
            // The transaction runs only when the fragment is not yet attached, and it replaces
            // whatever fragment_container currently holds.
            if (!cropFragment.isAdded()) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.replace(R.id.fragment_container, cropFragment, AvatarCropFragment.TAG);
                t.commit();
            }
        }
    }
	
	/**
	 * Does nothing when no crop fragment with the tag exists.
	 */
	private void onActionRotation() {
        AvatarCropFragment cropFragment = (AvatarCropFragment) getSupportFragmentManager().findFragmentByTag(AvatarCropFragment.TAG);
        if(cropFragment != null){
            cropFragment.rotateImage();
        }
    }

    /**
     * Like rotation, this is a no-op when the tagged crop fragment is missing.
     */
    private void onActionSave() {
        AvatarCropFragment cropFragment = (AvatarCropFragment) getSupportFragmentManager().findFragmentByTag(AvatarCropFragment.TAG);
        if(cropFragment != null){
            cropFragment.saveAndFinish();
        }
        
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avater_eidt);
		TransparentActionBar viewActionBar = findViewById(R.id.transparentActionBar);
		viewActionBar.clearActions();
		viewActionBar.setCenterText("Crop");
		addFragment();
		viewActionBar.setRightTextAction(R.string.action_avatar_save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onActionSave();
			}
		});
		
		viewActionBar.setIconAction(R.drawable.ic_action_rotation, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onActionRotation();
			}
		});
	}
}
