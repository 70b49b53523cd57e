/*
 * Supplies one WorkoutRunDetailsFragment per pager page for a loaded workout. setWorkout builds a
 * list from page to session index and refreshes the pager, and getItem turns a page into a
 * fragment for that session; a free run always has a single page.
 */
package com.pelvivio.aps.runner.ui.view.log.details;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvivio.aps.runner.ui.view.log.WorkoutRunDetailsFragment;

import workout.WorkoutLoader;

import java.util.ArrayList;
import java.util.List;

public class LogDetailsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Session index per page; package-visible because the activity reads it to find pages and
	 * delete targets.
	 */
	List<Integer> indexes;
	private ViewGroup container;
	private WorkoutLoader.JacksonConverter workoutResult;

	LogDetailsPagerAdapter(FragmentManager fm, ViewGroup container) {
		super(fm);

		this.container = container;
	}

	void setWorkout(WorkoutLoader.JacksonConverter workout, int runIndex) {
		workoutResult = workout;
		indexes = new ArrayList<>();

		if (!workout.isFree()) {
			for (WorkoutLoader.WorkoutEntry entry : workout.getEntries()) {
				indexes.add(entry.getSession().getIndex());
			}
		} else {
			indexes.add(runIndex);
		}

		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// Maps the page to a session index, then to the entry; free runs need only the index and
		// treadmill flag, others also the week number.
		int realIndex = indexes.get(position);
		WorkoutLoader.WorkoutEntry entry = workoutResult.getEntry(realIndex);

		int index = entry.getSession().getIndex();
		boolean treadmill = entry.isTreadmill();
		return workoutResult.isFree() ?
				WorkoutRunDetailsFragment.newFreeInstance(index, treadmill) :
				WorkoutRunDetailsFragment.newInstance(workoutResult.getWorkout().getWeekNumber(), index, treadmill);
	}

	/**
	 * instantiateItem returns the fragment already held for that position or creates it, so
	 * callers reach the live page.
	 */
	public WorkoutRunDetailsFragment fragmentAt(int position) {
		return (WorkoutRunDetailsFragment) instantiateItem(container, position);
	}

	@Override
	public int getCount() {
		// Zero until setWorkout runs.
		return workoutResult == null ? 0 :
				(workoutResult.isFree() ? 1 : workoutResult.getEntries().size());
	}

	@Override
	public int getItemPosition(Object o) {
		// -2 is POSITION_NONE, so every notifyDataSetChanged drops and recreates all pages.
		return -2;
	}
}
