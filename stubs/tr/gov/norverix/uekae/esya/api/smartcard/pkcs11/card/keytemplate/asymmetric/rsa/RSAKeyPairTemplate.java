// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.KeyPairTemplate;

public class RSAKeyPairTemplate extends KeyPairTemplate {

    public RSAKeyPairTemplate(RSAPublicKeyTemplate publicKeyTemplate, KeyTemplate privateKeyTemplate) {
        super(publicKeyTemplate, privateKeyTemplate);
    }
}
