// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

/** A public key template and, where there is one, a private key template. */
public class KeyPairTemplate {

    private final KeyTemplate publicKeyTemplate;
    private final KeyTemplate privateKeyTemplate;

    public KeyPairTemplate(KeyTemplate publicKeyTemplate, KeyTemplate privateKeyTemplate) {
        this.publicKeyTemplate = publicKeyTemplate;
        this.privateKeyTemplate = privateKeyTemplate;
    }

    public KeyTemplate getPublicKeyTemplate() {
        return publicKeyTemplate;
    }

    public KeyTemplate getPrivateKeyTemplate() {
        return privateKeyTemplate;
    }
}
