/*
 * Builds one training plan from parallel string and integer arrays in the app resources, picked by
 * position, then parses the plan's XML resource into a list of weekly Workout objects and their
 * steps. Each Workout loads its own stored sessions as soon as it is created, so the plan can also
 * answer progress questions. These cover the latest completion time among sessions with status 3,
 * the whole weeks since then, and how many weeks have status 3 in their first session. A separate
 * schedule resource is parsed only on first request and then kept.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.pelvivio.aps.c25k.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrainingPlan {
	private String id;
	private String name;
	/**
	 * Position of this plan in every resource array read by the constructor, so each of those
	 * arrays must have an entry at this position.
	 */
	private int planIndex;
	private int uniqueId;

	/**
	 * One Workout per week dict, in document order, so a week's number equals its position in this
	 * list.
	 */
	private ArrayList<Workout> weeks;
	/**
	 * Null until getSchedule first runs.
	 */
	private Schedule schedule;

	protected TrainingPlan(Context context, int index) {
		this.planIndex = index;
		weeks = new ArrayList<>();
		schedule = null;

		final Resources res = context.getResources();
		// The arrays are matched by position; an array shorter than planIndex + 1 throws
		// ArrayIndexOutOfBoundsException and no plan is built.
		final String [] pid = res.getStringArray(R.array.training_plans_id);
		final String [] pname = res.getStringArray(R.array.training_plans_name);
		final String [] description = res.getStringArray(R.array.training_plans_description);
		final String [] goallabel = res.getStringArray(R.array.training_plans_goal_label);
		final String [] goaldistance = res.getStringArray(R.array.training_plans_goal_distance);
		final int [] pUniqueId = res.getIntArray(R.array.training_plans_unique_id);
		id = pid[planIndex];
		name = pname[planIndex];
		String sdescription = description[planIndex];
		String sgoallabel = goallabel[planIndex];
		// Double.valueOf throws NumberFormatException on non-numeric text, which also aborts
		// construction.
		double dGoalDistance = Double.valueOf(goaldistance[planIndex]);
		uniqueId = pUniqueId[planIndex];

		// For id "abc" this looks up "xml/training_plan_abc"; getIdentifier returns 0 when no such
		// resource exists, and getXml then throws Resources.NotFoundException.
		String resourcename = "xml/training_plan_" + id;
		String appname = context.getPackageName();
		int resid = res.getIdentifier(resourcename, null, appname);
		loadWeeks(context, resid);
	}

	/**
	 * Walks the pull events once, remembering the latest start tag and its depth; a text event is
	 * applied by that depth, with 3 for week-level keys and values and 5 for step-level ones.
	 */
	protected void loadWeeks(Context context, int resid ) {
		final Resources res = context.getResources();
		XmlResourceParser xpp = res.getXml(resid);

		try {
			boolean initialized = false;
			String tag = null;
			String itemName = null;
			Workout workoutItem = null;
			SampleRange stepItem = null;

			int dictLevel = 0;

			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					tag = xpp.getName();
					// Updated for every start tag, not only dict, so text events can tell whether
					// they belong to a week (depth 3) or a step (depth 5).
					dictLevel = xpp.getDepth();

					if (tag.equals("dict")) {
						if (dictLevel == 2) {
							// start of a week
							workoutItem = new Workout(this);
							// The week number is set before initialize because the session files
							// are looked up by that number.
							workoutItem.setWeekNumber(weeks.size());
							workoutItem.initialize(context);
							weeks.add(workoutItem);

							// Reset per week, so the first step dict of every week takes the
							// not-added branch below.
							initialized = false;
							stepItem = null;
							itemName = null;
							tag = null;
						} else if (dictLevel == 4 && workoutItem != null) {
							// start of a step
							stepItem = new SampleRange();
							stepItem.setLevel(workoutItem.getSteps().size());

							// The first step dict of a week is filled in but never added to steps;
							// its duration still counts toward totalDuration, so later steps start
							// after it.
							if (!initialized) {
								initialized = true;
								itemName = null;
								tag = null;
							} else {
								workoutItem.getSteps().add(stepItem);
								itemName = null;
								tag = null;
							}
						} else {
							itemName = null;
							tag = null;
						}
					} else if (!tag.equals("key") && !tag.equals("string") && !tag.equals("integer")) {
						tag = null;
					}
				} else if (xpp.getEventType() == XmlPullParser.END_TAG) {

				} else if (xpp.getEventType() == XmlPullParser.TEXT) {
					if (tag != null && tag.equals("key")) {
						// itemName stays set until the next key, so a value is applied only when
						// the most recent key matched.
						if (dictLevel == 3 || dictLevel == 5) {
							// key is either at level 3 for a workout item or level 5 for a step item
							itemName = xpp.getText();
						}
					} else if (tag != null && tag.equals("string")) {
						if (dictLevel == 3 && workoutItem != null) {
							if (itemName != null && itemName.equals("description")) {
								workoutItem.setDescription(xpp.getText());
							} else if (itemName != null && itemName.equals("name")) {
								workoutItem.setName(xpp.getText());
							} else if (itemName != null && itemName.equals("short_name")) {
								workoutItem.setShortName(xpp.getText());
							}
						} else if (dictLevel == 5 && stepItem != null) {
							if (itemName != null && itemName.equals("name")) {
								stepItem.setLabel(xpp.getText());
							}
						}
					} else if (tag != null && tag.equals("integer") && dictLevel == 5 && stepItem != null) {
						if (itemName != null && itemName.equals("duration")) {
							String sduration = xpp.getText();
							if (!TextUtils.isEmpty(sduration)) {
								// Integer.parseInt throws NumberFormatException on bad text; only
								// the two parser exceptions are caught below, so it escapes this
								// method.
								stepItem.setLength(Integer.parseInt(sduration));
							}
							if (workoutItem != null) {
								// Each step starts at the running total before its own length is
								// added, so steps sit back to back: durations 60 and 90 give
								// starts 0 and 60 and a total of 150.
								stepItem.setStart(workoutItem.getTotalDuration());
								workoutItem.setTotalDuration(workoutItem.getTotalDuration() + stepItem.getLength());
							}
						} else if (itemName != null && itemName.equals("type")) {
							String stype = xpp.getText();
							if (!TextUtils.isEmpty(stype)) {
								stepItem.setGroup(Integer.parseInt(stype));
							}
						}
					}
				}

				// Advancing here covers every event type, including the ignored END_TAG, so the
				// loop always ends at END_DOCUMENT.
				xpp.next();
			}

			xpp.close();
		} catch (XmlPullParserException e) {}
		catch (IOException e) {}
	}

	public String getId() {
		return id;
	}

	/**
	 * Milliseconds since the epoch of the latest completion date among sessions with status 3, or
	 * 0 when there are none.
	 */
	public long getLastWorkoutTime() {
		long time = 0;

		if (weeks != null) {
			for (Workout week : weeks) {
				ArrayList<WorkoutSession> sessions = week.getSessions();
				for (WorkoutSession session : sessions) {
					WorkoutUserData sessionData = session.getStats();

					if (sessionData.getStatus() == 3 && sessionData.getDateOfCompletion().getTime() > time) {
						time = sessionData.getDateOfCompletion().getTime();
					}
				}
			}
		}

		return time;
	}

	public String getName() {
		return name;
	}

	public int getUniqueId() { return uniqueId; }

	/**
	 * Whole weeks, truncated: a gap of 10 days is 864,000,000 / 604,800,000 = 1. It returns 0 both
	 * when no session has status 3 and when the gap is under a week.
	 */
	public int getWeeksSinceLastWorkout() {
		if (weeks != null) {
			Date today = new Date();
			long today_t = today.getTime();
			long prev_t = 0;

			for (Workout week : weeks) {
				if (week.getSessions() != null) {
					for (WorkoutSession session : week.getSessions()) {
						WorkoutUserData data = session.getStats();
						if (data.getStatus() == 3) {
							if (data.getDateOfCompletion().getTime() > prev_t) {
								prev_t = data.getDateOfCompletion().getTime();
							}
						}
					}
				}
			}

			if (prev_t > 0) {
				long diff_t = today_t - prev_t;
				// 604,800,000 fits in an int, so the int product does not overflow before
				// widening.
				long week_t = 1000 * 60 * 60 * 24 * 7; // in milliseconds

				return (int)(diff_t / week_t);
			}
		}

		return 0;
	}

	public int getWeekCount() {
		return weeks.size();
	}

	/**
	 * Counts every week whose first session has status 3; the weeks need not be consecutive.
	 */
	public int getCompletedWeekCount() {
		int incr = 0;

		if (weeks != null) {
			for (Workout week : weeks) {
				if (week.getFirstSessionStatus() == 3) {
					incr++;
				}
			}
		}

		return incr;
	}

	/**
	 * An out-of-range position, negative included, gives null instead of an exception.
	 */
	public Workout getWeek(int week) {
		try {
			return weeks.get(week);
		} catch (IndexOutOfBoundsException iob) {
			return null;
		}
	}

	/**
	 * Loaded and cached on first call; later calls ignore the context.
	 */
	public Schedule getSchedule(Context context) {
		if (schedule == null) {
			schedule = new Schedule();
			String resourcename = "xml/training_schedule_" + id;
			String appname = context.getPackageName();
			int resid = context.getResources().getIdentifier(resourcename, null, appname);
			schedule.loadFromXml(context, resid);
		}

		return schedule;
    }
}
