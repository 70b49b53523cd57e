/*
 * Models a user for relationship data, mapped from JSON by Jackson with unknown properties
 * ignored, and adds an optional one-level undo. Calling undoable takes a snapshot into an
 * UndoModel, and later edits change only this object. undo copies the snapshot's values back,
 * while apply copies the current values into the snapshot so they become the new undo point.
 * Without a prior undoable call, apply and undo do nothing. Equality and hashing rest on userId
 * alone.
 */
package com.pelvivio.runner.pojo;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Mobile User POJO - Basic user for relationship transport
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUser implements Serializable {

    private static final String TAG = MobileUser.class.getSimpleName();

    public enum ShareStatus {
        NO,
        YES,
        REQUESTED
    }

    public enum UserType {
        DEFAULT,
        GLOBAL,
        UNKNOWN; //used for when we are unsure of user characteristics

        /**
         * Maps a name to a constant without throwing: null gives DEFAULT, and so does any name
         * valueOf rejects, after a warning is logged. The match is case-sensitive, so "global"
         * gives DEFAULT, not GLOBAL.
         */
        public static UserType valueForName(String name){
            UserType st;
            try {
                if (name == null)
                    st = UserType.DEFAULT;
                else
                    st = UserType.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "User type parser issue.", e);
                st = UserType.DEFAULT;
            }
            return st;
        }
    }

    /**
     * Special undo model used to remember changes in mobile user.
     *
     */
    static class UndoModel implements Serializable {

        /**
         * A separate copy made by clone, so later edits to the live user do not reach it; its own
         * undoModel stays null.
         */
        private final MobileUser snapshot;

        UndoModel(MobileUser user) {
            this.snapshot = user.clone();
        }

        /**
         * Copies the nine user fields from mu into the snapshot; this field list has to match
         * revert and clone, or a field added to only one of them will not be saved or restored.
         */
        void commit(MobileUser mu) {
            snapshot.setUserSharing(mu.getUserSharing());
            snapshot.setFriendSharing(mu.getFriendSharing());
            snapshot.setAccess(mu.access);
            snapshot.setDisplayName(mu.getDisplayName());
            snapshot.setFirstName(mu.getFirstName());
            snapshot.setLastName(mu.getLastName());
            snapshot.setPictureUrl(mu.getPictureUrl());
            snapshot.setUserId(mu.getUserId());
            snapshot.setUserType(mu.getUserType());
        }

        void revert(MobileUser mu) {
            mu.setUserSharing(snapshot.getUserSharing());
            mu.setFriendSharing(snapshot.getFriendSharing());
            mu.setAccess(snapshot.access);
            mu.setDisplayName(snapshot.getDisplayName());
            mu.setFirstName(snapshot.getFirstName());
            mu.setLastName(snapshot.getLastName());
            mu.setPictureUrl(snapshot.getPictureUrl());
            mu.setUserId(snapshot.getUserId());
            mu.setUserType(snapshot.getUserType());
        }
    }

    /* **************************************************************************************************
											POJO Properties
    **************************************************************************************************/

    private String displayName;
    private String firstName;
    private String lastName;
    private String pictureUrl;
    /**
     * Kept out of JSON, so a user built by Jackson never arrives with an undo point.
     */
    @JsonIgnore
    private UndoModel undoModel;
    private Long userId;
    private ShareStatus userSharing;
    private ShareStatus friendSharing;
    private UserType userType;
    /**
     * Read and written as the JSON key public, and it starts true under both constructors.
     */
    @JsonProperty("public")
    private boolean access = true;

    /* *************************************************************************************************
											Constructors
	  *************************************************************************************************/

    public MobileUser() {}

    /**
     * The no-argument constructor leaves both sharing states and the type null; this one starts
     * them at NO, NO and DEFAULT.
     */
    public MobileUser(long userId) {
        this.userId = userId;
        friendSharing  = userSharing = ShareStatus.NO;
        userType = UserType.DEFAULT;
    }

    /* **************************************************************************************************
											POJO Methods
    **************************************************************************************************/

    //Once an edit has taken hold, it cannot be undone.
    public void apply() {
        // Example: with undoable called while displayName is A, setting B, then calling apply,
        // then setting C makes undo restore B, not A.
        if (undoModel != null) undoModel.commit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MobileUser)) return false;

        MobileUser that = (MobileUser) o;

        // Only userId counts, so two users with the same ID but different names are equal, and two
        // users whose IDs are both null are equal too.
        return !(userId != null ? !userId.equals(that.userId) : that.userId != null);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public ShareStatus getFriendSharing() {
        return friendSharing;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Long getUserId() {
        return userId;
    }

    public ShareStatus getUserSharing() {
        return userSharing;
    }

    public UserType getUserType() {
        return userType;
    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public MobileUser setFriendSharing(ShareStatus status) {
        friendSharing = status;
        return this;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public MobileUser setUserSharing(ShareStatus status) {
        userSharing = status;
        return this;
    }

    public MobileUser setUserType(UserType type) {
        userType = type;
        return this;
    }

    public void undo() {
        if (undoModel != null) undoModel.revert(this);
    }

    public MobileUser undoable() {
        // The snapshot is taken only on the first call; later calls keep the older snapshot rather
        // than refreshing it.
        if (undoModel == null) undoModel = new UndoModel(this);
        return this;
    }

    @Override
    public MobileUser clone() {
        // Builds a fresh user through the setters instead of calling Object.clone, copying the
        // nine data fields but not undoModel, so the copy starts with no undo point.
        MobileUser user = new MobileUser();
        user.setFriendSharing(getFriendSharing());
        user.setUserSharing(getUserSharing());
        user.setAccess(access);
        user.setDisplayName(getDisplayName());
        user.setFirstName(getFirstName());
        user.setLastName(getLastName());
        user.setPictureUrl(getPictureUrl());
        user.setUserId(getUserId());
        user.setUserType(getUserType());
        return user;
    }
}
