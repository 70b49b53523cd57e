/*
 * Immutable value recording where a schedule entry sits, what kind it is and its text. All four
 * fields are final and set once. The protected constructor limits creation to subclasses and the
 * app.data package.
 */
package app.data;

/**
 * This class holds one item of a training schedule: a period or a day, as read by
 * {@link Schedule#loadFromXml}.
 */
public class ScheduleItem {

    /** Position of the item in the schedule, counted across periods and days */
    private final int order;

    /** 0 for a period, 1 for a day */
    private final int type;

    /** The text of the item as found in the XML */
    private final String text;

    /** Index of the item among the items of its own type */
    private final int index;

    /**
     * Initializes a new schedule item.
     *
     * @param order position of the item in the schedule
     * @param type  0 for a period, 1 for a day
     * @param text  the text of the item
     * @param index index of the item among the items of its type
     */
    protected ScheduleItem(int order, int type, String text, int index) {
        this.order = order;
        this.type = type;
        this.text = text;
        this.index = index;
    }
}
