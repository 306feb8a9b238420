// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.smartcard.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.KeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.KeyPairTemplate;

/** A card of a card type, driven through its PKCS#11 library. */
public class SmartCard implements ISmartCard {

    private final CardType cardType;
    private final PKCS11 pkcs11;

    public SmartCard(CardType aCardType) throws PKCS11Exception, IOException {
        cardType = aCardType;
        pkcs11 = aCardType.getCardTemplate().getPKCS11Ops().load();
    }

    public SmartCard(String aCardTypeName, String aLibraryPath) throws PKCS11Exception, IOException {
        this(new CardType(aCardTypeName, aLibraryPath));
    }

    public CardType getCardType() {
        return cardType;
    }

    public long[] getTokenPresentSlotList() throws PKCS11Exception {
        return pkcs11.C_GetSlotList(true);
    }

    public CK_SLOT_INFO getSlotInfo(long aSlotID) throws PKCS11Exception {
        return pkcs11.C_GetSlotInfo(aSlotID);
    }

    public long openSession(long aSlotID) throws PKCS11Exception {
        return pkcs11.C_OpenSession(aSlotID, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
    }

    @Override
    public void closeSession(long aSessionID) throws PKCS11Exception {
        pkcs11.C_CloseSession(aSessionID);
    }

    public CK_SESSION_INFO getSessionInfo(long aSessionID) throws PKCS11Exception {
        return pkcs11.C_GetSessionInfo(aSessionID);
    }

    public void login(long aSessionID, String aCardPIN) throws PKCS11Exception {
        pkcs11.C_Login(aSessionID, CKU_USER, aCardPIN.toCharArray());
    }

    public void logout(long aSessionID) throws PKCS11Exception {
        pkcs11.C_Logout(aSessionID);
    }

    /** Finds the objects that match the template. */
    public long[] objeAra(long aSessionID, CK_ATTRIBUTE[] aTemplate) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(aSessionID, aTemplate);
        try {
            return pkcs11.C_FindObjects(aSessionID, 1000);
        } finally {
            pkcs11.C_FindObjectsFinal(aSessionID);
        }
    }

    /** Fills the values of the template's attributes. */
    public void getAttributeValue(long aSessionID, long aObjectID, CK_ATTRIBUTE[] aTemplate) throws PKCS11Exception {
        pkcs11.C_GetAttributeValue(aSessionID, aObjectID, aTemplate);
    }

