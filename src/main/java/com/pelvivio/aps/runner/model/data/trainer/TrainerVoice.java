/*
 * Loads a trainer's voice clips on first use from xml/trainer_voice_<trainerId> into one list of
 * raw resource ids per entry of voiceTypes, and returns a random clip for a requested type. The
 * XML is read as key elements at depth 2 naming a type, followed by string elements at depth 3
 * naming raw resources. Each string is filed under the most recent key. The type index passed to
 * getRandomTrack is a position in voiceTypes, so that array's order is what callers rely on.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrainerVoice {

    /*
    * Fields
    */
    private boolean loaded;
    private Context context;
    private final Random random = new Random();
    private String trainerId;
    /**
     * Order matters: a name's position is both its index in tracks and the voiceTrackType callers
     * pass, so audioJog is type 2.
     */
    private final String[] voiceTypes = new String[] {
            "audioWarmup",
            "audioWalk",
            "audioJog",
            "audioRun",
            "audioCooldown",
            "audioTempoRun",
            "audioSteadyRun",
            "audioFastRun",
            "audioWarmupWalk",
            "audioCooldownWalk",
            "audioHalfway",
            "audioIntroduction",
            "audioEncourage",
            "audioMotivate",
            "audioComplete",
            "audioIntroSteadyRun",
            "audioIntroTempoRun",
            "audioIntroFastRun",
            "audioGetReady",
            "audioW1D1",
            "audioW1D2",
            "audioW1D3",
            "audioW2D1",
            "audioW2D2",
            "audioW2D3",
            "audioW3D1",
            "audioW3D2",
            "audioW3D3",
            "audioW4D1",
            "audioW4D2",
            "audioW4D3",
            "audioW5D1",
            "audioW5D2",
            "audioW5D3",
            "audioW6D1",
            "audioW6D2",
            "audioW6D3",
            "audioW7D1",
            "audioW7D2",
            "audioW7D3",
            "audioW8D1",
            "audioW8D2",
            "audioW8D3",
            "audioW9D1",
            "audioW9D2",
            "audioW9D3",
            "audioFreeRunRun"
    };
    /**
     * tracks.get(i) holds the resource ids for voiceTypes[i]; loadTracks creates one list per
     * type.
     */
    private ArrayList<ArrayList<Integer>> tracks;

    /*
     * Constructor
     */
    TrainerVoice(Context context, String trainerId) {
        this.context = context;
        this.trainerId = trainerId;
        this.loaded = false;

        this.tracks = new ArrayList<>();
    }

    private void loadVoiceXml(int resId) {
        XmlResourceParser xpp = context.getResources().getXml(resId);
        Resources res = context.getResources();

        // key carries the last type name across events, so each string is stored under the key
        // before it.
        String key = null;
        String lastTag = null;
        int depth = 0;
        try {
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    lastTag = xpp.getName();
                    depth = xpp.getDepth();
                    // Any other element clears lastTag, so its text is ignored.
                    if (!lastTag.equals("key") && !lastTag.equals("string")) {
                        // Reset
                        lastTag = null;
                    }
                } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    // Do nothing
                } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                    if (lastTag != null && lastTag.equals("key")) {
                        if (depth == 2) {
                            // Key text at depth 2 selects the type for the strings that follow.
                            key = xpp.getText();
                        }
                    } else if (lastTag != null && lastTag.equals("string")) {
                        if (depth == 3) {
                            // Resolves raw/<name>; a name with no resource adds 0 to the list.
                            int resIdKey = res.getIdentifier("raw/" + xpp.getText(), null, context.getPackageName());
                            int index = indexOfType(key);
                            ArrayList<Integer> tracksByType = tracks.get(index);
                            tracksByType.add(resIdKey);
                        }
                    }
                }
                xpp.next();
            }
            xpp.close();
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Loads the tracks on the first call. For type 2 with three clips it returns one of them at
     * random. An empty list makes nextInt(0) throw IllegalArgumentException.
     */
    int getRandomTrack(int voiceTrackType) {
        loadTracks();
        ArrayList<Integer> list = tracks.get(voiceTrackType);
        int index = random.nextInt(list.size());
        int track = list.get(index);
        return track;
    }

    /*
     * Private
     */
    private void loadTracks() {
        if (!loaded) {
            // Reset
            loaded = false;
            // One empty list per voiceTypes entry is added before parsing, so every listed type
            // has a list that tracks.get can return.
            tracks = new ArrayList<>();

            // load resource
            for (int i = 0; i < voiceTypes.length; i++) {
                tracks.add(new ArrayList<Integer>());
            }
            int resId = context.getResources().getIdentifier("xml/trainer_voice_" + trainerId, null, context.getPackageName());
            loadVoiceXml(resId);

            // Set even when parsing stopped early on an error, so loading is not retried.
            loaded = true;
        }
    }

    /**
     * Linear search that returns -1 when the name isn't listed.
     */
    private int indexOfType(String voiceType) {
        for (int i = 0; i < voiceTypes.length; i++) {
            if (voiceType.equals(voiceTypes[i])) {
                return i;
            }
        }
        return -1;
    }
}
