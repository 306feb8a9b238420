// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.ops.PKCS11Ops;

/** What a card type knows of its card: here, its PKCS#11 module. */
public class CardTemplate {

    private final PKCS11Ops pkcs11Ops;

    public CardTemplate(String libraryPath) {
        pkcs11Ops = new PKCS11Ops(libraryPath);
    }

    public PKCS11Ops getPKCS11Ops() {
        return pkcs11Ops;
    }
}