    public void importCertificate(long aSessionID, String aCertLabel, X509Certificate aCert)
            throws PKCS11Exception, ESYAException {
        try {
            pkcs11.C_CreateObject(aSessionID, new KeyTemplate(aCertLabel).add(
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
                    new CK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509),
                    new CK_ATTRIBUTE(CKA_ID, keyId(aCert)),
                    new CK_ATTRIBUTE(CKA_SUBJECT, aCert.getSubjectX500Principal().getEncoded()),
                    new CK_ATTRIBUTE(CKA_VALUE, aCert.getEncoded())).getAttributes());
        } catch (java.security.GeneralSecurityException e) {
            throw new ESYAException(e.getMessage(), e);
        }
    }

    /** Imports an RSA or EC private key and its certificate, joined by one CKA_ID. */
    public void importCertificateAndKey(long aSessionID, String aCertLabel, String aKeyLabel, PrivateKey aKey,
                                        X509Certificate aCert) throws PKCS11Exception, ESYAException {
        KeyTemplate key = new KeyTemplate(aKeyLabel).add(
                new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                new CK_ATTRIBUTE(CKA_PRIVATE, true),
                new CK_ATTRIBUTE(CKA_SENSITIVE, true),
                new CK_ATTRIBUTE(CKA_SIGN, true),
                new CK_ATTRIBUTE(CKA_ID, keyId(aCert)));
        if (aKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) aKey;
            key.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_RSA),
                    new CK_ATTRIBUTE(CKA_MODULUS, rsa.getModulus()),
                    new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, rsa.getPublicExponent()),
                    new CK_ATTRIBUTE(CKA_PRIVATE_EXPONENT, rsa.getPrivateExponent()),
                    new CK_ATTRIBUTE(CKA_PRIME_1, rsa.getPrimeP()),
                    new CK_ATTRIBUTE(CKA_PRIME_2, rsa.getPrimeQ()),
                    new CK_ATTRIBUTE(CKA_EXPONENT_1, rsa.getPrimeExponentP()),
                    new CK_ATTRIBUTE(CKA_EXPONENT_2, rsa.getPrimeExponentQ()),
                    new CK_ATTRIBUTE(CKA_COEFFICIENT, rsa.getCrtCoefficient()));
        } else if (aKey instanceof ECPrivateKey) {
            ECPrivateKey ec = (ECPrivateKey) aKey;
            key.add(new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_EC),
                    new CK_ATTRIBUTE(CKA_EC_PARAMS, KeyTemplate.encodeECParams(ec.getParams())),
                    new CK_ATTRIBUTE(CKA_VALUE, ec.getS()));
        } else {
            throw new ESYAException(new IllegalArgumentException("unsupported key: " + aKey.getAlgorithm()));
        }
        pkcs11.C_CreateObject(aSessionID, key.getAttributes());
        importCertificate(aSessionID, aCertLabel, aCert);
    }

    /** Creates the public key of the template and the private key where it has one. */
    public void importKeyPair(long aSessionID, KeyPairTemplate aTemplate) throws PKCS11Exception {
        pkcs11.C_CreateObject(aSessionID, aTemplate.getPublicKeyTemplate().getAttributes());
        if (aTemplate.getPrivateKeyTemplate() != null) {
            pkcs11.C_CreateObject(aSessionID, aTemplate.getPrivateKeyTemplate().getAttributes());
        }
    }

    /** Generates an EC (ECGenParameterSpec) or RSA (RSAKeyGenParameterSpec) key pair on the token. */
    public void createKeyPair(long aSessionID, String aLabel, AlgorithmParameterSpec aSpec, boolean isSign,
                              boolean isEncrypt) throws PKCS11Exception, SmartCardException, IOException {
        KeyTemplate publicKey = new KeyTemplate(aLabel).add(
                new CK_ATTRIBUTE(CKA_VERIFY, isSign), new CK_ATTRIBUTE(CKA_ENCRYPT, isEncrypt));
        KeyTemplate privateKey = new KeyTemplate(aLabel).add(new CK_ATTRIBUTE(CKA_PRIVATE, true),
                new CK_ATTRIBUTE(CKA_SENSITIVE, true), new CK_ATTRIBUTE(CKA_SIGN, isSign),
                new CK_ATTRIBUTE(CKA_DECRYPT, isEncrypt));
        long mechanism;
        if (aSpec instanceof RSAKeyGenParameterSpec) {
            RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) aSpec;
            mechanism = CKM_RSA_PKCS_KEY_PAIR_GEN;
            publicKey.add(new CK_ATTRIBUTE(CKA_MODULUS_BITS, (long) rsa.getKeysize()),
                    new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT, rsa.getPublicExponent()));
        } else {
            mechanism = CKM_EC_KEY_PAIR_GEN;
            publicKey.add(new CK_ATTRIBUTE(CKA_EC_PARAMS, KeyTemplate.encodeECParams(aSpec)));
        }
        pkcs11.C_GenerateKeyPair(aSessionID, new CK_MECHANISM(mechanism), publicKey.getAttributes(),
                privateKey.getAttributes());
    }

    /** Reads the RSA or EC public key of that label as a key spec. */
    public KeySpec readPublicKeySpec(long aSessionID, String aLabel) throws PKCS11Exception, SmartCardException {
        long[] found = objeAra(aSessionID, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, CKO_PUBLIC_KEY),
                new CK_ATTRIBUTE(CKA_LABEL, aLabel.toCharArray()) });
        if (found.length == 0) {
            throw new SmartCardException("no public key labelled " + aLabel, null);
        }
        CK_ATTRIBUTE[] values = { new CK_ATTRIBUTE(CKA_KEY_TYPE) };
        getAttributeValue(aSessionID, found[0], values);
        if (values[0].getLong() == CKK_RSA) {
            values = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_MODULUS), new CK_ATTRIBUTE(CKA_PUBLIC_EXPONENT) };
            getAttributeValue(aSessionID, found[0], values);
            return new RSAPublicKeySpec(values[0].getBigInteger(), values[1].getBigInteger());
        }
        values = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_EC_PARAMS), new CK_ATTRIBUTE(CKA_EC_POINT) };
        getAttributeValue(aSessionID, found[0], values);
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(values[0].getByteArray());
            byte[] octets = values[1].getByteArray();
            // a DER OCTET STRING around the uncompressed point 04 || X || Y
            int start = 2 + ((octets[1] & 0x80) != 0 ? octets[1] & 0x7f : 0) + 1;
            int size = (octets.length - start) / 2;
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(octets, start, start + size)),
                    new BigInteger(1, Arrays.copyOfRange(octets, start + size, octets.length)));
            return new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class));
        } catch (Exception e) {
            throw new SmartCardException(e.getMessage(), e);
        }
    }

    /** Joins a private key to its certificate: the SHA-1 of the certificate's public key. */
    private static byte[] keyId(X509Certificate aCert) throws ESYAException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(aCert.getPublicKey().getEncoded());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new ESYAException(e);
        }
    }
}
