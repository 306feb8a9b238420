// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_EC_PARAMS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_EC_POINT;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VERIFY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKK_EC;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;

/**
 * Builds PKCS#11 attributes for an EC public key: public-key class, EC type, verify enabled,
 * encoded curve parameters, and the point as uncompressed 0x04, X, Y (each padded to the field's
 * byte size) inside a DER octet string.
 */
public class ECPublicKeyTemplate extends KeyTemplate {

    public ECPublicKeyTemplate(String label, ECPublicKey key) {
        super(label);
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        ByteArrayOutputStream point = new ByteArrayOutputStream();
        point.write(0x04);
        point.writeBytes(unsigned(key.getW().getAffineX(), size));
        point.writeBytes(unsigned(key.getW().getAffineY(), size));
        byte[] w = point.toByteArray();
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        octets.write(0x04);
        if (w.length > 127) {
            octets.write(0x81);
        }
        octets.write(w.length);
        octets.writeBytes(w);
        add(new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY));
        add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC));
        add(new CK_ATTRIBUTE(CKA_VERIFY, true));
        add(new CK_ATTRIBUTE(CKA_EC_PARAMS, encodeECParams(key.getParams())));
        add(new CK_ATTRIBUTE(CKA_EC_POINT, octets.toByteArray()));
    }

    private static byte[] unsigned(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[size];
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, fixed, size - length, length);
        return fixed;
    }
}
