/*
 * ServerException subtype that builds its own message from this class's name, the HTTP code and
 * the path.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

public class ServerUnavailableException extends ServerException {

    public ServerUnavailableException(String path, int httpCode) {
        super("ServerUnavailableException with code " + httpCode + " when accessing " + path, path, httpCode);
    }
}
