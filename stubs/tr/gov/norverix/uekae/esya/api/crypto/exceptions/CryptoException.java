// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.crypto.exceptions;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class CryptoException extends ESYAException {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
