/*
 * Uploads a PNG image as a multipart post to the community feed and returns the service's
 * Observable. The post kind and share option are chosen from the arguments, and a bad share option
 * comes back as an error.
 */
package repository;

import com.pelvivio.runner.pojo.CommunityShareOption;

import app.remote.CommunityService;

import io.reactivex.Observable;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Posts images to the community feed through CommunityService.
 */
public class PostRepository {

    /**
     * One service instance per repository, created along with it.
     */
    private final CommunityService service = new CommunityService();

    /**
     * Uploads the PNG file as a community post. shareOptionName is the share option's title as
     * shown, which names a CommunityShareOption constant; type 0 posts a badge, 1 a completed
     * workout and 2 a completed program.
     */
    public Observable<Boolean> postImage(File file, String shareOptionName, String message, int type) {
        final CommunityShareOption shareOption;
        try {
            // Upper-casing with Locale.US keeps the name-to-constant match the same whatever the
            // device locale.
            shareOption = CommunityShareOption.valueOf(shareOptionName.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            // A null name or an unknown constant is returned as an Observable error rather than
            // thrown to the caller.
            return Observable.error(e);
        }

        RequestBody fileBody = RequestBody.create(MediaType.parse("image/png"), file);
        // The upload's form field is named "file" and carries the file's own name.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

        switch (type) {
            case 1:
                return service.shareWorkoutComplete(filePart, message, shareOption);
            case 2:
                return service.shareProgramComplete(filePart, message, shareOption);
            // Any type other than 1 or 2, not only 0, posts a badge.
            default:
                return service.shareBadge(filePart, message, shareOption);
        }
    }
}
