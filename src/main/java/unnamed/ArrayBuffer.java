package unnamed;

/**
 * Accessors for an index plus a settable payload, array offset and length.
 */
public interface ArrayBuffer {

    int getIndex();

    Object getPayload();

    void setPayload(Object payload);

    int getArrayOffset();

    void setArrayOffset(int offset);

    int getLength();

    void setLength(int length);
}
