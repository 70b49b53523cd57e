/*
 * ServerException subtype built from path and code, reusing the parent's generated message.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class ServerDataException extends ServerException {

    public ServerDataException(String path, int httpCode) {
        super(path, httpCode);
    }
}
