/*
 * Wraps one open PKCS#11 session on a card, together with the id of the connection that opened it,
 * and does the signing work in that session: login, reading the certificates that allow
 * signatures, and signing with the private key that matches a certificate. Both signData and
 * readSignatatureCertificates go through readCertificates, which, like login, refreshes
 * lastAccessTime. closeSession ends the session and only logs a failure.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA_SHA256;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_SHA256_RSA_PKCS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;

/** A card session that a connection opened, with the card work done in it. */
public class SmartCardSessionHandler {

    private static Logger logger = LoggerFactory.getLogger(SmartCardSessionHandler.class);

    /**
     * CardTest expects the session manager to close a handler whose id equals the closing
     * connection's hashCode.
     */
    private final Integer webSocketId;
    private final CardType cardType;
    private final long slot;
    private final long session;
    private final SmartCard smartCard;
    /**
     * Set at creation and renewed by login and readCertificates. CardTest ages it to make the
     * session look idle.
     */
    private Calendar lastAccessTime = Calendar.getInstance();

    public SmartCardSessionHandler(Integer webSocketId, CardType cardType, long slot, long session,
                                   SmartCard smartCard) {
        this.webSocketId = webSocketId;
        this.cardType = cardType;
        this.slot = slot;
        this.session = session;
        this.smartCard = smartCard;
    }

    public Integer getWebSocketId() {
        return webSocketId;
    }

    /** The time of the last use of the session. */
    public Calendar getLastAccessTime() {
        // Returns the handler's own Calendar, not a copy, so changing it moves the handler's last
        // access time; CardTest relies on this.
        return lastAccessTime;
    }

    public void closeSession() {
        try {
            smartCard.closeSession(session);
        } catch (PKCS11Exception e) {
            logger.warn("closing session {} of {} slot {}: {}", session, cardType, slot, e.getMessage());
        }
    }

    /** Logs the user in; a session already logged in stays so. */
    public void login(String pin) throws PKCS11Exception {
        lastAccessTime = Calendar.getInstance();
        try {
            smartCard.login(session, pin);
        } catch (PKCS11Exception e) {
            // CKR_USER_ALREADY_LOGGED_IN is swallowed so that a repeated login succeeds; any other
            // error, such as a wrong PIN, propagates.
            if (e.getErrorCode() != PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN) {
                throw e;
            }
        }
    }

    /** The values of the token's certificates whose key usage allows digital signature or non-repudiation. */
    public List<byte[]> readSignatatureCertificates() throws PKCS11Exception, ESYAException {
        List<byte[]> signatureCertificates = new ArrayList<>();
        for (CK_ATTRIBUTE[] certificate : readCertificates()) {
            byte[] value = certificate[0].getByteArray();
            // Each value is parsed as an X.509 certificate. getKeyUsage returns null when there is
            // no key usage extension, and such certificates are skipped.
            boolean[] keyUsage = new ECertificate(value).asX509Certificate().getKeyUsage();
            // Index 0 is digitalSignature and index 1 is nonRepudiation, so a certificate with
            // either bit counts.
            if (keyUsage != null && (keyUsage[0] || keyUsage[1])) {
                signatureCertificates.add(value);
            }
        }
        return signatureCertificates;
    }

    /** Signs with SHA-256 and the private key that has the CKA_ID of the certificate of that serial number. */
    public byte[] signData(byte[] serial, byte[] data, String certInfo) throws PKCS11Exception, ESYAException {
        logger.info("signing with the certificate of {}", certInfo);
        for (CK_ATTRIBUTE[] certificate : readCertificates()) {
            ECertificate cert = new ECertificate(certificate[0].getByteArray());
            // BigInteger.toByteArray gives minimal two's-complement bytes, so the caller's serial
            // must be in that form: serial 10 is the single byte 0x0A, and serial 128 is 0x00
            // 0x80.
            if (!Arrays.equals(cert.asX509Certificate().getSerialNumber().toByteArray(), serial)) {
                continue;
            }
            // The private key sought is the one whose CKA_ID equals the certificate's CKA_ID.
            long[] keys = smartCard.objeAra(session, new CK_ATTRIBUTE[] {
                    new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY), new CK_ATTRIBUTE(CKA_ID, certificate[1].pValue) });
            if (keys.length == 0) {
                // The first certificate with the serial decides: if it has no matching private
                // key, the loop ends and the exception below is thrown.
                break;
            }
            CK_ATTRIBUTE[] keyType = { new CK_ATTRIBUTE(CKA_KEY_TYPE) };
            smartCard.getAttributeValue(session, keys[0], keyType);
            // An RSA key signs with CKM_SHA256_RSA_PKCS and any other key type gets
            // CKM_ECDSA_SHA256. Both mechanisms hash the data themselves, so data is the raw
            // message.
            long mechanism = keyType[0].getLong() == CKK_RSA ? CKM_SHA256_RSA_PKCS : CKM_ECDSA_SHA256;
            PKCS11 pkcs11 = cardType.getCardTemplate().getPKCS11Ops().getmPKCS11();
            // SignInit must come before Sign. Both go straight to the card type's PKCS11 wrapper
            // and use the first matching key.
            pkcs11.C_SignInit(session, new CK_MECHANISM(mechanism), keys[0]);
            return pkcs11.C_Sign(session, data);
        }
        throw new SmartCardException("no certificate with a private key for that serial number", null);
    }

    /** The CKA_VALUE and CKA_ID of each certificate on the token. */
    private List<CK_ATTRIBUTE[]> readCertificates() throws PKCS11Exception {
        lastAccessTime = Calendar.getInstance();
        List<CK_ATTRIBUTE[]> certificates = new ArrayList<>();
        for (long object : smartCard.objeAra(session,
                new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE) })) {
            // CKA_VALUE comes first and CKA_ID second, and the callers read them by these indexes.
            CK_ATTRIBUTE[] values = { new CK_ATTRIBUTE(CKA_VALUE), new CK_ATTRIBUTE(CKA_ID) };
            smartCard.getAttributeValue(session, object, values);
            certificates.add(values);
        }
        return certificates;
    }
}
