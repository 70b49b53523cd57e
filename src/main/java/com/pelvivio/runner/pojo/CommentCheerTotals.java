/*
 * Holds a result count plus a list of per-workout comment and cheer totals, mapped from JSON by
 * Jackson, where the JSON key totals fills the list.
 */
package com.pelvivio.runner.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralnoro.consumer.spider.apis.response.CommentCheerTotalsResults.TotalsOfWorkout;

import java.io.Serializable;
import java.util.List;

/**
 * POJO for comment and cheer totals of workouts.
 */
public class CommentCheerTotals implements Serializable {

	/**
	 * Boxed so that an absent count stays null instead of 0; nothing here ties it to the list's
	 * size.
	 */
	private Integer numResults;
	@JsonProperty("totals")
	private List<TotalsOfWorkout> totalsOfWorkoutList;

	/* *************************************************************************************************
											Constructors
	 **************************************************************************************************/

	public CommentCheerTotals() { }

	/* *************************************************************************************************
											POJO Methods
	 **************************************************************************************************/

	public Integer getNumResults() {
		return numResults;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this object.
	 */
	public List<TotalsOfWorkout> getTotalsOfWorkoutList() {
		return totalsOfWorkoutList;
	}

	public void setNumResults(Integer numResults) {
		this.numResults = numResults;
	}

	public void setTotalsOfWorkoutList(List<TotalsOfWorkout> totalsOfWorkoutList) {
		this.totalsOfWorkoutList = totalsOfWorkoutList;
	}
}
