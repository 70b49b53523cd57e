/*
 * Two pairs of accepted and requested lists, one for friend status and one for sharing status,
 * filled and edited by FindUsersPresenter. The getters return the live lists, so callers that add
 * or remove through them change the groups directly.
 */
package app.social;

import com.pelvivio.runner.pojo.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class UserGroups {
    private SharingGroup sharingGroup = new SharingGroup();
    private FriendGroup friendGroup = new FriendGroup();

    public SharingGroup getSharingGroup() {
        return sharingGroup;
    }

    public FriendGroup getFriendGroup() {
        return friendGroup;
    }

    public static class FriendGroup {
        private List<MobileUser> accepted = new ArrayList<>();
        private List<MobileUser> requested = new ArrayList<>();

        /**
         * The constructors, adders and clear are package-private, which limits creation and bulk
         * changes to app.social.
         */
        FriendGroup() {
        }

        /**
         * Adds without a duplicate check; FindUsersPresenter.applyResults clears both lists before
         * refilling them.
         */
        void addAccepted(MobileUser user) {
            accepted.add(user);
        }

        void addRequested(MobileUser user) {
            requested.add(user);
        }

        void clear() {
            accepted.clear();
            requested.clear();
        }

        public List<MobileUser> getRequested() {
            return requested;
        }

        public List<MobileUser> getAccepted() {
            return accepted;
        }
    }

    public static class SharingGroup {
        private List<MobileUser> accepted = new ArrayList<>();
        private List<MobileUser> requested = new ArrayList<>();

        SharingGroup() {
        }

        /**
         * Same rules as FriendGroup: no duplicate check, and the getters return the live lists.
         */
        void addAccepted(MobileUser user) {
            accepted.add(user);
        }

        void addRequested(MobileUser user) {
            requested.add(user);
        }

        void clear() {
            accepted.clear();
            requested.clear();
        }

        public List<MobileUser> getRequested() {
            return requested;
        }

        public List<MobileUser> getAccepted() {
            return accepted;
        }
    }

}
