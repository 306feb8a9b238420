package tr.gov.norverix.bilgem.esya.smartcardservice;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_SIGN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_SECRET_KEY;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKS_RW_USER_FUNCTIONS;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.crypto.alg.AsymmetricAlg;
import tr.gov.norverix.uekae.esya.api.crypto.exceptions.CryptoException;
import tr.gov.norverix.uekae.esya.api.crypto.util.KeyUtil;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCard;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec.ECKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.ec.ECPublicKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAKeyPairTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.keytemplate.asymmetric.rsa.RSAPublicKeyTemplate;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.card.ops.PKCS11Ops;

public class RemoteSmartCard extends SmartCard implements IRemoteSmartCard {

    Logger logger = LoggerFactory.getLogger(RemoteSmartCard.class);

    public RemoteSmartCard(CardType aCardType) throws PKCS11Exception, IOException {
        super(aCardType);
    }

    public RemoteSmartCard(String aCardType)
            throws PKCS11Exception, IOException {
        super(CardType.getCardType(aCardType));
    }
    /**
     * Creates the card with the given card type name and PKCS#11 library name.
     *
     * @param aCardTypeName Name of the card type to be created
     * @param cardDllName Name of the PKCS#11 library of the card
     * @throws PKCS11Exception
     * @throws IOException
     */
    public RemoteSmartCard(String aCardTypeName, String cardDllName)
            throws PKCS11Exception, IOException {
        super(aCardTypeName, cardDllName);
    }

    @Override
    public List<String> getHMACKeyLabels(long session) throws PKCS11Exception {

        CK_ATTRIBUTE[] privateKeySearchTemplate = {
                new CK_ATTRIBUTE(CKA_TOKEN, true),
                new CK_ATTRIBUTE(CKA_CLASS, CKO_SECRET_KEY),
                new CK_ATTRIBUTE(CKA_SIGN, true)
        };

        List<String> hmacKeys = new ArrayList<>();
        CK_ATTRIBUTE[] labelTemplate = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(CKA_LABEL)};

        for (long objId : objeAra(session, privateKeySearchTemplate)) {
            getAttributeValue(session, objId, labelTemplate);
            hmacKeys.add(new String((char[]) labelTemplate[0].pValue));
        }

        return hmacKeys;
    }

    @Override
    public void setObjectAttribute(long session, long keyObject, CK_ATTRIBUTE attribute) throws PKCS11Exception {
        List<CK_ATTRIBUTE>attributeList = new ArrayList<>();
        attributeList.add(attribute);
        ((PKCS11Ops)getCardType().
                getCardTemplate().
                getPKCS11Ops()).
                getmPKCS11().
                C_SetAttributeValue(session, keyObject, attributeList.toArray(new CK_ATTRIBUTE[attributeList.size()]));
    }


    @Override
    public void login(long aSessionID, String aCardPIN) throws PKCS11Exception {
        try {
            CK_SESSION_INFO info = getSessionInfo(aSessionID);

            try {
                if (info.state == CKS_RW_USER_FUNCTIONS ){
                    logout(aSessionID);
                }
            } catch (Throwable ex) {
                throw ex;
            }

        } catch (Throwable ex) {
            logger.warn(logMessages[11], ex);
        }
        super.login(aSessionID, aCardPIN);
    }

    @Override
    public void importCertificateAndKey(long aSessionID,
                                    String aCertLabel,
                                    String aKeyLabel,
                                    AsymmetricAlg alg,
                                    byte[] rgbKey,
                                    X509Certificate aCert) throws ESYAException {

        try {
            logger.info(logMessages[1]);

            PrivateKey key = KeyUtil.decodePrivateKey(alg, rgbKey);

            logger.info(logMessages[0]);
            importCertificateAndKey(aSessionID, aCertLabel, aKeyLabel, key, aCert);
        } catch (Exception ex) {
            logger.info(ex.getMessage(), ex);
            throw new ESYAException(ex.getMessage(), ex);
        }
    }

    @Override
    public void importCertificateAndKey(long aSessionID,
                                        String aCertLabel,
                                        String aKeyLabel,
                                        AsymmetricAlg alg,
                                        byte[] rgbKey,
                                        byte[] rgbCert) throws ESYAException {
        try {
            ECertificate cert = new ECertificate(rgbCert);
            importCertificateAndKey(aSessionID, aCertLabel, aKeyLabel, alg, rgbKey, cert.asX509Certificate());
        } catch (Exception ex) {
            logger.info(ex.getMessage(), ex);
            throw new ESYAException(ex.getMessage(), ex);
        }

    }

    @Override
    public void importCertificate(long aSessionID,
                                  String aCertLabel,
                                  byte[] rgbCert) throws ESYAException {
        final ECertificate ecert = new ECertificate(rgbCert);
        try {
            importCertificate(aSessionID, aCertLabel, ecert.asX509Certificate());
        } catch (PKCS11Exception e) {
            throw new ESYAException(e.getMessage(), e);
        }
    }

    @Override
    public void importECPublicKey(long session, ECPublicKeyTemplate keyTemplate) throws PKCS11Exception {
        importKeyPair(session, new ECKeyPairTemplate(keyTemplate, null));
    }

    @Override
    public void importRSAPublicKey(long session, RSAPublicKeyTemplate keyTemplate) throws PKCS11Exception {
        importKeyPair(session, new RSAKeyPairTemplate(keyTemplate, null));
    }

    @Override
    public String[] terminalList() throws ESYAException{
        logger.info(logMessages[10]);
        List<CardTerminal> terminals;
        TerminalFactory factory = TerminalFactory.getDefault();
        try {
            logger.info(logMessages[4]);
            terminals = factory.terminals().list(CardTerminals.State.ALL);
            logger.info(logMessages[3]);
        }
        catch (Exception ex) {
            logger.info(logMessages[2], ex);
            throw new ESYAException(ex);
        }
        try{
            if (terminals == null || terminals.size() == 0) {
                logger.info(logMessages[5]);
                return null;
            }
        }
        catch (Exception e){
            throw e;
        }

        String[] terminalNames = new String[terminals.size()];
        logger.info(logMessages[9]);
        for (int i = 0; i < terminals.size(); i++) {
            logger.info(logMessages[7]);
            CardTerminal cardT = terminals.get(i);
            terminalNames[i] = cardT.getName();
            logger.info(logMessages[8] + i + ""+  terminalNames[i]);
        }
        logger.info(logMessages[6]);

        return terminalNames;
    }

    @Override
    public byte[] readPublicKeyByte(long session, String aLabel) throws PKCS11Exception, SmartCardException, CryptoException {
        return KeyUtil.generatePublicKey(readPublicKeySpec(session, aLabel)).getEncoded();
    }

    @Override
    public void createKeyPairEC(long session, String aLabel, ECGenParameterSpec algorithmParameterSpec, boolean isSign, boolean isEncrypt) throws PKCS11Exception, SmartCardException, IOException {
        createKeyPair(session, aLabel, algorithmParameterSpec, isSign, isEncrypt);
    }

    @Override
    public void createKeyPairRSA(long session, String aLabel, RSAKeyGenParameterSpec algorithmParameterSpec, boolean isSign, boolean isEncrypt) throws PKCS11Exception, SmartCardException, IOException {
        createKeyPair(session, aLabel, algorithmParameterSpec, isSign, isEncrypt);
    }

    private static final String[] logMessages;
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        logMessages = strings;
    }

    // XORs each character with a repeating five-value key
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
