package tr.gov.norverix.bilgem.esya.smartcardservice.common;

import java.io.Serializable;

/** A command that a client sends to its remote objects. */
public interface SocketCommand extends Serializable {
}
