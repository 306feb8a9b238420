package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** The id and class of a remote object that was created. */
public class NewInstanceSocketResponse implements SocketResponse {

    private final long objId;
    private final Class objectClass;

    public NewInstanceSocketResponse(long objId, Class objectClass) {
        this.objId = objId;
        this.objectClass = objectClass;
    }

    public long getObjId() {
        return objId;
    }

    public Class getObjectClass() {
        return objectClass;
    }
}
