/*
 * Holds one span of offsets [start, start + length), tagged with a level, a group and an optional
 * label. Its state is set only through protected setters, so instances come from subclasses or
 * code in the same package. containsCode is a static membership test against a fixed code list and
 * is independent of any instance.
 */
package app.data;

public class SampleRange {
    private int start;
    private int length;
    private int level;
    private int group;
    private String label;
    
    private final static int[] CODES = new int[] { 2, 5, 6, 7, 46 };

    /**
     * A value of -1 marks level, group and length as unset, and label stays null. start keeps its
     * default of 0.
     */
    protected SampleRange() {
        super();
        this.level = -1;
        this.group = -1;
        this.label = null;
        this.length = -1;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * The end is exclusive. For start 10 and length 5 it returns 15, which covers() rejects.
     */
    public int getEnd() {
        return this.start + this.length;
    }

    public int getLevel() {
        return this.level;
    }

    public String getLabel() {
        return this.label;
    }
    
    public int getStart() {
        return this.start;
    }

    /**
     * Two ranges are equal only when all five fields match, with a null label matching only null.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof SampleRange)) {
            return false;
        }
        boolean result = true;
        SampleRange sampleRange = (SampleRange) that;
        result = result && this.level == sampleRange.level;
        result = result && this.group == sampleRange.group;
        result = result && this.length == sampleRange.length;
        result = result && this.start == sampleRange.start;
        result = result
                && ((this.label == null) ? (sampleRange.label == null) : this.label
                        .equals(sampleRange.label));
        return result;
    }

    public int getGroup() {
        return this.group;
    }

    /**
     * Uses group, label and length, all of which equals also compares, so equal ranges always get
     * the same hash.
     */
    public int hashCode() {
        int result = 0;
        result = result * 31 + this.group;
        result = result * 31 + ((this.label != null) ? this.label.hashCode() : 0);
        result = result * 31 + this.length;
        return result;
    }

    /**
     * Linear scan over the fixed CODES list. It stops at the first match.
     */
    public static boolean containsCode(int code) {
        boolean containsCode = false;
        for (int codeToRetain : CODES) {
            if (code == codeToRetain) {
                containsCode = true;
                break;
            }
        }
        return containsCode;
    }
    
    /**
     * Half-open test: start 10 and length 5 cover offsets 10 to 14. A zero or unset (-1) length
     * covers nothing.
     */
    public boolean covers(int offset) {
        return offset >= this.start && offset < this.start + this.length;
    }

    protected void setLength(int length) {
        this.length = length;
    }

    protected void setLevel(int level) {
        this.level = level;
    }

    protected void setStart(int start) {
        this.start = start;
    }

    protected void setGroup(int group) {
        this.group = group;
    }

    protected void setLabel(String label) {
        this.label = label;
    }
}
