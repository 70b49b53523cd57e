package model;

/**
 * No method here ever yields a Payload instance.
 */
public class PayloadSource {

    // Always throws a NullPointerException.
    public Payload createPayload() {
        throw null;
    }
}
