/*
 * Reads the trainer_videos.json asset with Jackson as a list of TrainerVideoRes entries and
 * returns the first entry whose trainer field equals the given id. The whole file is parsed on
 * every call. A read or parse failure is logged and gives null, as does an id with no entry. The
 * stream is closed in the finally block whether or not parsing succeeds.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.res.AssetManager;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class TrainerVideoLoader {

    static TrainerVideoRes loadVideoRes(String trainerId) {
        TrainerVideoRes trainerVideoRes = null;
        InputStream is = null;
        try {
            AssetManager am = RunnerAndroidApplication.getInstance().getAssets();
            is = am.open("trainer_videos.json");
            ObjectMapper objectMapper = new ObjectMapper();
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            // Builds the List<TrainerVideoRes> type so Jackson can map a top-level JSON array.
            CollectionType listType = typeFactory.constructCollectionType(List.class, TrainerVideoRes.class);
            List<TrainerVideoRes> trainerVideoResList = objectMapper.readValue(is, listType);
            if (trainerVideoResList != null && trainerVideoResList.size() > 0) {
                for (TrainerVideoRes r : trainerVideoResList) {
                    // When several entries share an id, only the first one is used.
                    if (r.getTrainer().equals(trainerId)) {
                        trainerVideoRes = r;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Jackson's parse and mapping exceptions are IOExceptions, so malformed JSON also ends
            // here.
            Log.e("VideoLoader", "loadResource failed", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("VideoLoader", "InputStream failed", e);
                }
            }
        }
        return trainerVideoRes;
    }

}
