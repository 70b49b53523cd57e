/*
 * Shows a dialog listing share choices and reports the one the user confirms. showShareDialog
 * builds ShareOption items from three parallel resource arrays (names, icons, light icons) and
 * marks the one at the given index. It hands them over through fragment arguments, and
 * onViewCreated reads them back. Each row click moves the check mark by rewriting every item's
 * selected flag through the adapter. The listener is set by showWith before show, and confirm
 * calls it only when the confirmed item is a different object from the one already selected.
 * Labels double as keys: toCommunityShareOption and indexOfOption match them against
 * CommunityShareOption constant names, ignoring case.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivio.runner.pojo.CommunityShareOption;
import com.pelvivio.aps.c25k.R;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseShareOptionDialogFragment extends DialogFragment {

    private static final String TAG = ChooseShareOptionDialogFragment.class.getSimpleName();

    private TextView titleView;
    private RecyclerView recyclerView;
    /**
     * Assigned in onViewCreated; confirm reads items through it, so the view must have been
     * created before OK can be handled.
     */
    ShareOptionAdapter adapter;

    /**
     * Set only through showWith; confirm skips the callback while it is null.
     */
    private OnShareOptionSelectedListener listener;
    /**
     * Item selected when the dialog opened, or the one last reported; confirm compares against it
     * by reference, not by label.
     */
    private ShareOption selectedOption;
    /**
     * Starts at the int default 0 unless the arguments carry a position above -1, and each row
     * click overwrites it.
     */
    int selectedPosition;

    public static interface OnShareOptionSelectedListener {
        void onShareOptionSelected(ShareOption option, int position);
    }

    /**
     * One row of the dialog: icon, light icon, label and check state, parcelled so the list can
     * travel in the fragment's argument Bundle.
     */
    public static class ShareOption implements Parcelable {
        private int iconResId;
        private int iconLightResId;
        private String label;
        /**
         * Drives the check mark's visibility; written by the adapter's setSelectedPosition and by
         * the static factory methods.
         */
        private boolean selected;

        public ShareOption(int iconResId, int iconLightResId, String label) {
            this.iconResId = iconResId;
            this.iconLightResId = iconLightResId;
            this.label = label;
            selected = false;
        }

        public String getLabel() {
            return label;
        }

        public int getIconLightResId() {
            return iconLightResId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order int, string, byte must match the read order in the Parcel
            // constructor below, or fields would be read from the wrong offsets.
            dest.writeInt(this.iconResId);
            dest.writeString(this.label);
            // A boolean is stored as byte 1 or 0; reading treats any nonzero byte as true.
            dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        }

        protected ShareOption(Parcel in) {
            this.iconResId = in.readInt();
            this.label = in.readString();
            this.selected = in.readByte() != 0;
        }

        public static final Parcelable.Creator<ShareOption> CREATOR = new Parcelable.Creator<ShareOption>() {
            @Override
            public ShareOption createFromParcel(Parcel source) {
                return new ShareOption(source);
            }

            @Override
            public ShareOption[] newArray(int size) {
                return new ShareOption[size];
            }
        };

        /**
         * Upper-casing with Locale.US avoids locale-specific case rules (such as the Turkish
         * dotted i); a label with no matching constant makes valueOf throw
         * IllegalArgumentException.
         */
        public CommunityShareOption toCommunityShareOption() {
            return CommunityShareOption.valueOf(label.toUpperCase(Locale.US));
        }
    }

    static class ShareOptionViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        ImageView iconView;
        View checkBox;

        ShareOptionViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            iconView = itemView.findViewById(R.id.iv_icon);
            checkBox = itemView.findViewById(R.id.iv_check_box);

            // Reports the row's current adapter position rather than a position captured at bind
            // time, so recycled holders report the row they show now.
            itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
        }

        void bind(ShareOption option) {
            // A null entry leaves the recycled views showing whatever they held before.
            if (option != null) {
                nameView.setText(option.label);
                iconView.setImageResource(option.iconResId);
                // INVISIBLE rather than GONE keeps the check mark's space reserved, so rows keep
                // the same layout whether checked or not.
                checkBox.setVisibility(option.selected ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the caller's list by reference; selection lives in each ShareOption's flag, not in the
     * adapter.
     */
    private static class ShareOptionAdapter extends RecyclerView.Adapter<ShareOptionViewHolder> {

        private ArrayList<ShareOption> options;
        private final OnItemClickListener listener;

        public ShareOptionAdapter(ArrayList<ShareOption> options, final OnItemClickListener listener) {
            this.options = options;
            this.listener = listener;
        }

        @Override
        public ShareOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_dialog_choose_share_option_item, parent, false);
            return new ShareOptionViewHolder(v, listener);
        }

        @Override
        public void onBindViewHolder(ShareOptionViewHolder holder, int position) {
            holder.bind(options.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of failing.
            return options == null ? 0 : options.size();
        }

        ShareOption getItem(int position) {
            return options.get(position);
        }

        /**
         * Single-choice update: exactly the item at newPosition ends up selected; an index outside
         * the list clears every flag. notifyDataSetChanged then rebinds every visible row so old
         * and new check marks both redraw.
         */
        void setSelectedPosition(int newPosition) {
            for (int position = 0; position < options.size(); position++) {
                ShareOption option = options.get(position);
                option.selected = position == newPosition;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Builds one option, already marked selected, from entry position of the three parallel
     * arrays; a position past the names array throws ArrayIndexOutOfBoundsException.
     */
    public static ShareOption createShareOption(Resources resources, int position) {
        String[] names = resources.getStringArray(R.array.workout_share_options);
        TypedArray iconArray = resources.obtainTypedArray(R.array.workout_share_options_icon);
        TypedArray iconLightArray = resources.obtainTypedArray(R.array.workout_share_options_icon_light);
        String name = names[position];
        // getResourceId returns 0 when the entry at that index is not a resource reference.
        final ShareOption option = new ShareOption(iconArray.getResourceId(position, 0), iconLightArray.getResourceId(position, 0), name);
        option.selected = true;
        return option;
    }

    /**
     * Linear, case-insensitive scan of the names array against the enum constant's name; the first
     * match wins.
     */
    public static int indexOfOption(Resources resources, CommunityShareOption type) {
        String[] names = resources.getStringArray(R.array.workout_share_options);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(type.name())) {
                return i;
            }
        }
        // falls back to the second option when no name matches
        return 1;
    }

    public static void showShareDialog(FragmentManager manager, Resources resources,
                                       int selectedIndex, OnShareOptionSelectedListener listener) {
        String[] names = resources.getStringArray(R.array.workout_share_options);
        TypedArray iconArray = resources.obtainTypedArray(R.array.workout_share_options_icon);
        TypedArray iconLightArray = resources.obtainTypedArray(R.array.workout_share_options_icon_light);
        ArrayList<ShareOption> options = new ArrayList<>();
        // Stays -1 when selectedIndex matches no entry, for example index 5 with four names, so
        // the dialog opens with no check mark.
        int positionSelected = -1;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            final ShareOption option = new ShareOption(iconArray.getResourceId(i, 0), iconLightArray.getResourceId(i, 0), name);
            option.selected = (i == selectedIndex);
            if (option.selected) {
                positionSelected = i;
            }
            options.add(option);
        }
        // The listener is attached in showWith before show, so it is in place before any button
        // can be pressed.
        newInstance(options, positionSelected).showWith(manager, listener);
    }

    /**
     * The list and position go into the argument Bundle, where onViewCreated reads them back.
     */
    private static ChooseShareOptionDialogFragment newInstance(ArrayList<ShareOption> options, int selectedPosition) {
        final ChooseShareOptionDialogFragment f = new ChooseShareOptionDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_OPTION_ARRAY, options);
        args.putInt(ARG_SELECTED_POSITION, selectedPosition);
        f.setArguments(args);
        return f;
    }

    private static final String ARG_OPTION_ARRAY = "args.shareoption.array";
    private static final String ARG_SELECTED_POSITION = "args.shareoption.selected.position";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_dialog_choose_share_option, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<ShareOption> options = null;
        Bundle args = getArguments();
        if (args != null) {
            options = args.getParcelableArrayList(ARG_OPTION_ARRAY);
            int selectedPosition = args.getInt(ARG_SELECTED_POSITION);
            // -1 means nothing was preselected: selectedOption stays null and selectedPosition
            // keeps 0.
            if (selectedPosition > -1) {
                selectedOption = options.get(selectedPosition);
                this.selectedPosition = selectedPosition;
            }
        }

        titleView = view.findViewById(R.id.tv_dialog_title);
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerDecoration divider =
                new DividerDecoration(getContext(), R.drawable.line_divider);
        recyclerView.addItemDecoration(divider);
        // The lambda runs only after a click, by which time the adapter field has been assigned;
        // it stores the position for confirm and moves the check mark.
        adapter = new ShareOptionAdapter(options, position -> {
            selectedPosition = position;
            adapter.setSelectedPosition(position);
        });
        recyclerView.setAdapter(adapter);

        // Cancel dismisses without calling the listener.
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> close());
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> confirm());
    }

    final void close() {
        dismiss();
    }

    /**
     * Reports the item at selectedPosition only when it differs from the preselected or last
     * reported object. For example, opened with index 2 and confirmed without a click, both
     * references point to item 2, so no callback fires. The dialog is dismissed in every case.
     */
    final void confirm() {
        if (listener != null) {
            ShareOption selected = adapter.getItem(selectedPosition);
            if (selectedOption == null || selectedOption != selected) {
                selectedOption = selected;
                listener.onShareOptionSelected(selectedOption, selectedPosition);
            }
        }
        dismiss();
    }

    private void showWith(FragmentManager manager, OnShareOptionSelectedListener listener) {
        this.listener = listener;
        show(manager, TAG);
    }

    /**
     * Draws a drawable line between list rows, spanning the RecyclerView's width inside its
     * horizontal padding.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerDecoration(Context context, int resId) {
            divider = context.getResources().getDrawable(resId);
        }

        // draws the divider below every child except the last one
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State s) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                // The line starts below the child's bottom margin and is as tall as the drawable's
                // intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
