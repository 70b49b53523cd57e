package standin;

/**
 * Stand-in endpoints of the workouts: upload, list, GPS routes, deletion, badges, registered on the {@link StandInServer}.
 */
class WorkoutEndpoints {

    private final StandInServer server;

    WorkoutEndpoints(StandInServer server) {
        this.server = server;
    }
}
