package standin;

/**
 * Stand-in endpoints of the event search feed, event details and favourites, registered on the {@link StandInServer}.
 */
class EventEndpoints {

    private final StandInServer server;

    EventEndpoints(StandInServer server) {
        this.server = server;
    }
}
