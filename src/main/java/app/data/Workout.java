/*
 * Represents one week of a plan: the name, description and ordered steps set by the plan's XML
 * parser, plus the list of recorded sessions for that week. Sessions come from JSON files in the
 * app's files directory whose names carry the week number and plan id. The constructor, loading
 * and removal each leave at least one session in the list, so position 0 can always be read.
 * getSession, getSessionData and getTrack take list positions, while findSessionById and
 * removeSession take stored session indices. Steps lie end to end in time, which getStepAtTime
 * uses to find the step covering a moment.
 */
package app.data;

import android.content.Context;
import android.os.Build;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.utils.ListCycleFinder;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Workout {
	private TrainingPlan plan;
	private int weekNumber;
	private String name;
	private int totalDuration;
	private ArrayList<SampleRange> steps;

	/**
	 * -1 means not yet computed; getNextOpenSessionIndex fills it in and removeSession resets it.
	 */
	private int nextSessionIndex;
	private ArrayList<WorkoutSession> sessions;
	private String description;

	protected Workout(TrainingPlan plan) {
		this.plan = plan;
		this.weekNumber = -1;
		this.name = null;
		this.totalDuration = 0;
		this.steps = new ArrayList<>();
		this.nextSessionIndex = -1;
		this.sessions = new ArrayList<>();

		// Placeholder with index 0, so reads at position 0 work before initialize runs.
		WorkoutSession emptySession = new WorkoutSession(this);
		sessions.add(emptySession);
	}

	private void loadSessions(Context context) {
		// Replaces the placeholder list built by the constructor.
		sessions = new ArrayList<>();

		File rootPath = context.getFileStreamPath("");
		if (rootPath == null || !rootPath.exists() || !rootPath.isDirectory()) {
			// Debug events are sent only once a week number is set; the default is -1.
			if (weekNumber >= 0) {
				Map<String, String> params = new HashMap<>();
				params.put("Type", "Can not read root path by getFileStreamPath()");
				params.put("App Version", RunnerAndroidApplication.getInstance().getVersionDisplayName());
				params.put("Device", Build.DEVICE);
				params.put("Model", Build.MODEL);
				params.put("Manufacturer", Build.MANUFACTURER);
				params.put("Details", "rootPath: " + (rootPath == null ? "null" : rootPath));

				FlurryAgent.logEvent("DEBUG_LOG", params);

				params.toString();
			}

			rootPath = context.getFilesDir();
			if (rootPath == null) {
				if (weekNumber >= 0) {
					Map<String, String> params = new HashMap<>();
					params.put("Type", "Can not read root path by getFilesDir()");
					params.put("App Version", RunnerAndroidApplication.getInstance().getVersionDisplayName());
					params.put("Device", Build.DEVICE);
					params.put("Model", Build.MODEL);
					params.put("Manufacturer", Build.MANUFACTURER);

					FlurryAgent.logEvent("DEBUG_LOG", params);

					params.toString();
				}
			}
		}
		if (weekNumber >= 0 && rootPath.exists() && rootPath.isDirectory()) {
			// For week 2 and plan id "abc" the prefix is "workout_002_abc", which matches both
			// "workout_002_abc.json" and "workout_002_abc_001.json".
			final String prefix = String.format(Locale.US, "workout_%03d_%s", weekNumber, plan.getId());
			String[] flist = rootPath.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return (filename.startsWith(prefix) && filename.endsWith(".json"));
				}
			});

			// Sorted by file name, so sessions are added in that order.
			Arrays.sort(flist);
			for (String fname : flist) {
				String ssession = fname.replace(prefix, "");
				ssession = ssession.replace(".json", "");

				// "workout_002_abc_001.json" leaves "_001" and then 1, while
				// "workout_002_abc.json" leaves "" and maps to 0.
				int sessionIndex = (ssession.length() > 0) ? Integer.valueOf(ssession.replace("_","")) : 0;
				WorkoutSession s = new WorkoutSession(sessionIndex, this);
				sessions.add(s);
			}
		} else if (weekNumber >= 0) {
			Map<String, String> params = new HashMap<>();
			params.put("Type", "Can not read root path");
			params.put("App Version", RunnerAndroidApplication.getInstance().getVersionDisplayName());
			params.put("Device", Build.DEVICE);
			params.put("Model", Build.MODEL);
			params.put("Manufacturer", Build.MANUFACTURER);

			FlurryAgent.logEvent("DEBUG_LOG", params);
		}

		// With no matching files, or no usable directory, a single index-0 session is still kept.
		if (sessions.size() == 0) {
			WorkoutSession s = new WorkoutSession(this);
			sessions.add(s);
		}
	}

	/**
	 * Counts only the leading run of status 3: statuses [3, 3, 1, 3] give 2.
	 */
	public int getCompletedSessionCount() {
		int incr = 0;

		for (WorkoutSession session : sessions) {
			if (session.getStats().getStatus() == 3) {
				incr++;
			} else {
				break;
			}
		}

		return incr;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public WorkoutSession getSession(int i) {
		return sessions.get(i);
	}

	protected ArrayList<SampleRange> getSteps() {
		return steps;
	}

	public int getWeekNumber() {
		return weekNumber;
	}

	/**
	 * Returns the stored index, not the position, and 0 both when nothing has status 3 and when
	 * session index 0 is the match.
	 */
	public int getLastCompletedSessionNumber() {
		for (int s=sessions.size()-1; s >= 0; s--) {
			if (sessions.get(s).getStats().getStatus() == 3) {
				return sessions.get(s).getIndex();
			}
		}

		return 0;
	}

	public String getName() {
		return name;
	}

	public TrainingPlan getPlan() {
		return plan;
	}

	public int getPlanUniqueId() {
		return plan.getUniqueId();
	}

	public ArrayList<WorkoutSession> getSessions() {
		return sessions;
	}

	public int getFirstSessionStatus() {
		// Relies on the list never being empty.
		return sessions.get(0).getStats().getStatus();
	}

	/**
	 * sessionIndex is a list position here; any out-of-range value, such as -1 or the list size,
	 * falls back to the stats at position 0.
	 */
	public WorkoutUserData getSessionData(int sessionIndex) {
		if (sessionIndex < sessions.size() && sessionIndex >= 0) {
			return sessions.get(sessionIndex).getStats();
		} else {
			return sessions.get(0).getStats();
		}
	}

	/**
	 * Works on a copy, so steps is untouched. The first and last steps are kept aside under keys 0
	 * and 1 of the index map, and only the middle steps are searched for a repeating cycle. When
	 * no period is found, the whole middle list is wrapped with period 0.
	 */
	public ListCycleFinder.CycleResult<SampleRange> getStepChartData() {
		ArrayList<SampleRange> fullSteps = getSteps();
		ArrayList<SampleRange> steps = new ArrayList(fullSteps);

		// With no steps this remove throws IndexOutOfBoundsException, and with one step the next
		// remove throws, so at least two steps are needed.
		SampleRange lastStep = steps.remove(steps.size()-1);
		SampleRange firstStep = steps.remove(0);

		HashMap<Integer, SampleRange> indexedItems = new HashMap<>();
		indexedItems.put(0, firstStep);
		indexedItems.put(1, lastStep);

		ListCycleFinder.CycleResult cycle = ListCycleFinder.findCycle(steps);
		if (cycle.getPeriod() == 0) {
			cycle = new ListCycleFinder.CycleResult(steps, 0);
			cycle.setIndexMap(indexedItems);
		} else {
			cycle.setIndexMap(indexedItems);
		}

		return cycle;
	}

	/**
	 * Matches the stored index, not the position; gives null when none matches.
	 */
	public WorkoutSession findSessionById(int sessionId) {
		if (sessions != null) {
			for(WorkoutSession s : sessions) {
				if (sessionId == s.getIndex()) {
					return s;
				}
			}
		}

		return null;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	protected void setShortName(String short_name) {
		// unused
	}

	protected void setTotalDuration(int totalDuration) {
		this.totalDuration= totalDuration;
	}

	public SampleRange getStep(int number) {
		try {
			return steps.get(number);
		} catch (IndexOutOfBoundsException iob) {
			return null;
		}
	}

	/**
	 * The time must lie in [0, totalDuration). A step covers its start up to but not including its
	 * end, so a time equal to one step's end belongs to the next step.
	 */
	public SampleRange getStepAtTime(long time) {
		if (time >= 0 && time < totalDuration) {
			for (SampleRange step : steps) {
				if (time >= step.getStart() && time < step.getEnd()) {
					return step;
				}
			}
		}

		return null;
	}

	protected void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}

	/**
	 * Must run after setWeekNumber, because the file prefix uses the week number; with -1 no files
	 * are read and the single placeholder stays. Each session's stats are then loaded.
	 */
	public void initialize(Context context) {
		loadSessions(context);

		for (WorkoutSession session : sessions) {
			session.getStats().load(context);
		}
	}

	/**
	 * The result is cached until forceRecalculate is passed or a session is removed. When every
	 * session is complete, a new session with the last index plus 1 is appended.
	 */
	public int getNextOpenSessionIndex(boolean forceRecalculate) {
		// Returns a list position. Statuses [3, 1] give 1 without adding anything. Sessions with
		// indices 0, 1 and 2, all at status 3, get a new index-3 session appended, and 3 is
		// returned.
		if (nextSessionIndex == -1 || forceRecalculate) {
			int sessionIndex = 0;
			boolean found = false;
			for (int i=0; i<sessions.size(); i++) {
				if (sessions.get(i).getStats().getStatus() != 3) {
					nextSessionIndex = i;
					found = true;
					break;
				}
			}

			if (!found) {
				// create the next open session by checking for the next index that has not been used
				if (sessions.size() > 0) {
					sessionIndex = sessions.get(sessions.size() - 1).getIndex() + 1;
				} else {
					sessionIndex = 0;
				}

				final WorkoutSession newWorkoutSession = new WorkoutSession(sessionIndex, this);
				sessions.add(newWorkoutSession);
				nextSessionIndex = sessions.size() - 1;
			}
		}

		return nextSessionIndex;
	}

	/**
	 * A negative index deletes every session's data and clears the list. Otherwise each session
	 * with that stored index is removed only if its delete reports success. A failed delete leaves
	 * the session in the list and gives false when nothing else was removed.
	 */
	public boolean removeSession(Context context, int index) {
		boolean removed = false;

		if (index < 0) {
			for (WorkoutSession session : sessions) {
				session.deleteSession(context);
			}
			sessions.clear();
			removed = true;
		} else if (sessions != null) {
			for(int s=0; s<sessions.size(); s++) {
				if (sessions.get(s).getIndex() == index) {
					if (sessions.get(s).deleteSession(context)) {
						sessions.remove(s);
						removed = true;
					}
				}
			}
		}

		if (removed) {
			// Cleared because positions may have shifted; an emptied list gets a placeholder
			// again, and the application is notified only when something was removed.
			nextSessionIndex = -1;
			if (sessions.size() == 0) {
				WorkoutSession s = new WorkoutSession(this);
				sessions.add(s);
			}

			RunnerAndroidApplication.getInstance().notifyWorkoutDeleted();
		}

		return removed;
	}

	public int getStepCount() {
		return steps.size();
	}

	public RouteData getTrack(int sessionIndex) {
		// Same position rule and fallback to position 0 as getSessionData.
		if (sessionIndex < sessions.size() && sessionIndex >= 0) {
			return sessions.get(sessionIndex).getTrack();
		} else {
			return sessions.get(0).getTrack();
		}
	}
}
