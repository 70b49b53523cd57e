package app.network;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Result of a BinaryRouteDataRequest. It contains the JSON part of the response and, for binary
 * responses, the raw bytes.
 */
public class RouteDataResult {

    private JSONObject json;
    private ByteBuffer buffer;

    public RouteDataResult(){
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public JSONObject getJson() {
        return json;
    }

    public RouteDataResult(JSONObject json, ByteBuffer buffer){
        this.json = json;
        this.buffer = buffer;
    }

}
