package unnamed;

/**
 * Accessors for an index plus a settable payload, priority and length.
 */
public interface ArrayBuffer {

    int getIndex();

    Object getPayload();

    void setPayload(Object payload);

    int getPriority();

    void setPriority(int priority);

    int getLength();

    void setLength(int length);
}
