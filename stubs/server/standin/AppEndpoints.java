package standin;

/**
 * Stand-in endpoints of the app services: notification registration, upgrade message, analytics config, other apps, registered on the {@link StandInServer}.
 */
class AppEndpoints {

    private final StandInServer server;

    AppEndpoints(StandInServer server) {
        this.server = server;
    }
}
