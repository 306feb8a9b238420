// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.crypto.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import tr.gov.norverix.uekae.esya.api.crypto.alg.AsymmetricAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;

public class KeyUtil {

    /** Decodes a PKCS#8 private key of the given algorithm. */
    public static PrivateKey decodePrivateKey(AsymmetricAlg alg, byte[] pkcs8) throws CryptoException {
        try {
            return KeyFactory.getInstance(alg.name()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    /** Makes the public key of an RSA or EC public key spec. */
    public static PublicKey generatePublicKey(KeySpec spec) throws CryptoException {
        try {
            AsymmetricAlg alg = spec instanceof ECPublicKeySpec ? AsymmetricAlg.EC : AsymmetricAlg.RSA;
            return KeyFactory.getInstance(alg.name()).generatePublic(spec);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }
}
