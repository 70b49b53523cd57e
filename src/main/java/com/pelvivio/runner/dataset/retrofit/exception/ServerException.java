/*
 * Unchecked exception that carries the accessed path, the HTTP status code and its own message
 * field. The two-argument constructor builds the message from code and path and chains to the
 * three-argument one, which stores all three values; getMessage and toString read these fields
 * rather than Throwable's message.
 */
package com.pelvivio.runner.dataset.retrofit.exception;

/**
 * Server exception with HTTP code.
 */
public class ServerException extends RuntimeException {

    private String path;
    private int httpCode;
    private String message;

    public ServerException(String path, int httpCode) {
        // Example: code 503 and path /x give the message "ServerException with code 503 when
        // accessing /x".
        this("ServerException with code " + httpCode + " when accessing " + path, path, httpCode);
    }

    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "ServerException{" +
                "path='" + path + '\'' +
                ", httpCode=" + httpCode +
                ", message='" + message + '\'' +
                '}';
    }

    public ServerException(String message, String path, int httpCode) {
        this.message = message;
        this.path = path;
        this.httpCode = httpCode;
    }
}
