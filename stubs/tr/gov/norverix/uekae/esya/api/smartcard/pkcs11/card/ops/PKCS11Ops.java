// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.ops;

import java.io.IOException;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/** The PKCS#11 module of a card type, loaded through the JDK's wrapper. */
public class PKCS11Ops {

    private final String libraryPath;
    private PKCS11 mPKCS11;

    public PKCS11Ops(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    /** Loads and initializes the library once; the JDK keeps one instance a library. */
    public synchronized PKCS11 load() throws IOException, PKCS11Exception {
        if (mPKCS11 == null) {
            mPKCS11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
        }
        return mPKCS11;
    }

    public PKCS11 getmPKCS11() {
        return mPKCS11;
    }
}
