package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** The result of a call on a remote object. */
public class ObjectSocketResponse implements SocketResponse {

    private final long objId;
    private final Object object;

    public ObjectSocketResponse(long objId, Object object) {
        this.objId = objId;
        this.object = object;
    }

    public long getObjId() {
        return objId;
    }

    public Object getObject() {
        return object;
    }
}
