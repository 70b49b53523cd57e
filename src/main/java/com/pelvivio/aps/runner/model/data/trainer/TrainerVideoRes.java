/*
 * Plain data holder that Jackson fills from one element of the trainer_videos.json array: a
 * trainer id plus five arrays of raw resource names, one for each video moment. The setters let
 * Jackson fill the package-private fields, and TrainerVideo reads them through the getters.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import java.io.Serializable;

class TrainerVideoRes implements Serializable {

    /**
     * Compared against the requested id by TrainerVideoLoader.
     */
    String  trainer;
    String[] videoIntro;
    String[] videoStart;
    String[] videoHalfway;
    String[] videoEncourage;
    String[] videoComplete;

    public String getTrainer() {
        return trainer;
    }

    public String[] getVideoIntro() {
        return videoIntro;
    }

    public String[] getVideoStart() {
        return videoStart;
    }

    public String[] getVideoHalfway() {
        return videoHalfway;
    }

    public String[] getVideoEncourage() {
        return videoEncourage;
    }

    public String[] getVideoComplete() {
        return videoComplete;
    }

    public void setTrainer(String value) {
        trainer = value;
    }

    public void setVideoIntro(String[] value) {
        videoIntro = value;
    }

    public void setVideoStart(String[] value) {
        videoStart = value;
    }

    public void setVideoHalfway(String[] value) {
        videoHalfway = value;
    }

    public void setVideoEncourage(String[] value) {
        videoEncourage = value;
    }

    public void setVideoComplete(String[] value) {
        videoComplete = value;
    }
}
