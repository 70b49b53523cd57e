/*
 * Shows one exercise group as a vertical list through an ExerciseAdapter, with a repeat-count
 * badge when the group repeats. setData builds the list from a cycle result: the prefix items,
 * then an optional warmup from index-map key 0 at the front and an optional cooldown from key 1 at
 * the end. The badge and the list's right padding change together.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.ListCycleFinder;
import com.pelvivio.aps.runner.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.SampleRange;

public class WidgetExerciseGroup extends RelativeLayout {

    private View repeatView;
    private TextView repeatTimesText;
    private RecyclerView recyclerView;
    private ExerciseAdapter adapter;

    public WidgetExerciseGroup(Context context) {
        this(context, null);
    }

    public WidgetExerciseGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetExerciseGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.widget_exercise_group, this);

        repeatView = findViewById(R.id.view_repeat);
        repeatTimesText = findViewById(R.id.tv_repeat_times);
        recyclerView = findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ExerciseAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * For example prefix [A, B] with index map {0: W, 1: C} gives [W, A, B, C], shown as a warmup
     * row, two repeat rows and a cooldown row. Without a warmup entry, A itself gets the warmup
     * layout, since the adapter picks layouts by position.
     */
    public void setData(ListCycleFinder.CycleResult<SampleRange> cycle) {
        showRepeat(cycle.getPeriod());

        List<SampleRange> exercises = new ArrayList<>();
        exercises.addAll(cycle.getPrefix());

        HashMap<Integer, SampleRange> indexMap = cycle.getIndexMap();
        if(indexMap != null) {
            SampleRange warmup = indexMap.get(0);
            if(warmup != null) {
                exercises.add(0, warmup);
            }

            SampleRange cooldown = cycle.getIndexMap().get(1);
            if(cooldown != null) {
                exercises.add(cooldown);
            }
        }

        adapter.setExercises(exercises);
    }

    /**
     * A count above zero shows the badge and keeps a 12dp right padding; zero or less hides the
     * badge and widens the right padding to 50dp.
     */
    private void showRepeat(int count) {
        if(count > 0) {
            recyclerView.setPadding(
                    ScreenUtils.dpToPx(40), 0, ScreenUtils.dpToPx(12), 0);
            repeatView.setVisibility(VISIBLE);
            repeatTimesText.setText(String.valueOf(count));
        } else {
            recyclerView.setPadding(
                    ScreenUtils.dpToPx(40), 0, ScreenUtils.dpToPx(50), 0);
            repeatView.setVisibility(GONE);
        }
    }
}
