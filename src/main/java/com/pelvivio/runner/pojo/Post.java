/*
 * Represents a community post with its author, optional workout summary, image or link, comments
 * and cheers. It is mapped from JSON by Jackson, with some keys renamed by annotations and
 * createdDate read by a custom deserializer, and it moves between Android components as a
 * Parcelable. writeToParcel and the protected Parcel constructor must process the twelve fields in
 * the same order and with the same types. CREATOR rebuilds instances from that stream. Equality
 * and hashing cover every field.
 */
package com.pelvivio.runner.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralnoro.consumer.spider.apis.domain.PostCheer;
import com.ralnoro.consumer.spider.apis.domain.PostComment;
import com.ralnoro.consumer.spider.apis.domain.PostImageAndLink;
import com.ralnoro.consumer.spider.apis.domain.PostWorkout;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Post POJO
 */
public class Post implements Serializable, Parcelable {

    private Long postId;
    private String message;
    private String postType;

    @JsonDeserialize(using = ISO8601TimeDeserializer.class)
    private Date createdDate;

    /**
     * Counts are kept as received; nothing here checks them against the sizes of comments or
     * cheers.
     */
    private int commentTotal;
    private int highFiveTotal;

    /**
     * Read from and written to the JSON key canIHighFive.
     */
    @JsonProperty("canIHighFive")
    private boolean canCheer;

    private Author author;
    private PostWorkout workoutSummary;
    private PostImageAndLink imageAndLink;
    private List<PostComment> comments;

    /**
     * Mapped from the JSON key highFives.
     */
    @JsonProperty("highFives")
    private List<PostCheer> cheers;

    public Post() {}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Post)) return false;

		Post post = (Post) o;

		// Primitive fields are compared first; the rest use null-safe equals, so whether two posts
		// match also depends on how the nested author, workout, image, comment and cheer types
		// define their own equals.
		if (commentTotal != post.commentTotal) return false;
		if (highFiveTotal != post.highFiveTotal) return false;
		if (canCheer != post.canCheer) return false;
		if (postId != null ? !postId.equals(post.postId) : post.postId != null) return false;
		if (message != null ? !message.equals(post.message) : post.message != null) return false;
		if (postType != null ? !postType.equals(post.postType) : post.postType != null) return false;
		if (createdDate != null ? !createdDate.equals(post.createdDate) : post.createdDate != null) return false;
		if (author != null ? !author.equals(post.author) : post.author != null) return false;
		if (workoutSummary != null ? !workoutSummary.equals(post.workoutSummary) : post.workoutSummary != null)
			return false;
		if (imageAndLink != null ? !imageAndLink.equals(post.imageAndLink) : post.imageAndLink != null) return false;
		if (comments != null ? !comments.equals(post.comments) : post.comments != null) return false;
		return !(cheers != null ? !cheers.equals(post.cheers) : post.cheers != null);

	}

    public Author getAuthor() {
        return author;
    }

    public List<PostCheer> getCheers() {
        return cheers;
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

    public PostImageAndLink getImageAndLink() {
        return imageAndLink;
    }

    public String getMessage() {
        return message;
    }

    public Long getPostId() {
        return postId;
    }

    public String getPostType() {
        return postType;
    }

    public PostWorkout getWorkoutSummary() {
        return workoutSummary;
    }

	@Override
	public int hashCode() {
		// Follows equals field by field: a null adds 0 and canCheer adds 1 or 0. Example: a post
		// whose only non-default field is canCheer set to true reaches 1 at that step, and five
		// more multiplications by 31 give 28629151.
		int result = postId != null ? postId.hashCode() : 0;
		result = 31 * result + (message != null ? message.hashCode() : 0);
		result = 31 * result + (postType != null ? postType.hashCode() : 0);
		result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
		result = 31 * result + commentTotal;
		result = 31 * result + highFiveTotal;
		result = 31 * result + (canCheer ? 1 : 0);
		result = 31 * result + (author != null ? author.hashCode() : 0);
		result = 31 * result + (workoutSummary != null ? workoutSummary.hashCode() : 0);
		result = 31 * result + (imageAndLink != null ? imageAndLink.hashCode() : 0);
		result = 31 * result + (comments != null ? comments.hashCode() : 0);
		result = 31 * result + (cheers != null ? cheers.hashCode() : 0);
		return result;
	}

    public boolean isCanCheer() {
        return canCheer;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setCanCheer(boolean canCheer) {
        this.canCheer = canCheer;
    }

    public void setCheers(List<PostCheer> cheers) {
        this.cheers = cheers;
    }

    public void setCommentTotal(int commentTotal) {
        this.commentTotal = commentTotal;
    }

    public void setComments(List<PostComment> comments) {
        this.comments = comments;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setHighFiveTotal(int highFiveTotal) {
        this.highFiveTotal = highFiveTotal;
    }

    public void setImageAndLink(PostImageAndLink imageAndLink) {
        this.imageAndLink = imageAndLink;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public void setWorkoutSummary(PostWorkout workoutSummary) {
        this.workoutSummary = workoutSummary;
    }

/* **************************************************************************************************
                                                Parcelable Methods
    **************************************************************************************************/

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the boxed ID, so a null postId survives the round trip.
        dest.writeValue(postId);
        dest.writeString(message);
        dest.writeString(postType);
        // A null date is written as -1 and read back as null; any other date travels as epoch
        // milliseconds.
        dest.writeLong(createdDate != null ? createdDate.getTime() : -1);
        dest.writeInt(commentTotal);
        dest.writeInt(highFiveTotal);
        dest.writeByte(canCheer ? (byte) 1 : (byte) 0);
        // These three are written with Java serialization rather than as Parcelables, so Author's
        // own writeToParcel is not used on this path.
        dest.writeSerializable(author);
        dest.writeSerializable(workoutSummary);
        dest.writeSerializable(imageAndLink);
        // The lists go last, comments before cheers, matching the order in which readList consumes
        // them.
        dest.writeList(comments);
        dest.writeList(cheers);
    }

    protected Post(Parcel in) {
        this.postId = (Long) in.readValue(Long.class.getClassLoader());
        this.message = in.readString();
        this.postType = in.readString();
        // Read into a long first so the -1 null marker can be checked before a Date is built.
        long tmpCreatedDate = in.readLong();
        this.createdDate = tmpCreatedDate == -1 ? null : new Date(tmpCreatedDate);
        this.commentTotal = in.readInt();
        this.highFiveTotal = in.readInt();
        this.canCheer = in.readByte() != 0;
        this.author = (Author) in.readSerializable();
        this.workoutSummary = (PostWorkout) in.readSerializable();
        this.imageAndLink = (PostImageAndLink) in.readSerializable();
        // Each list is created fresh and then filled, so comments and cheers are never null after
        // unmarshalling.
        this.comments = new ArrayList<PostComment>();
        in.readList(this.comments, PostComment.class.getClassLoader());
        this.cheers = new ArrayList<PostCheer>();
        in.readList(this.cheers, PostCheer.class.getClassLoader());
    }

    /**
     * Android looks up this static field to rebuild posts; newArray only allocates an empty typed
     * array.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
