/*
 * Read-only holder for one feed post: its text and type, its totals, whether the current user may
 * high-five it, its author, an optional workout summary and image link, and the comment and
 * high-five lists. Post, PostWorkout, PostImageAndLink, PostComment and PostCheer together form
 * the tree read from one post object.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Feed post as the Spider feed sends it; the app turns it into model.data.feed.Post.
 */
public class Post implements Serializable {

    /**
     * A boxed Long, so it is null rather than 0 when the key is absent.
     */
    private Long postId;
    private String message;
    private String postType;
    private Date createdDate;
    /**
     * Both totals are read as the server sends them and are kept apart from the comments and
     * cheers lists; nothing here ties a total to its list's size.
     */
    private int commentTotal;
    private int highFiveTotal;
    /**
     * JSON key is "canIHighFive".
     */
    @JsonProperty("canIHighFive")
    private boolean canCheer;
    /**
     * Nested objects are mapped from their own JSON objects and stay null when their key is
     * absent.
     */
    private Author author;
    private PostWorkout workoutSummary;
    private PostImageAndLink imageAndLink;
    private List<PostComment> comments;
    /**
     * JSON key is "highFives".
     */
    @JsonProperty("highFives")
    private List<PostCheer> cheers;

    public Long getPostId() {
        return postId;
    }

    public String getMessage() {
        return message;
    }

    public String getPostType() {
        return postType;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public int getCommentTotal() {
        return commentTotal;
    }

    public int getHighFiveTotal() {
        return highFiveTotal;
    }

    /**
     * Returns the value of the "canIHighFive" key, false when the key is missing.
     */
    public boolean isCanCheer() {
        return canCheer;
    }

    public Author getAuthor() {
        return author;
    }

    public PostWorkout getWorkoutSummary() {
        return workoutSummary;
    }

    public PostImageAndLink getImageAndLink() {
        return imageAndLink;
    }

    public List<PostComment> getComments() {
        return comments;
    }

    public List<PostCheer> getCheers() {
        return cheers;
    }
}
