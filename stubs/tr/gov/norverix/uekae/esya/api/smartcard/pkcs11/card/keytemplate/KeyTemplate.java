// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

/** The PKCS#11 attributes of a token key that has a label. */
public class KeyTemplate {

    private final List<CK_ATTRIBUTE> attributes = new ArrayList<>();

    public KeyTemplate(String label) {
        add(new CK_ATTRIBUTE(CKA_TOKEN, true), new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
    }

    public KeyTemplate add(CK_ATTRIBUTE... more) {
        attributes.addAll(List.of(more));
        return this;
    }

    public CK_ATTRIBUTE[] getAttributes() {
        return attributes.toArray(new CK_ATTRIBUTE[0]);
    }

    /** The DER named-curve OID of an EC curve, as CKA_EC_PARAMS holds it. */
    public static byte[] encodeECParams(AlgorithmParameterSpec curve) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(curve);
            return params.getEncoded();
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
