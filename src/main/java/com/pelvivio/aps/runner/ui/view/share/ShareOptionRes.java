/*
 * Describes one community share option (icon, light icon, title and description) read by index
 * from four parallel resource arrays. loadOptions builds the whole list in array order, getOption
 * builds a single entry marked selected, and findIndex maps a CommunityShareOption back to its
 * position by title. The title also serves as the key to the CommunityShareOption enum.
 */
package com.pelvivio.aps.runner.ui.view.share;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.runner.pojo.CommunityShareOption;
import com.pelvivio.aps.c25k.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareOptionRes implements Parcelable {
    public static final Parcelable.Creator<ShareOptionRes> CREATOR = new Parcelable.Creator<ShareOptionRes>() {

        @Override
        public ShareOptionRes createFromParcel(Parcel in) {
            return new ShareOptionRes(in);
        }

        @Override
        public ShareOptionRes[] newArray(int size) {
            return new ShareOptionRes[size];
        }
    };
    private boolean selected;
    private int iconRes;
    private int lightIconRes;
    private String title;
    private String description;

    public ShareOptionRes(int iconRes, int lightRes, String title, String description) {
        this.iconRes = iconRes;
        this.lightIconRes = lightRes;
        this.title = title;
        this.description = description;
        this.selected = false;
    }

    /**
     * The titles decide how many options exist. The description and both icon arrays are indexed
     * with the same i, so each must have at least as many entries; a missing icon id yields 0.
     * Both TypedArrays are recycled once the loop ends.
     */
    public static List<ShareOptionRes> loadOptions(Resources r) {
        List<ShareOptionRes> options = new ArrayList<>();

        String[]     options_titles = r.getStringArray(R.array.community_share_options);
        String[]     descriptions = r.getStringArray(R.array.community_share_options_description);
        TypedArray icons = r.obtainTypedArray(R.array.community_share_options_icon);
        TypedArray iconsHighlight = r.obtainTypedArray(R.array.community_share_options_icon_light);

        for (int i = 0; i < options_titles.length; i++)
            options.add(new ShareOptionRes(icons.getResourceId(i, 0), iconsHighlight.getResourceId(i, 0), options_titles[i], descriptions[i]));

        icons.recycle();
        iconsHighlight.recycle();

        return options;
    }

    public int getLightIconRes() {
        return lightIconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public CommunityShareOption toCommunityShareOption() {
        // Upper-cases the title with Locale.US so the result does not depend on the device locale,
        // e.g. "abc" becomes "ABC", then looks up the enum constant of that name; a title with no
        // matching constant makes valueOf throw.
        return CommunityShareOption.valueOf(title.toUpperCase(Locale.US));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcels carry only the icon, the title and the selected flag, in that order; lightIconRes
     * and description come back as 0 and null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.iconRes);
        dest.writeString(this.title);
        dest.writeByte(this.selected ? (byte)1 : (byte)0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected ShareOptionRes(Parcel in) {
        this.iconRes = in.readInt();
        this.title = in.readString();
        this.selected = in.readByte() != 0;
    }

    /**
     * Reads the same arrays as loadOptions, but at one index; an index past the end of the title
     * or description array throws. The returned option is always marked selected.
     */
    public static ShareOptionRes getOption(Resources r, int index) {
        String[]     options_titles = r.getStringArray(R.array.community_share_options);
        String[]     descriptions = r.getStringArray(R.array.community_share_options_description);
        TypedArray icons = r.obtainTypedArray(R.array.community_share_options_icon);
        TypedArray iconsHighlight = r.obtainTypedArray(R.array.community_share_options_icon_light);

        final String title = options_titles[index];
        final String description = descriptions[index];

        ShareOptionRes opt = new ShareOptionRes(icons.getResourceId(index, 0), iconsHighlight.getResourceId(index, 0), title, description);

        opt.setSelected(true);

        icons.recycle();
        iconsHighlight.recycle();

        return opt;
    }

    /**
     * Compares each title with the enum name ignoring case; when none matches it returns 1, not
     * -1.
     */
    public static int findIndex(Resources r, CommunityShareOption option) {
        String[] original = r.getStringArray(R.array.community_share_options);

        for (int i = 0; i < original.length; i++) {
            if (original[i].equalsIgnoreCase(option.name())) {
                return i;
            }
        }
        return 1;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Index 0 is the option CommunityPostActivity shows first.
     */
    public static int getDefaultOptionIndex() {
        return 0;
    }
}
