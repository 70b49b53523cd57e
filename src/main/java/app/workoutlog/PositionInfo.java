/*
 * Holds one resolved list position: the row type (1 for a week row, 2 for a run row), the section
 * index, the child index (-1 for week rows) and the raw adapter position. Instances come only from
 * of.
 */
package app.workoutlog;

public class PositionInfo {

    public int type;
    public int groupIndex;
    public int childIndex;
    public int position;

    private PositionInfo() {
    }

    public static PositionInfo of(int type, int groupIndex, int childIndex, int position) {
        PositionInfo info = newInstance();

        info.type = type;
        info.groupIndex = groupIndex;
        info.childIndex = childIndex;
        info.position = position;

        return info;
    }

    private static PositionInfo newInstance() {
        return new PositionInfo();
    }
}
