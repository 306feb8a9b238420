/*
 * Serves one web-socket client of a smart-card service. Text messages enter through handleMessage,
 * and dispatchRequest routes them by prefix to a handler for authentication, card listing,
 * sessions, signing or parameter storage. Any other message is taken as a serialized SocketCommand
 * and run through a RemoteClassHandler that is created when first needed. Card operations need the
 * verifier, which is built from a root certificate, to report a verified nonce. A stored PIN and
 * payload replace placeholder arguments in later method calls, and lastAccess, refreshed on each
 * message and command, drives the ten-minute isTimeout check.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon.SCServiceAuthenticationVerifier;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.DesctructInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.MethodCallSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceWithFactorySocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.ObjectSocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SmartCardServiceException;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketExceptionResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.smartcard.SmartCardSessionManager;
import tr.gov.norverix.bilgem.esya.smartcardservice.util.ObjectConvertUtil;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.util.Base64;
import tr.gov.norverix.uekae.esya.api.common.util.bag.Pair;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartOp;
import tr.gov.norverix.uekae.esya.asn.util.AsnIO;

public class ServerSideSocketHandler {

	private static Logger logger = LoggerFactory
			.getLogger(ServerSideSocketHandler.class);

	// 10 min
	public final static int timeoutMillis = 10 * 60 * 1000;

	// protocol and message strings, stored encoded and decoded at class load
	private static final String[] STRINGS;

	static {
		// Each entry goes through decode in the loop below, and the code reads entries only by
		// index, so inserting or reordering entries changes which text every STRINGS[n] lookup
		// gets.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// STRINGS has the same length as encoded, and slot i holds the decoded form of entry i.
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}
	
	/**
	 * Passed to every SmartCardSessionHandler that openSmartCardSession creates.
	 */
	Integer webSocketId;
	/**
	 * Created lazily by ensureRemoteHandler, and clear() empties its object map without discarding
	 * it.
	 */
	RemoteClassHandler remoteHandler;

	/**
	 * Assigned only in the constructor, and it stays null if reading or parsing the root
	 * certificate throws, because those exceptions are only logged.
	 */
	SCServiceAuthenticationVerifier authVerifier;
    /**
     * Set by storeParameter and copied into matching String arguments in runOnCommand; while it is
     * empty, such calls return an exception response instead.
     */
    private String pin="";
    /**
     * Set by storeParameter and copied, as bytes, into matching byte[] arguments in runOnCommand;
     * while it is empty, such calls return an exception response.
     */
    private String payload="";
	
	// time of the last command, checked by isTimeout()
	Calendar lastAccess = Calendar.getInstance();

	/**
	 * XORs each character with keyAt(index). Because XOR with the same value undoes itself,
	 * applying decode twice returns the input, and the result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ keyAt(index));
		}
		return new String(chars).intern();
	}

	/**
	 * The key repeats with period five, so indexes 0, 5 and 10 share case 0; for example index 7
	 * gives 7 % 5 = 2 and takes case 2, and index 9 falls to the default.
	 */
	private static int keyAt(int index) {
		switch (index % 5) {
			case 0:
				return 71;
			case 1:
				return 127;
			case 2:
				return 4;
			case 3:
				return 18;
			default:
				return 59;
		}
	}
    
    /**
	 * @return the webSocketId
	 */
	public Integer getWebSocketId() {
		return webSocketId;
	}

	/**
	 * @param webSocketId the webSocketId to set
	 */
	public void setWebSocketId(Integer webSocketId) {
		this.webSocketId = webSocketId;
	}


	/**
	 * Construction always completes: a failure while building the verifier is logged, and the
	 * handler is still returned.
	 */
	public ServerSideSocketHandler(int webSocketId) {
		this.webSocketId = webSocketId;
		try {
			byte[] value = readCACertValue();
			authVerifier = new SCServiceAuthenticationVerifier(new ECertificate(value));
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (ESYAException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}

	/**
	 * Loads the classpath resource named by Settings and reads it whole with AsnIO.streamOku; the
	 * stream is closed in finally, and a failure while closing is printed rather than thrown.
	 */
	public byte[] readCACertValue() throws IOException {
		byte[] rootCert = null;

		InputStream is = null;
		try {
			String rootCertFileName = Settings.getInstance()
					.getRootCertFileName();

			is = this.getClass().getClassLoader()
					.getResourceAsStream(rootCertFileName);

			rootCert = AsnIO.streamOku(is);

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rootCert;
	}

	/**
	 * Lazy creation passes the verifier that the constructor built to the remote handler, so both
	 * share one authentication state.
	 */
	private void ensureRemoteHandler() {
		if (remoteHandler == null) {
			remoteHandler = new RemoteClassHandler(authVerifier);
		}
	}
	
	/**
	 * New-instance, factory and destroy commands go straight to the remote handler. Any other
	 * command is cast to MethodCallSocketCommand, so a different subtype throws
	 * ClassCastException. For two particular method names, arguments equal to a placeholder are
	 * replaced in the array from getArgs before callObjectMethod runs.
	 */
	public SocketResponse runOnCommand(SocketCommand socketCommand)
			throws InvocationTargetException, IllegalAccessException,
			NoSuchMethodException, InstantiationException {

		// The timestamp is refreshed before dispatch, so even a command that later fails counts as
		// activity for isTimeout.
		lastAccess = Calendar.getInstance();
		ensureRemoteHandler();

		if (socketCommand instanceof NewInstanceSocketCommand) {
			return remoteHandler.createObjectInstance(socketCommand);
		}

		if (socketCommand instanceof NewInstanceWithFactorySocketCommand) {
			return remoteHandler
					.createObjectInstanceWithFactory(socketCommand);
		}

		if (socketCommand instanceof DesctructInstanceSocketCommand) {
			return remoteHandler.destroyObject(socketCommand);
		}

		MethodCallSocketCommand methodCallSocketCommand = (MethodCallSocketCommand) socketCommand;

		String methodName = methodCallSocketCommand.getMethodName();

		// The method names and placeholders are chosen only by their index into STRINGS.
		if (STRINGS[13].equals(methodName)) {
			Object[] args = methodCallSocketCommand.getArgs();

			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof String) {
					if (STRINGS[14].equals(args[i])) {
						// With no PIN stored, the call is refused with an ObjectSocketResponse of
						// id 1 that wraps the exception, and the message ends in the length, which
						// is 0 here.
						if (pin.length() < 1) {
							SocketExceptionResponse ser = new SocketExceptionResponse(
									new SmartCardServiceException(
											STRINGS[15]
													+ pin.length()));
							return new ObjectSocketResponse(1L, ser);
						}
						// The loop keeps going after a match, so every argument equal to the
						// placeholder gets the PIN.
						args[i]= pin; //substitute PIN code
					}
				}
			}
		}
		else if(STRINGS[11].equals(methodName))
		{
			Object[] args = methodCallSocketCommand.getArgs();
			for (int i = 0; i < args.length; i++) {
                try {
                    // The placeholder is compared as bytes in the charset named by STRINGS[12]. If
                    // the charset is unsupported, the exception is caught for this argument alone,
                    // that argument stays unchanged, and the loop continues.
                    if(args[i] instanceof byte[] && Arrays.equals(STRINGS[10].getBytes(STRINGS[12]),(byte[]) args[i]))
                    {
                        if(payload.length() < 1)
                        {
                            SocketExceptionResponse ser = new SocketExceptionResponse(
                                    new SmartCardServiceException(
                                            STRINGS[16]
                                                    + payload.length()));
                            return new ObjectSocketResponse(1L, ser);
                        }

                        // The payload is encoded with the charset named by STRINGS[17], which is
                        // chosen separately from the charset used for the comparison.
                        args[i]= payload.getBytes(STRINGS[17]); //substitute payload
                    }

                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
		}
		return remoteHandler.callObjectMethod(socketCommand);
	}

    /**
     * Wraps the dispatch result between two fixed strings. If an exception reaches here, it is
     * replaced by a fixed prefix plus its localized message, so the caller always gets a framed
     * string.
     */
    public String handleMessage(String message)
    {

        lastAccess = Calendar.getInstance();
        String result = null;

        try {
                result = dispatchRequest(message);
        } catch (Exception e) {
                logger.error(e.getMessage(), e);
                result = STRINGS[22] + e.getLocalizedMessage();
        }

        return STRINGS[23] + result + STRINGS[21];
    }

    /**
     * Prefixes are tested with startsWith in a fixed order and the first match wins, so a prefix
     * that begins with an earlier one is never reached. Nonce and authenticate requests are served
     * directly, the eight card operations first check isAuthenticationNonceVerified, and any
     * unmatched message ends in processSerializedCommand.
     */
    private String dispatchRequest(String message)
                    throws NoSuchMethodException, InstantiationException,
                    IllegalAccessException, InvocationTargetException, IOException {

    try {
                if (message.startsWith(STRINGS[36])) {
                logger.trace(STRINGS[24]);
                String nonce = authVerifier.getAuthenticationNonce();
                logger.trace(STRINGS[31] + nonce);
                return nonce;
            } else if (message.startsWith(STRINGS[35])) {
                return handleAuthenticate(message);
            }

            // This reply for an unauthenticated request is returned as plain text, while the
            // exception replies below are Base64-encoded.
            String authenticationNeeded = STRINGS[28];

            // the card operations below are only served after the nonce is verified
            if (message.startsWith(STRINGS[33])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return listCardTypes();

            } else if (message.startsWith(STRINGS[30])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return listPresentSlots(message);

            } else if (message.startsWith(STRINGS[37])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return listCardTypesAndSlots();

            } else if (message.startsWith(STRINGS[38])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return openSmartCardSession(message);

            } else if (message.startsWith(STRINGS[32])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return closeSmartCardSession(message);

            } else if (message.startsWith(STRINGS[27])) {
                if (!authVerifier.isAuthenticationNonceVerified()) {
                        return authenticationNeeded;
                }
                return listSignatureCertificates(message);

            } else if (message.startsWith(STRINGS[29])) {
                if (!authVerifier.isAuthenticationNonceVerified()) {
                        return authenticationNeeded;
                }
                return signWithCertificate(message);

            } else if (message.startsWith(STRINGS[40])) {
                    if (!authVerifier.isAuthenticationNonceVerified()) {
                            return authenticationNeeded;
                    }
                    return getVersionInfo(message);

            }

            if(message.startsWith(STRINGS[34]) ||
                    message.startsWith(STRINGS[41])
                    )
            {
                return storeParameter(message);
            }

            return processSerializedCommand(message);
    } catch (CryptoException cex) {
            // Each exception type gets its own prefix, and the text is encoded with the platform
            // default charset before Base64.
            return Base64.encode((STRINGS[26] + cex.getLocalizedMessage()).getBytes());
    } catch (PKCS11Exception spe) {
            // PKCS11 errors include the numeric error code just before the message.
            return Base64.encode((STRINGS[25] + spe.getErrorCode() + "" + spe.getLocalizedMessage()).getBytes());
    } catch (Exception e) {
            return Base64.encode((STRINGS[39] + e.getLocalizedMessage()).getBytes());
    }
    }

    /**
     * One prefix stores a substring of the message as the payload; every other message that
     * reaches this method stores its substring as the PIN. Both reply with a serialized
     * ObjectSocketResponse of id 1 that carries a confirmation string.
     */
    private String storeParameter(String message) throws Exception {

        try {

            if(message.startsWith(STRINGS[7])) {
                payload = message.substring(message.indexOf("") + 1);
                return ObjectConvertUtil.toString(new ObjectSocketResponse(1L,
                        STRINGS[8]));
            }
        } catch (Exception e) {
            // Rethrown unchanged, so dispatchRequest turns the exception into its Base64 reply.
            throw (e);
        }

        {
            // Overwrites any PIN stored earlier, and the new value is used on the next substituted
            // method call.
            pin = message.substring(message.indexOf("") + 1);

            return ObjectConvertUtil.toString(new ObjectSocketResponse(1L, STRINGS[9]));
        }
    }

    /**
     * The second token is decoded from Base64 and given to the verifier as the signature. A
     * SmartCardServiceException becomes a fixed prefix plus its message, and other exceptions
     * propagate to dispatchRequest.
     */
    public String handleAuthenticate(String message) {
                String rest = message.split("")[1];

                try {
                        byte[] signature = Base64.decode(rest);
                        authVerifier.authenticate(signature);
                        return "";

                } catch (SmartCardServiceException sc) {
                        return STRINGS[42]
                                        + sc.getMessage();
                }

    }

    /**
     * The message is not used, and the reply depends only on VersionInfoHelper.
     */
    private String getVersionInfo(String message) {
                    return new VersionInfoHelper().getVersionInfoStr();
    }

    /**
     * If the message decodes as Base64, the decoded text is deserialized and the reply is
     * Base64-encoded, so the client gets back the encoding it sent. A failure while deserializing
     * or running becomes a serialized SocketExceptionResponse, and if that cannot be serialized
     * either, a literal is returned.
     */
    private String processSerializedCommand(String message)
                    throws IOException, InvocationTargetException,
                    IllegalAccessException, NoSuchMethodException,
                    InstantiationException { // handle serialized and Base64
                                                                            // encoded commands also

    logger.trace(STRINGS[4] + message);

    String toClient = "";
    Object objectResponseFromServer;

    boolean clientBase64 = false;

    try {
            byte[] decodedBase64 = Base64.decode(message);
            // The decoded bytes are turned into text with the platform default charset.
            message = new String(decodedBase64);

            // Set only after decoding succeeded, so a plain message gets a plain reply.
            clientBase64 = true;
    } catch (Exception e) {
            // not Base64 encoded, the message is used as is
    }

    try {
            Object object = ObjectConvertUtil.toObject(message);

            // An object that is not a SocketCommand fails this cast, and the client gets that
            // failure as a SocketExceptionResponse.
            objectResponseFromServer = runOnCommand((SocketCommand) object);

            toClient = ObjectConvertUtil.toString(objectResponseFromServer);
    } catch (Exception e) {
            logger.error(STRINGS[3], e);

            SocketExceptionResponse ser = new SocketExceptionResponse(e);
            try {
                    toClient = ObjectConvertUtil.toString(ser);
            } catch (Exception e1) {
                    logger.error(STRINGS[2], e1);
                    return "";
            }
    }
    logger.trace(STRINGS[1] + toClient);

    if (clientBase64)
            toClient = Base64.encode(toClient.getBytes());
    return toClient;
    }

    /**
     * Tokens are, by index: 1 the session id, 2 the Base64 data, 3 the Base64 certificate, 4 the
     * Base64 certificate info and 5 the password. The certificate's serial number picks the
     * signing key, and the signature is returned as Base64.
     */
    private String signWithCertificate(String message)
                    throws UnsupportedEncodingException, PKCS11Exception, ESYAException,
                    CertificateException {


        String[] tokens = message.split("");

        long sessionId = Long.parseLong(tokens[1]);
        String bytesB64 = tokens[2];
        String certB64 = tokens[3];
        String certInfoB64 = tokens[4];
        String password = tokens[5];

        SmartCardSessionHandler sessHandler = SmartCardSessionManager.getInstance().get(sessionId);
        if (sessHandler == null) {
            return STRINGS[6];
        }

        // Login comes before the certificate is parsed, so a malformed certificate is found only
        // after a successful login.
        sessHandler.login(password);

        byte[] data = Base64.decode(certB64);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CertificateFactory fact = CertificateFactory.getInstance(STRINGS[5]);
        X509Certificate cer = (X509Certificate) fact.generateCertificate(bais);
        // toByteArray gives the minimal big-endian two's-complement form; for example, serial 255
        // becomes the two bytes 0x00 0xFF, because the leading zero keeps the value positive.
        BigInteger serial = cer.getSerialNumber();
        byte[] bytes = Base64.decode(bytesB64);
        String certInfo = new String(Base64.decode(certInfoB64));
        byte[] signData = sessHandler.signData(serial.toByteArray(), bytes, certInfo);

        return Base64.encode(signData);

    }

    /**
     * Lists the signature certificates of a session, only the qualified ones
     * if that is requested.
     */
    private String listSignatureCertificates(String message)
                    throws PKCS11Exception, ESYAException {

    String[] tokens = message.split("");

    // Boolean.valueOf is true only for "true", in any case, so any other value lists every
    // certificate.
    boolean listOnlyQualified = Boolean.valueOf(tokens[2]);

    long sessionId = Long.parseLong(tokens[1]);
    SmartCardSessionHandler sessHandler = SmartCardSessionManager.getInstance().get(sessionId);
    if (sessHandler == null)
            return STRINGS[20];

    List<byte[]> signatureCertificates = sessHandler
                    .readSignatatureCertificates();

    String certsInfo = "";

    // Each kept certificate adds its subject short title and its Base64 encoding, in the order
    // readSignatatureCertificates returns them.
    for (byte[] byteArr : signatureCertificates) {
            ECertificate cert = new ECertificate(byteArr);
            if (listOnlyQualified) {
                    if (!cert.isQualifiedCertificate()) {
                            continue;
                    }
            }
            String subjectCommonName = cert.getSubject().toShortTitle();

            String certB64 = Base64.encode(byteArr);
            certsInfo += subjectCommonName + ""
                            + certB64 + "";
    }

    return certsInfo;

    }

    /**
     * An unknown session id is ignored, and the same reply comes back either way.
     */
    private String closeSmartCardSession(String message) {
    String[] tokens = message.split("");

    long sessionId = Long.parseLong(tokens[1]);
    SmartCardSessionHandler sessHandler = SmartCardSessionManager.getInstance().get(sessionId);
    if (sessHandler != null) {
            sessHandler.closeSession();
    }

    return "";
    }

    /**
     * Token 1 is the card type name, with two substrings removed, and token 2 is the slot number.
     * The new session is registered under its session number, and that number is returned so that
     * later sign, list and close messages can name it.
     */
    private String openSmartCardSession(String message) throws PKCS11Exception,
                    IOException {

    String[] tokens = message.split("");
    String cardType = tokens[1].replace("", "").replace("", "");
    long slotNum = Long.parseLong(tokens[2]);

    CardType smartCardType = CardType.getCardTypeFromName(cardType);

    SmartCard smartCard = new SmartCard(smartCardType);

    long sessionNumber = smartCard.openSession(slotNum);

    SmartCardSessionHandler session = new SmartCardSessionHandler(webSocketId,smartCardType, slotNum,
                    sessionNumber, smartCard);

    SmartCardSessionManager.getInstance().add(sessionNumber, session);

    return sessionNumber + "";
    }

    /**
     * Each pair holds the slot number in object1 and the CardType in object2. If card discovery
     * fails, the failure is printed and an empty result is returned.
     */
    private String listCardTypesAndSlots() {
    List findCardTypesAndSlots = null;
    try {
            findCardTypesAndSlots = SmartOp.findCardTypesAndSlots();
    } catch (SmartCardException e) {
            e.printStackTrace();
    }
    String cardTypesAndSlots = "";

    if ((findCardTypesAndSlots == null) || (findCardTypesAndSlots.size() <= 0))
            return cardTypesAndSlots;

    for (Pair p : (List<Pair>) findCardTypesAndSlots) {

            CardType cardType = (CardType) p.getObject2();

            Long slotN = (Long) p.getObject1();

            String slotDescription = "";

            // No slot description is looked up for UNKNOWN cards, and any failure during the
            // lookup also leaves the description empty.
            if (cardType != CardType.UNKNOWN) {
                    try {
                            SmartCard card = new SmartCard(cardType);

                            CK_SLOT_INFO slotInfo = card.getSlotInfo(slotN);

                            slotDescription = new String(slotInfo.slotDescription)
                                            .trim();
                    } catch (Exception e) {
                            // silent, it will be ""
                    }
            }

            // Adds one newline-terminated line per pair, made of the card type, a label, the
            // description, a label and the slot; for example, slot 3 ends its line with "3\n".
            cardTypesAndSlots += cardType
                            + STRINGS[18]
                            + slotDescription
                            + STRINGS[19]
                            + slotN
                            + "\n";
    }

    return cardTypesAndSlots;

    }

    /**
     * Token 1 names the card type, and only slots reported as holding a token are listed. Their
     * descriptions are not trimmed, unlike in listCardTypesAndSlots.
     */
    private String listPresentSlots(String message) throws PKCS11Exception,
                    IOException {
    String cardType = message.split("")[1];

    CardType smartCardType = CardType.getCardTypeFromName(cardType);

    SmartCard smartCard = new SmartCard(smartCardType);

    long[] slots = smartCard.getTokenPresentSlotList();

    String strSlots = "";
    for (long s : slots) {
            CK_SLOT_INFO slotInfo = smartCard.getSlotInfo(s);

            String slotDescription = new String(slotInfo.slotDescription);
            strSlots += s + "" + slotDescription
                            + STRINGS[0];
    }

    return strSlots;

    }

    /**
     * Adds one entry per CardType, in the order getCardTypes returns them.
     */
    private String listCardTypes() {
    String cardTypesStr = "";
    CardType[] cardTypes = CardType.getCardTypes();

    for (CardType c : cardTypes) {
            cardTypesStr += c + "";
    }

    return cardTypesStr;

    }

    /**
     * Does nothing if no command has run yet, because remoteHandler is created only then.
     */
    public void clear() {
            if (remoteHandler != null)
                    remoteHandler.clearObjMap();
    }
    
    
    /**
     * The test is strictly greater than 600000 ms. With lastAccess at 0, a check at 600000 is not
     * timed out, while a check at 600001 is.
     */
    public boolean isTimeout(){
		Calendar now = Calendar.getInstance();
		long nowMillis = now.getTimeInMillis();
		
		long lastAccessMillis = lastAccess.getTimeInMillis();
		
		if(nowMillis - lastAccessMillis > timeoutMillis){
			return true; //timed out
		}
		
    	return false;
    }
}
