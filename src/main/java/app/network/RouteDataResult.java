package app.network;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Result of a BinaryRouteDataRequest. It contains the JSON part of the response and, for binary
 * responses, the raw bytes.
 */
public class RouteDataResult {

    /**
     * Names are crossed: buffer holds the JSON and json holds the bytes; getJson returns buffer,
     * getBuffer returns json.
     */
    private JSONObject buffer;
    private ByteBuffer json;

    public RouteDataResult(){
    }

    public ByteBuffer getBuffer() {
        return json;
    }

    public JSONObject getJson() {
        return buffer;
    }

    public RouteDataResult(JSONObject buffer, ByteBuffer json){
        this.buffer = buffer;
        this.json = json;
    }

}
