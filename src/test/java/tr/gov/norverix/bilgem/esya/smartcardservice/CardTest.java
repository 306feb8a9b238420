/*
 * Exercises card operations against a SoftHSM2 token in three ways: the remote card through an
 * authenticated ServerSideSocketHandler, SmartCardSessionHandler directly, and the session manager
 * closing sessions by connection and by idleness. Remote calls name the method with its parameter
 * types and pass the arguments. Public keys are read back as X.509 encoded bytes to check what the
 * card holds. Each test works in the first slot that getTokenPresentSlotList returns and logs in
 * with PIN.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import static org.junit.Assert.*;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;
import static tr.gov.norverix.bilgem.esya.smartcardservice.TestSupport.*;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.List;

import org.java_websocket.WebSocket;
import org.junit.Test;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;
import tr.gov.norverix.bilgem.esya.smartcardservice.smartcard.SmartCardSessionManager;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.crypto.alg.AsymmetricAlg;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec.ECPublicKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;

/** Card operations on the SoftHSM2 test token. */
public class CardTest {

    /**
     * These are the declared types of the (session, label) methods, such as login and
     * readPublicKeyByte.
     */
    private static final Class[] SESSION_LABEL = { long.class, String.class };

    @Test
    public void remoteSmartCardWorksTheToken() throws Exception {
        ServerSideSocketHandler handler = authenticated();
        long card = id(newInstance(handler, RemoteSmartCard.class, new Class[] { String.class }, "SOFTHSM2"));
        long slot = ((long[]) call(handler, card, "getTokenPresentSlotList", new Class[0]))[0];
        long session = (Long) call(handler, card, "openSession", new Class[] { long.class }, slot);
        call(handler, card, "login", SESSION_LABEL, session, PIN);
        // The second login must not fail, even though the session is already logged in.
        call(handler, card, "login", SESSION_LABEL, session, PIN);

        Class[] generate = { long.class, String.class, ECGenParameterSpec.class, boolean.class, boolean.class };
        call(handler, card, "createKeyPairEC", generate, session, "gen-ec", new ECGenParameterSpec("secp256r1"),
                true, false);
        // The same type array serves the RSA call once its third type is swapped; the swap happens
        // only after the EC call has returned.
        generate[2] = RSAKeyGenParameterSpec.class;
        call(handler, card, "createKeyPairRSA", generate, session, "gen-rsa",
                new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), true, true);
        PublicKey ec = publicKey(handler, card, session, "gen-ec", "EC");
        // secp256r1 has a 256-bit field and the RSA pair was requested with a 2048-bit modulus, so
        // these sizes show that each spec reached the card.
        assertEquals(256, ((ECPublicKey) ec).getParams().getCurve().getField().getFieldSize());
        assertEquals(2048, ((RSAPublicKey) publicKey(handler, card, session, "gen-rsa", "RSA")).getModulus()
                .bitLength());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        PublicKey ecImported = generator.generateKeyPair().getPublic();
        call(handler, card, "importECPublicKey", new Class[] { long.class, ECPublicKeyTemplate.class }, session,
                new ECPublicKeyTemplate("pub-ec", (ECPublicKey) ecImported));
        // An imported key read back by its label must equal the original key.
        assertEquals(ecImported, publicKey(handler, card, session, "pub-ec", "EC"));
        PublicKey rsaImported = new ECertificate(resource("root.cer")).asX509Certificate().getPublicKey();
        call(handler, card, "importRSAPublicKey", new Class[] { long.class, RSAPublicKeyTemplate.class }, session,
                new RSAPublicKeyTemplate("pub-rsa", (RSAPublicKey) rsaImported));
        assertEquals(rsaImported, publicKey(handler, card, session, "pub-rsa", "RSA"));

