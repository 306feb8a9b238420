/*
 * Declares the card operations added on top of ISmartCard: certificate and key import, public key
 * import and read-back, key pair generation, object attribute changes, HMAC key labels and
 * terminal names. Each card method takes the PKCS#11 session handle that the caller opened first.
 * CardTest reaches them through remote method calls that name each method with its declared
 * parameter types.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.crypto.alg.AsymmetricAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.ISmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec.ECPublicKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/** The card operations that the service adds for its remote clients. */
public interface IRemoteSmartCard extends ISmartCard {

    /**
     * CardTest expects the label of a generic secret key with CKA_SIGN set to appear in this list.
     */
    List<String> getHMACKeyLabels(long session) throws PKCS11Exception;

    /**
     * CardTest changes an object's CKA_LABEL this way and then finds the same key under its new
     * label.
     */
    void setObjectAttribute(long session, long keyObject, CK_ATTRIBUTE attribute) throws PKCS11Exception;

    /**
     * The two overloads differ only in how the certificate arrives, as an X509Certificate here or
     * as encoded bytes below, so a remote caller picks one by the parameter types it sends.
     */
    void importCertificateAndKey(long aSessionID, String aCertLabel, String aKeyLabel, AsymmetricAlg alg,
                                 byte[] rgbKey, X509Certificate aCert) throws ESYAException;

    void importCertificateAndKey(long aSessionID, String aCertLabel, String aKeyLabel, AsymmetricAlg alg,
                                 byte[] rgbKey, byte[] rgbCert) throws ESYAException;

    void importCertificate(long aSessionID, String aCertLabel, byte[] rgbCert) throws ESYAException;

    void importECPublicKey(long session, ECPublicKeyTemplate keyTemplate) throws PKCS11Exception;

    void importRSAPublicKey(long session, RSAPublicKeyTemplate keyTemplate) throws PKCS11Exception;

    String[] terminalList() throws ESYAException;

    /**
     * CardTest decodes the returned bytes with X509EncodedKeySpec, for both EC and RSA keys.
     */
    byte[] readPublicKeyByte(long session, String aLabel) throws PKCS11Exception, SmartCardException, CryptoException;

    void createKeyPairEC(long session, String aLabel, ECGenParameterSpec algorithmParameterSpec, boolean isSign,
                         boolean isEncrypt) throws PKCS11Exception, SmartCardException, IOException;

    void createKeyPairRSA(long session, String aLabel, RSAKeyGenParameterSpec algorithmParameterSpec, boolean isSign,
                          boolean isEncrypt) throws PKCS11Exception, SmartCardException, IOException;
}
