/*
 * Builds the commands a test client would send to a ServerSideSocketHandler, and unwraps the
 * handler's answers. newInstance creates a remote object, and id reads that object's id from the
 * answer. call invokes methods on that id: it unwraps an ObjectSocketResponse and rethrows any
 * SocketExceptionResponse. authenticated chains these steps. It creates an
 * SCServiceAuthenticationVerifier, fetches its nonce and sends back the nonce signed with the root
 * key read from the classpath. Later calls on the returned handler then go through that
 * authenticated handler.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon.SCServiceAuthenticationVerifier;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.MethodCallSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.ObjectSocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketExceptionResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketResponse;
import tr.gov.norverix.uekae.esya.asn.util.AsnIO;

/** Helpers of the tests: commands as a client sends them, and the test token's settings. */
class TestSupport {

    /**
     * Null when the token.pin system property is not set.
     */
    static final String PIN = System.getProperty("token.pin");

    static byte[] resource(String name) throws Exception {
        return AsnIO.streamOku(TestSupport.class.getClassLoader().getResourceAsStream(name));
    }

    static PrivateKey rootKey() throws Exception {
        // Reads the classpath resource root.key.p8 as an unencrypted PKCS#8 RSA private key.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(resource("root.key.p8")));
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        // SHA256withRSA hashes the data with SHA-256 and signs it with PKCS#1 v1.5 padding, so the
        // key must be an RSA key.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static SocketResponse newInstance(ServerSideSocketHandler handler, Class type, Class[] types, Object... args)
            throws Exception {
        // The class is sent both as a Class and by its name.
        return handler.runOnCommand(new NewInstanceSocketCommand(type, type.getName(), types, args));
    }

    static long id(SocketResponse response) {
        // Only a NewInstanceSocketResponse carries an id; any other answer, such as an exception
        // response, fails here with ClassCastException.
        return ((NewInstanceSocketResponse) response).getObjId();
    }

    /** Calls a method of a remote object; an exception that it answers is thrown. */
    static Object call(ServerSideSocketHandler handler, long id, String method, Class[] types, Object... args)
            throws Exception {
        SocketResponse response = handler.runOnCommand(new MethodCallSocketCommand(id, method, types, args));
        // A method's result arrives wrapped in an ObjectSocketResponse; any other response is
        // itself taken as the result, so an exception answer reaches the check below whether it
        // comes wrapped or bare.
        Object result = response instanceof ObjectSocketResponse ? ((ObjectSocketResponse) response).getObject()
                : response;
        if (result instanceof SocketExceptionResponse) {
            throw ((SocketExceptionResponse) result).getException();
        }
        return result;
    }

    /** A connection's handler whose client signed the nonce with the root certificate's key. */
    static ServerSideSocketHandler authenticated() throws Exception {
        ServerSideSocketHandler handler = new ServerSideSocketHandler(1);
        // The verifier lives on this handler, and the calls below address it by the returned id.
        long verifier = id(newInstance(handler, SCServiceAuthenticationVerifier.class, new Class[0]));
        // The nonce is fetched before authenticate because the signature sent is over its UTF-8
        // bytes; a nonce of "abc" would be signed as the bytes 0x61 0x62 0x63.
        String nonce = (String) call(handler, verifier, "getAuthenticationNonce", new Class[0]);
        call(handler, verifier, "authenticate", new Class[] { byte[].class },
                (Object) sign(rootKey(), nonce.getBytes(StandardCharsets.UTF_8)));
        return handler;
    }
}
