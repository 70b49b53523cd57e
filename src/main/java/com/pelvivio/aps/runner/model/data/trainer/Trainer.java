/*
 * Builds one trainer profile from an index into the parallel trainers_id and trainers_name arrays,
 * and finds per-trainer resources by appending "_" plus the trainer id to a base name. The
 * constructor creates the voice, video, comments and theme helpers and then decides the locked
 * flag. A trainer starts locked when either of its unlock strings is non-empty, and only then is a
 * saved JSON file read whose "Unlocked" value can clear the lock. Colour, comment, voice and video
 * queries are passed on to those helpers after construction. isCurrent and the single-argument
 * colour helpers use the application singleton rather than the stored context.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import graphics.ColorTools;
import app.data.TrainingPlan;

public class Trainer {

    /*
     * Fields
    */
    private Context context;
    /**
     * Private file name, built lazily by getDataFileName from the trainer id.
     */
    private String dataFileName;
    private boolean isDefault = false;
    /**
     * Set in the constructor from the unlock strings and possibly cleared by loadTrainerData;
     * nothing changes it after construction.
     */
    private boolean locked;
    private int index;
    private int backgroundImageId;
    private int gradientBackgroundId;
    private String  id;
    private String  name;
    private String  unlockAltText;
    private String  unlockText;
    /**
     * Its id is handed to TrainerComments as the locale part of the comment resource name, and a
     * null value means no comments load.
     */
    private TrainingPlan unlockInfo;

    // Elements
    private TrainerComments comments;
    private TrainerTheme theme;
    private TrainerVideo video;
    private TrainerVoice voice;

    /*
     * Constructor
    */
    protected Trainer(Context context, int index, TrainingPlan unlockInfo) {
        this.context = context;

        this.index = index;
        Resources resources = context.getResources();
        // ids and names are parallel arrays, so index must be below their length or these lookups
        // throw ArrayIndexOutOfBoundsException.
        String[] ids = resources.getStringArray(R.array.trainers_id);
        String[] names = resources.getStringArray(R.array.trainers_name);
        this.id = ids[this.index];
        this.name = names[this.index];
        // Resolves "drawable/gradient_background_" plus the id through getResourceId, which gives
        // 0 when no such resource exists.
        this.gradientBackgroundId = getResourceId("drawable/gradient_background");

        this.backgroundImageId = getResourceId("drawable/img_main_bkg");

        this.unlockInfo = unlockInfo;
        this.voice = new TrainerVoice(this.context, this.id);
        this.video = new TrainerVideo(this.context, this.id);
        // Passes the unlockInfo id, or null when there is no unlockInfo, as the comments locale.
        this.comments = new TrainerComments(this.context, this.id, this.unlockInfo==null?null:this.unlockInfo.getId());
        this.theme = new TrainerTheme(context, this.id);

        // Calculate locked
        boolean isLocked = false;
        // Looks up string/trainer_unlock_<id> and then the alt variant; either one holding text
        // makes the trainer lockable.
        this.unlockText = resources.getString(this.context.getResources().getIdentifier("string/trainer_unlock_" + this.id, null, this.context.getPackageName()));
        this.unlockAltText = resources.getString(this.context.getResources().getIdentifier("string/trainer_unlock_alt_" + this.id, null, this.context.getPackageName()));
        // Both strings empty leaves the trainer unlocked and skips the file read below.
        if (unlockText != null && unlockText.length() > 0) {
            isLocked = true;
        } else if (unlockAltText != null && unlockAltText.length() > 0) {
            isLocked = true;
        }
        this.locked = isLocked;

        // Only a locked trainer reads the saved file, so the file can unlock a trainer but never
        // lock one.
        if (locked) {
            // Read data and update locked if needed
            loadTrainerData();
        }
        this.isDefault = this.id.equals(context.getString(R.string.default_trainer_id));
    }

    /*
     * Private
    */
    private String getDataFileName() {
        if (dataFileName == null) {
            // For id "coach" the name is trainer_data_coach.json.
            dataFileName = String.format("trainer_data_%s.json", this.id);
        }
        return dataFileName;
    }

    /**
     * Returns true only when the file existed and parsed as JSON. A missing file returns false
     * without logging, and I/O or JSON errors are logged and also return false, leaving locked
     * unchanged.
     */
    private boolean loadTrainerData() {
        boolean result = false;
        try {
            // getFileStreamPath maps the name into the app's private files directory, so the
            // existence check refers to the same file openFileInput opens.
            File file = context.getFileStreamPath(getDataFileName());
            if (!file.exists()) {
                return result;
            }

            FileInputStream fis = context.openFileInput(getDataFileName());

            //Binary data
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Copies the stream in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

            fis.close();

            //Byte data to String
            byte[] allBytes = output.toByteArray();
            // Decodes the bytes with the platform default charset.
            String contentString = new String(allBytes);
            JSONObject jObject = new JSONObject(contentString);
            // A missing key keeps the constructor's locked value; "Unlocked": true clears the lock
            // and false keeps it.
            if (jObject.has("Unlocked")) {
                locked = !jObject.getBoolean("Unlocked");
            }

            result = true;
        } catch (FileNotFoundException e) {
            Log.e("Trainer", "Error while writing JSON data", e);
        } catch (IOException e) {
            Log.e("Trainer", "Error while writing JSON data", e);
        } catch (JSONException e) {
            Log.e("Trainer", "Error while writing JSON data", e);
        }
        return result;
    }

    /*
     * Public
     */
    /**
     * @return The resource id of the id specific resource name
     */

    public int getResourceId(String resourceName) {
        // For resourceName "drawable/img_main_bkg" and id "coach" this asks for
        // drawable/img_main_bkg_coach, and returns 0 when that resource is absent.
        return context.getResources().getIdentifier(resourceName + "_" + this.id, null, context.getPackageName());
    }

    public int getAdResourceId(String resourceName) {
        // Prefers the "_ad" variant, such as name_coach_ad; when it is missing (id 0) it falls
        // back to name_coach.
        int resourceId = context.getResources().getIdentifier(resourceName + "_" + this.id + "_ad", null, context.getPackageName());
        if (resourceId <= 0) {
            resourceId = context.getResources().getIdentifier(resourceName + "_" + this.id, null, context.getPackageName());
        }
        return resourceId;
    }

    public int getGradientBackgroundId() {
        return gradientBackgroundId;
    }

    public String getTrainerId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public TrainerTheme getTheme() {
        return theme;
    }

    public TrainerVideo getVideo() {
        return video;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCurrent() {
        // Compares ids case-insensitively with the trainer the application currently holds.
        Trainer current = RunnerAndroidApplication.getInstance().getTrainer();
        return getTrainerId().equalsIgnoreCase((current.getTrainerId()));
    }

    public String getComment(int lap, int percent) {
        // The comment list is loaded on the first call.
        return comments.getComment(lap, percent);
    }

    public int getHeaderColor(Context context, int alpha) {
        // Alpha above 242 is clamped before ColorTools applies it to the header colour: 255
        // becomes 242, while 100 passes through unchanged.
        int headerColor = ColorTools.setAlpha(getHeaderColor(context), alpha > 242 ? 242 : alpha);
        return headerColor;
    }

    public int getHeaderColor(Context context) {
        int colorId = getTheme().getHeaderBackgroundColor();
        // The theme stores a colour resource id, so it is turned into an actual colour value here.
        int color = context.getResources().getColor(colorId);
        return color;
    }

    public int getVoiceTrack(int voiceTrackType) {
        // voiceTrackType is a position in TrainerVoice's voiceTypes array.
        return voice.getRandomTrack(voiceTrackType);
    }

    public int getBackgroundImageId() {
        return backgroundImageId;
    }

    public int getHeaderColor(int alpha) {
        // Uses the application singleton as context instead of the stored one.
        return getHeaderColor(RunnerAndroidApplication.getInstance(), alpha);
    }

    /**
     * Despite the name, the result has alpha 242 because of the cap in getHeaderColor(Context, int).
     */
    public int getOpaqueColor() {
        return getHeaderColor(255);
    }
}
