package app.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class holds the schedule items (periods and days) read from an XML resource.
 */
public class Schedule {

    /**
     * Holds the running list of schedule items in this Schedule.
     */
    private ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();

    /**
     * Initializes this Schedule object.
     */
    protected Schedule() {
        super();
    }
    
    /**
     * Returns the number of items present in the a schedule.
     * 
     * @return The number of items present in this schedule
     */
    public int getCount() {
        return items.size();
    }
    
    /**
     * Returns the item at the given index, mixing days and periods.
     * 
     * @param fileNumber The index of the element to return
     * @return The item at the given index, or <code>null</code> if there is none
     */
    public ScheduleItem getItem(int fileNumber) {
        try {
            return items.get(fileNumber);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Item name as parsed for a period */
    private final static String PERIOD_ITEM_NAME = "period";

    /** Item name as parsed for a day */
    private final static String DAY_ITEM_NAME = "day";

    /**
     * Load the schedule from an XML resource, whose ID is provided as an
     * argument.
     * 
     * @param context Context object to use to load values.
     * @param fileId The resource ID of the XML file holding the schedule.
     */
    protected void loadFromXml(Context context, int fileId) {
        if (fileId == 0) {
            // No resource to read from.
            return;
        }
        XmlResourceParser xmlParser = context.getResources().getXml(fileId);
        String itemType = null;
        int depthType;
        try {
            int period = -1, day = -1, order = 0;
            XmlPullParser parser = xmlParser;
            // Walks the whole document once; any parse or read error stops it with the items
            // collected so far kept.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    itemType = parser.getName();
                    depthType = parser.getDepth();
                    // Collect child levels only because this is where period and
                    // day elements are found. Anywhere else those XML elements
                    // are just ignored.
                    if ((itemType.equals(PERIOD_ITEM_NAME) || itemType.equals(DAY_ITEM_NAME)) && depthType == 2) {
                        if (itemType.equals(PERIOD_ITEM_NAME)) {
                            // Period and day counters start at -1, so the first of each gets index
                            // 0 while order runs across both kinds.
                            period++;
                        } else {
                            day++;
                        }
                    } else {
                        // Clearing the type stops text inside unrelated tags from being added as
                        // an item.
                        itemType = null;
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    // Nothing special to do at the end of an item.
                } else if (parser.getEventType() == XmlPullParser.TEXT && itemType != null) {
                    // Item type 0 is a period, 1 is a day.
                    if (itemType.equals(PERIOD_ITEM_NAME)) {
                        // Each TEXT event adds an item, so text split into several events would
                        // add several items with the same period index.
                        items.add(new ScheduleItem(order++, 0, parser.getText(), period));
                    } else {
                        items.add(new ScheduleItem(order++, 1, parser.getText(), day));
                    }
                }
                parser.next();
            }
            // At the end of the parse, close the parser
            xmlParser.close();
        } catch (XmlPullParserException e) {
        	/*
        	 * Malformed XML: keep the items read so far and move on.
        	 */
		} catch (IOException e) {
        	/*
        	 * Read error: keep the items read so far and move on.
        	 */
        }
    }

}
