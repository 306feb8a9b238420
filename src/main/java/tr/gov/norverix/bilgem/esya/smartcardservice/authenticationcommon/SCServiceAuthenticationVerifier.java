package tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;

import tr.gov.norverix.bilgem.esya.smartcardservice.common.SmartCardServiceException;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.util.Base64;

/** Proves a client: it must sign the last nonce given with the root certificate's key. */
public class SCServiceAuthenticationVerifier {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final X509Certificate rootCert;
    private String nonce;
    private boolean verified;

    public SCServiceAuthenticationVerifier(ECertificate rootCert) {
        this.rootCert = rootCert.asX509Certificate();
    }

    /** A fresh random nonce, which replaces the one given before. */
    public synchronized String getAuthenticationNonce() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        nonce = Base64.encode(random);
        return nonce;
    }

    /** Checks the signature of the nonce's UTF-8 bytes with the root certificate's key and algorithm. */
    public synchronized void authenticate(byte[] signature) throws SmartCardServiceException {
        if (nonce == null) {
            throw new SmartCardServiceException("no authentication nonce was given");
        }
        boolean valid;
        try {
            Signature verifier = Signature.getInstance(rootCert.getSigAlgName());
            verifier.initVerify(rootCert.getPublicKey());
            verifier.update(nonce.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(signature);
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw new SmartCardServiceException("the nonce's signature is not valid");
        }
        verified = true;
    }

    public synchronized boolean isAuthenticationNonceVerified() {
        return verified;
    }
}