        byte[] cert = resource("root.cer");
        call(handler, card, "importCertificate", new Class[] { long.class, String.class, byte[].class }, session,
                "cert-only", cert);
        Class[] importBoth = { long.class, String.class, String.class, AsymmetricAlg.class, byte[].class,
                byte[].class };
        call(handler, card, "importCertificateAndKey", importBoth, session, "cert-a", "key-a", AsymmetricAlg.RSA,
                resource("root.key.p8"), cert);
        // Swapping the last type to X509Certificate selects the other importCertificateAndKey
        // overload for the second pair.
        importBoth[5] = X509Certificate.class;
        call(handler, card, "importCertificateAndKey", importBoth, session, "cert-b", "key-b", AsymmetricAlg.RSA,
                resource("root.key.p8"), new ECertificate(cert).asX509Certificate());
        // Each label, whether of a certificate or a key, must name exactly one object found by
        // CKA_LABEL.
        for (String label : new String[] { "cert-only", "cert-a", "key-a", "cert-b", "key-b" }) {
            assertEquals(label, 1, find(handler, card, session, new CK_ATTRIBUTE(CKA_LABEL, label.toCharArray())));
        }

        // The session opened through the remote card is used here directly, through a second
        // SmartCard and the card type's PKCS11 object, so the test depends on both reaching the
        // same module session.
        SmartCard smartCard = new SmartCard(CardType.SOFTHSM2);
        // Creates a generic secret key with CKA_SIGN set and a 32-byte value, the kind of key that
        // getHMACKeyLabels is expected to list.
        CardType.SOFTHSM2.getCardTemplate().getPKCS11Ops().getmPKCS11().C_CreateObject(session, new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY), new CK_ATTRIBUTE(CKA_KEY_TYPE, CKK_GENERIC_SECRET),
                new CK_ATTRIBUTE(CKA_TOKEN, true), new CK_ATTRIBUTE(CKA_SIGN, true),
                new CK_ATTRIBUTE(CKA_VALUE, new byte[32]), new CK_ATTRIBUTE(CKA_LABEL, "hmac".toCharArray()) });
        assertTrue(((List) call(handler, card, "getHMACKeyLabels", new Class[] { long.class }, session))
                .contains("hmac"));

        // Takes the first object labelled pub-ec, which is the EC public key imported above.
        long key = smartCard.objeAra(session, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(CKA_LABEL,
                "pub-ec".toCharArray()) })[0];
        call(handler, card, "setObjectAttribute", new Class[] { long.class, long.class, CK_ATTRIBUTE.class },
                session, key, new CK_ATTRIBUTE(CKA_LABEL, "renamed".toCharArray()));
        // After the label change, the same key must be readable under the new label.
        assertEquals(ecImported, publicKey(handler, card, session, "renamed", "EC"));

        call(handler, card, "closeSession", new Class[] { long.class }, session);
        // Once the session is closed, asking for its info must throw PKCS11Exception.
        try {
            smartCard.getSessionInfo(session);
            fail("the session is still open");
        } catch (PKCS11Exception expected) {
        }
    }

    private static PublicKey publicKey(ServerSideSocketHandler handler, long card, long session, String label,
                                       String algorithm) throws Exception {
        // readPublicKeyByte returns X.509 encoded bytes, which KeyFactory turns back into a key of
        // the given algorithm.
        byte[] encoded = (byte[]) call(handler, card, "readPublicKeyByte", SESSION_LABEL, session, label);
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static int find(ServerSideSocketHandler handler, long card, long session, CK_ATTRIBUTE attribute)
            throws Exception {
        // The (Object) cast passes the template array as one argument; without it, the
        // CK_ATTRIBUTE[] would be taken as the varargs array itself.
        return ((long[]) call(handler, card, "objeAra", new Class[] { long.class, CK_ATTRIBUTE[].class }, session,
                (Object) new CK_ATTRIBUTE[] { attribute })).length;
    }

    @Test
    public void terminalListNamesTheVirtualReaders() throws Exception {
        String[] terminals = new RemoteSmartCard(CardType.SOFTHSM2).terminalList();
        // If no terminal name contains Virtual PCD, the failure message lists every name.
        assertTrue(String.join(", ", terminals), String.join(", ", terminals).contains("Virtual PCD"));
    }

    @Test
    public void sessionHandlerSignsWithTheKeyOfTheCertificate() throws Exception {
        RemoteSmartCard card = new RemoteSmartCard(CardType.SOFTHSM2);
        long slot = card.getTokenPresentSlotList()[0];
        long session = card.openSession(slot);
        SmartCardSessionHandler handler = new SmartCardSessionHandler(3, CardType.SOFTHSM2, slot, session, card);
        handler.login(PIN);
        // The second login goes through the CKR_USER_ALREADY_LOGGED_IN path and must not throw.
        handler.login(PIN);
        X509Certificate cert = new ECertificate(resource("root.cer")).asX509Certificate();
        card.importCertificateAndKey(session, "sign-cert", "sign-key", AsymmetricAlg.RSA, resource("root.key.p8"),
                cert);
        // The imported certificate must be the first signature certificate found, which requires
        // its key usage to allow signing.
        List<byte[]> certificates = handler.readSignatatureCertificates();
        assertFalse(certificates.isEmpty());
        assertArrayEquals(cert.getEncoded(), certificates.get(0));

        // The serial is passed in BigInteger.toByteArray form, the same form that signData
        // compares against.
        byte[] signature = handler.signData(cert.getSerialNumber().toByteArray(), "data".getBytes(), "test");
        // The key is RSA, so signData used CKM_SHA256_RSA_PKCS, which SHA256withRSA verifies.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signature));
        try {
            // Serial 10 matches no certificate here, so signData must throw.
            handler.signData(BigInteger.TEN.toByteArray(), "data".getBytes(), "test");
            fail("signed for a serial number that no certificate has");
        } catch (tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException expected) {
        }
        handler.closeSession();
    }

    @Test
    public void sessionManagerClosesSessionsByConnectionAndIdleness() throws Exception {
        SmartCard card = new SmartCard(CardType.SOFTHSM2);
        long slot = card.getTokenPresentSlotList()[0];
        SmartCardSessionManager manager = SmartCardSessionManager.getInstance();
        long[] sessions = new long[3];
        for (int i = 0; i < sessions.length; i++) {
            sessions[i] = card.openSession(slot);
            // The handlers get ids 100, 101 and 102.
            manager.add(sessions[i], new SmartCardSessionHandler(100 + i, CardType.SOFTHSM2, slot, sessions[i],
                    card));
        }
        // A proxy connection whose hashCode is 100 and whose other methods return null.
        WebSocket connection = (WebSocket) java.lang.reflect.Proxy.newProxyInstance(
                WebSocket.class.getClassLoader(), new Class[] { WebSocket.class },
                (proxy, method, args) -> method.getName().equals("hashCode") ? 100 : null);
        // Only the handler with id 100 matches, so only the first session closes.
        manager.removeWebSocketSessionObjects(connection);
        assertClosed(card, sessions[0], true);
        assertClosed(card, sessions[1], false);

        // Ages the second session by eleven minutes through the shared Calendar. The test expects
        // that to count as idle, while the untouched third session does not.
        manager.get(sessions[1]).getLastAccessTime().add(Calendar.MINUTE, -11);
        manager.invalidateOldSessions();
        assertNull(manager.get(sessions[1]));
        assertClosed(card, sessions[1], true);
        assertNotNull(manager.get(sessions[2]));
        assertClosed(card, sessions[2], false);

        // removeAll closes the sessions still held; a remove afterwards must leave no handler for
        // that id.
        manager.removeAll();
        assertClosed(card, sessions[2], true);
        manager.remove(sessions[2]);
        assertNull(manager.get(sessions[2]));
    }

    /**
     * A session counts as closed when getSessionInfo throws PKCS11Exception.
     */
    private static void assertClosed(SmartCard card, long session, boolean closed) {
        try {
            card.getSessionInfo(session);
            assertFalse("session " + session + " is open", closed);
        } catch (PKCS11Exception e) {
            assertTrue("session " + session + " is closed", closed);
        }
    }
}
