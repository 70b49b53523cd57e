/*
 * ServerException whose recorded HTTP code is always 200, with a message supplied by the caller.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class ServerFailedException extends ServerException {

    public ServerFailedException(String message, String path) {
        super(message, path, 200);
    }
}
