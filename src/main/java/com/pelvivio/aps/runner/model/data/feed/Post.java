/*
 * Builds a feed post from the spider API domain object and converts its author, workout summary,
 * image-and-link block, comments and cheers into the matching Parcelable classes of this package.
 * The whole graph is then flattened into a Parcel for transfer. The setters let callers update
 * counts, cheer permission and the comment and cheer lists after a local change. writeToParcel and
 * the Parcel constructor handle the same sequence of fields in the same order, with nested objects
 * delegating to their own CREATORs.
 */
package com.pelvivio.aps.runner.model.data.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Post implements Parcelable {

    private boolean canCheer;
    private int commentTotal;
    private int highFiveTotal;

    private Author author;

    private List<PostComment> comments;
    private List<PostCheer> cheers;
    private Date createdDate;
    private PostImageAndLink imageAndLink;
    private String message;
    private Long postId;
    private PostType postType;
    private PostWorkout workout;

    /**
     * A nested part stays null when the source lacks it. Comments and cheers also stay null,
     * rather than empty, when the source list is null or has no elements, so callers must check
     * for null before iterating.
     */
    public Post(com.ralnoro.consumer.spider.apis.domain.Post spiderPost) {
        postId = spiderPost.getPostId();
        message = spiderPost.getMessage();
        // An unknown, empty or null type name becomes PostType.UNKNOWN, because valueForName never
        // returns null.
        postType = PostType.valueForName(spiderPost.getPostType());
        createdDate = spiderPost.getCreatedDate();
        commentTotal = spiderPost.getCommentTotal();
        highFiveTotal = spiderPost.getHighFiveTotal();
        canCheer = spiderPost.isCanCheer();
        if (spiderPost.getAuthor() != null) {
            author = new Author(spiderPost.getAuthor());
        }
        if (spiderPost.getWorkoutSummary() != null) {
            workout = new PostWorkout(spiderPost.getWorkoutSummary());
        }
        if (spiderPost.getImageAndLink() != null) {
            imageAndLink = new PostImageAndLink(spiderPost.getImageAndLink());
        }
        if (spiderPost.getComments() != null && spiderPost.getComments().size() > 0) {
            comments = new ArrayList<>();
            for (com.ralnoro.consumer.spider.apis.domain.PostComment comment : spiderPost.getComments()) {
                comments.add(new PostComment(comment));
            }
        }
        if (spiderPost.getCheers() != null && spiderPost.getCheers().size() > 0) {
            cheers = new ArrayList<>();
            // The loop variable shadows the field, which is why the list is reached through
            // this.cheers.
            for (com.ralnoro.consumer.spider.apis.domain.PostCheer cheers : spiderPost.getCheers()) {
                this.cheers.add(new PostCheer(cheers));
            }
        }
    }

    public void setCommentTotal(int commentTotal) {
        this.commentTotal = commentTotal;
    }

    public int getCommentTotal() {
        return commentTotal;
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getHighFiveTotal() {
        return highFiveTotal;
    }

    public List<PostCheer> getCheers() {
        return cheers;
    }

    public PostImageAndLink getImageAndLink() {
        return imageAndLink;
    }

    public String getMessage() {
        return message;
    }

    public Long getPostId() {
        return postId;
    }

    public PostType getPostType() {
        return postType;
    }

    public PostWorkout getWorkout() {
        return workout;
    }

    public boolean isCanCheer() {
        return canCheer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.postId);
        dest.writeString(this.message);
        // The enum is stored as its ordinal with -1 for null, and the date as epoch milliseconds
        // with -1 for null.
        dest.writeInt(this.postType == null ? -1 : this.postType.ordinal());
        dest.writeLong(this.createdDate != null ? this.createdDate.getTime() : -1);
        dest.writeInt(this.commentTotal);
        dest.writeInt(this.highFiveTotal);
        dest.writeByte(this.canCheer ? (byte) 1 : (byte) 0);
        // writeParcelable records the class name before the object, and readParcelable below needs
        // a class loader to resolve it. A null part is written as null and read back as null.
        dest.writeParcelable(this.author, 0);
        dest.writeParcelable(this.workout, 0);
        dest.writeParcelable(this.imageAndLink, 0);
        // A null list round-trips as null through writeTypedList and createTypedArrayList, which
        // keeps the null-versus-list distinction the spider constructor makes.
        dest.writeTypedList(this.comments);
        dest.writeTypedList(this.cheers);
    }

    public void setCanCheer(boolean canCheer) {
        this.canCheer = canCheer;
    }

    public void setHighFiveTotal(int highFiveTotal) {
        this.highFiveTotal = highFiveTotal;
    }

    public Author getAuthor() {
        return author;
    }

    public void setCheers(List<PostCheer> cheers) {
        this.cheers = cheers;
    }

    public void setComments(List<PostComment> comments) {
        this.comments = comments;
    }

    protected Post(Parcel in) {
        this.postId = in.readLong();
        this.message = in.readString();
        int tmpPostType = in.readInt();
        // This mirrors the write order exactly, because reading a field out of turn would shift
        // every later read.
        this.postType = tmpPostType == -1 ? null : PostType.values()[tmpPostType];
        long tmpCreatedDate = in.readLong();
        this.createdDate = tmpCreatedDate == -1 ? null : new Date(tmpCreatedDate);
        this.commentTotal = in.readInt();
        this.highFiveTotal = in.readInt();
        this.canCheer = in.readByte() != 0;
        this.author = in.readParcelable(Author.class.getClassLoader());
        this.workout = in.readParcelable(PostWorkout.class.getClassLoader());
        this.imageAndLink = in.readParcelable(PostImageAndLink.class.getClassLoader());
        this.comments = in.createTypedArrayList(PostComment.CREATOR);
        this.cheers = in.createTypedArrayList(PostCheer.CREATOR);
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
