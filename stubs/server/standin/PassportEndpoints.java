package standin;

/**
 * Stand-in endpoints of the passport sign-in service (accounts, sign-in, profile), registered on the {@link StandInServer}.
 */
class PassportEndpoints {

    private final StandInServer server;

    PassportEndpoints(StandInServer server) {
        this.server = server;
    }
}
