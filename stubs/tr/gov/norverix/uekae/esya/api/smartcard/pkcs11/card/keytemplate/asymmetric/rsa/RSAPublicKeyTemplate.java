// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_MODULUS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_PUBLIC_EXPONENT;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VERIFY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import java.security.interfaces.RSAPublicKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

/**
 * Builds PKCS#11 attributes for an RSA public key: public-key class, RSA type, verify enabled, and
 * the key's modulus and public exponent.
 */
public class RSAPublicKeyTemplate extends KeyTemplate {

    public RSAPublicKeyTemplate(String label, RSAPublicKey key) {
        super(label);
        add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
        add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA));
        add(new CK_ATTRIBUTE(CKA_VERIFY, true));
        add(new CK_ATTRIBUTE(CKA_MODULUS, key.getModulus()));
        add(new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, key.getPublicExponent()));
    }
}
