// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public interface ISmartCard {

    void closeSession(long aSessionID) throws PKCS11Exception;
}
