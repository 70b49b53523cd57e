/*
 * Uploads a local file with a note and privacy option as a multipart part named "file".
 * Connectivity, file existence and the privacy name are checked in that order, and each failure
 * returns an error observable rather than throwing.
 */
package api;

import app.api.NetworkGuardedApi;

import app.remote.CommunityService;

import com.pelvivio.runner.pojo.CommunityShareOption;

import errors.ErrorObservables;

import io.reactivex.Observable;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ShareFileApi extends NetworkGuardedApi {

    public Observable<Boolean> shareFile(File file, String note, String privacy, int fileType) {
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        if (!file.exists()) {
            return ErrorObservables.<Boolean>withMessage(
                    "Cannot find file by " + file.getName())
                    .toObservable();
        }

        // An unknown extension gives a null MIME type, so the body goes out without a media type.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
        RequestBody requestBody = RequestBody.create(mediaType, file);
        MultipartBody.Part formData = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        CommunityShareOption type;
        try {
            // Names that match no constant throw here and become an error observable.
            type = CommunityShareOption.valueOf(privacy.toUpperCase());
        } catch (IllegalArgumentException e) {
            return ErrorObservables.<Boolean>withMessage("Illegal shareWith option").toObservable();
        }

        // 0 uploads a photo and 2 a video; every other value, 1 included, is sent as GPX.
        if (fileType == 0) {
            return new CommunityService().sharePhoto(formData, note, type);
        } else if (fileType == 2) {
            return new CommunityService().shareVideo(formData, note, type);
        } else {
            return new CommunityService().shareGpx(formData, note, type);
        }
    }
}
