package standin;

/**
 * Stand-in endpoints of the community: posts, comments, high fives, follows, profiles, registered on the {@link StandInServer}.
 */
class CommunityEndpoints {

    private final StandInServer server;

    CommunityEndpoints(StandInServer server) {
        this.server = server;
    }
}
