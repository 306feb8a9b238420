// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec;

import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.KeyPairTemplate;

public class ECKeyPairTemplate extends KeyPairTemplate {

    public ECKeyPairTemplate(ECPublicKeyTemplate publicKeyTemplate, KeyTemplate privateKeyTemplate) {
        super(publicKeyTemplate, privateKeyTemplate);
    }
}
