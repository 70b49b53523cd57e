/*
 * Holds the raw video names listed for one trainer in the trainer_videos.json asset, grouped by
 * moment: intro, start, halfway, encourage and complete. Each getter picks one name at random from
 * its group and resolves it to a raw resource id. It returns 0 when the group is null, empty or
 * has no matching resource.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;

import java.util.Random;

public class TrainerVideo {

    private Context mContext;

    private final Random mRandom = new Random();

    private String mTrainerId;
    private String[] videoCompleteResources;
    private String[] videoEncourageResources;
    private String[] videoHalfwayResources;
    private String[] videoIntroResources;
    private String[] videoStartResources;

    TrainerVideo(Context context, String trainerId) {
        mContext = context;
        mTrainerId = trainerId;
        // Null when the asset can't be read or has no entry for this id. All groups then stay
        // null, and each getter returns 0.
        TrainerVideoRes trainerVideoRes = TrainerVideoLoader.loadVideoRes(trainerId);
        if (trainerVideoRes != null) {
            videoIntroResources = trainerVideoRes.getVideoIntro();
            videoStartResources = trainerVideoRes.getVideoStart();
            videoHalfwayResources = trainerVideoRes.getVideoHalfway() ;
            videoEncourageResources = trainerVideoRes.getVideoEncourage();
            videoCompleteResources = trainerVideoRes.getVideoComplete() ;
        }
    }

    private int getRandomVideo(String[] videos) {
        int videoId = 0;
        if (videos != null && videos.length != 0) {
            // nextInt(length) gives 0 to length-1, so with three names each is equally likely.
            String video = videos[mRandom.nextInt(videos.length)];
            videoId = mContext.getResources().getIdentifier("raw/" + video, null, mContext.getPackageName());
        }
        return videoId;
    }

    public int getVideoCompleteId() {
        return getRandomVideo(videoCompleteResources);
    }

    public int getVideoEncourageId() {
        return getRandomVideo(videoEncourageResources);
    }

    public int getVideoHalfwayId() {
        return getRandomVideo(videoHalfwayResources);
    }

    public int getVideoIntroId() {
        return getRandomVideo(videoIntroResources);
    }

    public int getVideoStartId() {
        return getRandomVideo(videoStartResources);
    }
}
