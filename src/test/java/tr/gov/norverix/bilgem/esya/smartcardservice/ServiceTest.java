/*
 * Checks the service both end to end and in parts: a real server answering text with nonces, the
 * nonce handshake that must pass before a card object can be created, the remote object commands
 * and their failures, and the version string. Remote objects are made and called through
 * ServerSideSocketHandler, whose answers are SocketResponse objects.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import static org.junit.Assert.*;
import static tr.gov.norverix.bilgem.esya.smartcardservice.TestSupport.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

import tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon.SCServiceAuthenticationVerifier;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.DesctructInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceWithFactorySocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SmartCardServiceException;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketExceptionResponse;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;

public class ServiceTest {

    @Test
    public void serverAnswersEachTextWithAFreshNonce() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is then released so the server
        // can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SmartCardWebSocketServer server = new SmartCardWebSocketServer(port);
        server.start();
        // start returns before the server listens, so the test probes the port up to 100 times, 50
        // ms apart, for about five seconds.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(tries < 100);
                Thread.sleep(50);
            }
        }
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port + "/")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { answers.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception ex) { }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        client.send("hello");
        client.send("hello");
        String first = answers.poll(5, TimeUnit.SECONDS);
        String second = answers.poll(5, TimeUnit.SECONDS);
        // The client and server stop before the assertions, so a failed check leaves nothing
        // running.
        client.closeBlocking();
        server.stop();
        assertNotNull(second);
        assertNotEquals(first, second);
    }

    @Test
    public void textMessageAnswersAFreshNonce() {
        ServerSideSocketHandler handler = new ServerSideSocketHandler(7);
        String nonce = handler.handleMessage("anything");
        // 44 is the Base64 length of 32 bytes: 11 groups of 4 characters, with the last group
        // padded.
        assertEquals(44, nonce.length());
        assertNotEquals(nonce, handler.handleMessage("anything"));
    }

    @Test
    public void authenticationGuardsObjectCreation() throws Exception {
        ServerSideSocketHandler handler = new ServerSideSocketHandler(2);
        Class[] name = { String.class };
        Object refused = newInstance(handler, RemoteSmartCard.class, name, "SOFTHSM2");
        // Before authentication, a RemoteSmartCard request comes back as a SocketExceptionResponse
        // holding a SmartCardServiceException.
        assertTrue(((SocketExceptionResponse) refused).getException() instanceof SmartCardServiceException);

        long verifier = id(newInstance(handler, SCServiceAuthenticationVerifier.class, new Class[0]));
        Class[] bytes = { byte[].class };
        try {
            // No nonce has been given yet, so authenticate must refuse before it checks any bytes.
            call(handler, verifier, "authenticate", bytes, (Object) new byte[256]);
            fail("authenticated before a nonce was given");
        } catch (SmartCardServiceException expected) {
        }
        String nonce = (String) call(handler, verifier, "getAuthenticationNonce", new Class[0]);
        // The signature is made with the root key and covers the nonce's UTF-8 bytes, which is
        // what authenticate checks.
        byte[] signature = sign(rootKey(), nonce.getBytes(StandardCharsets.UTF_8));
        try {
            call(handler, verifier, "authenticate", bytes, (Object) sign(rootKey(), "other".getBytes()));
            fail("a signature of other data was accepted");
        } catch (SmartCardServiceException expected) {
        }
        // A rejected signature leaves the verifier unverified.
        assertFalse((Boolean) call(handler, verifier, "isAuthenticationNonceVerified", new Class[0]));
        call(handler, verifier, "authenticate", bytes, (Object) signature);
        // After a valid signature, the same request succeeds and names the created class.
        assertEquals(RemoteSmartCard.class,
                ((tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketResponse) newInstance(
                        handler, RemoteSmartCard.class, name, "SOFTHSM2")).getObjectClass());
    }

    @Test
    public void remoteObjectCommands() throws Exception {
        ServerSideSocketHandler handler = authenticated();
        // CardType is allowed first, so the factory command may create it through getCardType.
        RemoteClassHandler.addToAllowedClassList(CardType.class);
        long cardType = id(handler.runOnCommand(new NewInstanceWithFactorySocketCommand(
                CardType.class.getName(), "getCardType", new Object[] { "SOFTHSM2" })));
        assertEquals("SOFTHSM2", call(handler, cardType, "toString", new Class[0]));

        long card = id(newInstance(handler, RemoteSmartCard.class, new Class[] { CardType.class },
                CardType.SOFTHSM2));
        assertTrue(((long[]) call(handler, card, "getTokenPresentSlotList", new Class[0])).length > 0);
        // Destroying the card makes a later call on its id an error answer.
        handler.runOnCommand(new DesctructInstanceSocketCommand(card));
        assertErrorAnswer(handler.runOnCommand(new tr.gov.norverix.bilgem.esya.smartcardservice.common
                .MethodCallSocketCommand(card, "getTokenPresentSlotList", new Class[0], new Object[0])));

        // An unknown class name fails through both creation commands. StringBuilder and Integer
        // are not allowed classes, so requests for them fail too.
        assertErrorAnswer(handler.runOnCommand(
                new NewInstanceSocketCommand(null, "no.such.Card", new Class[0], new Object[0])));
        assertErrorAnswer(handler.runOnCommand(new NewInstanceWithFactorySocketCommand(
                "no.such.Card", "create", new Object[0])));
        assertErrorAnswer(newInstance(handler, StringBuilder.class, new Class[0]));
        assertErrorAnswer(handler.runOnCommand(new NewInstanceWithFactorySocketCommand(
                Integer.class.getName(), "valueOf", new Object[] { 1 })));
    }

    private static void assertErrorAnswer(Object response) {
        // The failure message shows what came back instead of an error answer.
        assertTrue(String.valueOf(response), response instanceof SocketExceptionResponse);
    }

    @Test
    public void versionInfoComesFromTheBuild() {
        // getVersionInfoStr joins the configured name and version with a space.
        assertEquals("Smart Card Service 1.0.0", new VersionInfoHelper().getVersionInfoStr());
    }
}
