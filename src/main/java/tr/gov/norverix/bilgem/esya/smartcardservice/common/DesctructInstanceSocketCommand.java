/*
 * Carries only the id of the remote object to destroy; ServiceTest expects later calls on that id
 * to fail.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** Destroys a remote object. */
public class DesctructInstanceSocketCommand implements SocketCommand {

    private final Long remoteObjId;

    public DesctructInstanceSocketCommand(Long remoteObjId) {
        this.remoteObjId = remoteObjId;
    }

    public Long getRemoteObjId() {
        return remoteObjId;
    }
}
