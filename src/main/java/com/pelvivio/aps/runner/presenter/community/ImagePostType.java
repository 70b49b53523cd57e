/*
 * Plain enum with no fields; each post kind is told apart only by its constant.
 */
package com.pelvivio.aps.runner.presenter.community;

/**
 * Kinds of image post; PostImagePresenter maps each constant to the numeric type sent with the
 * upload.
 */
public enum ImagePostType
{
    BADGE, WORKOUT_COMPLETE, PROGRAM_COMPLETE;
}
