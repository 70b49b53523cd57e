/*
 * Lazily loads a trainer's comment strings from the XML resource
 * xml/trainer_comments_<trainerId>_<locale> and picks one by progress or lap. The first getComment
 * call triggers a single load; a null locale or a missing resource leaves the list empty. Text
 * that follows a "string" start tag at depth 2 is appended in document order, so the order in the
 * file decides which comment each index returns.
 */
package com.pelvivio.aps.runner.model.data.trainer;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrainerComments {

    /*
     * Fields
    */
    private boolean loaded;
    private Context context;
    private String locale;
    private String trainerId;
    /**
     * Filled once by parseComments, and stays empty when nothing loads.
     */
    private ArrayList<String> comments;

    /*
     * Constructor
    */
    TrainerComments(Context context, String trainerId, String locale) {
        this.context = context;
        this.trainerId = trainerId;
        this.locale = locale;
        this.loaded = false;
        this.comments = new ArrayList<>();
    }

    /*
     * Package
    */
    String getComment(int lap, int percent) {
        loadComments();

        int commentIndex;
        // Indices 0-2 hold progress comments, lap comments start at index 3
        if (percent >= 4) {
            commentIndex = 2;
        } else if (percent >= 2) {
            commentIndex = 1;
        } else if (percent >= 1) {
            commentIndex = 0;
        } else {
            commentIndex = lap + 3;
        }
        String comment = comments.get(commentIndex);
        return comment;
    }

    /*
     * Private
    */
    private void loadComments() {
        if (!loaded) {
            // load resource
            if (locale != null) {
                int resId = context.getResources().getIdentifier("xml/trainer_comments_" + this.trainerId + "_" + locale, null, context.getPackageName());
                parseComments(resId);
            }

            // Set even when nothing was parsed, so a missing resource is not looked up again.
            loaded = true;
        }
    }

    private void parseComments(int resId) {
        if (resId == 0) {
            // Resource not found
            return;
        }
        XmlResourceParser xpp = context.getResources().getXml(resId);

        boolean readText = false;
        try {
            // Walks parser events until END_DOCUMENT; any start tag other than "string" turns text
            // capture off.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    int depth = xpp.getDepth();
                    if (tag.equals("string")) {
                        if (depth == 2) {
                            readText = true;
                        }
                    } else {
                        readText = false;
                    }
                } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                    // Do nothing
                } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                    if (readText) {
                        comments.add(xpp.getText());
                    }
                }
                xpp.next();
            }
            // A parse or I/O error ends the walk, and the comments read so far are kept.
            xpp.close();
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

}
