package tr.gov.norverix.bilgem.esya.smartcardservice.common;

import java.io.Serializable;

/** What the server answers to a SocketCommand. */
public interface SocketResponse extends Serializable {
}
