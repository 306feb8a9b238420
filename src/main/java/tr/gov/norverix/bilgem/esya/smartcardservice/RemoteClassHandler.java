/*
 * Serves client socket commands by reflection: it builds objects of allow-listed classes through a
 * public constructor or a static factory method, keeps them in a map keyed by an id sent back to
 * the client, and invokes methods on them by id. Creating any class other than the authentication
 * verifier needs the shared verifier to report a verified nonce, so a client gets the verifier
 * first. Session ids returned by one card method are recorded against their card object, so that
 * destroying the card or clearing the handler closes those sessions. Log and error messages come
 * from a static string table built when the class loads.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon.SCServiceAuthenticationVerifier;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.DesctructInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.MethodCallSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceSocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.NewInstanceWithFactorySocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.ObjectSocketResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SmartCardServiceException;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketCommand;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketExceptionResponse;
import tr.gov.norverix.bilgem.esya.smartcardservice.common.SocketResponse;
import tr.gov.norverix.uekae.esya.api.smartcard.pkcs11.ISmartCard;

/**
 * This class handles requests sent to server from client
 */
public class RemoteClassHandler {
    /**
     * Shared verifier. It is handed out as the object for the verifier class, and its nonce check
     * gates every other object creation.
     */
    SCServiceAuthenticationVerifier authVerifier;
    /**
     * Static, so it is shared by all handlers. Both creation methods reject any class not
     * contained here before they construct anything.
     */
    private static List<Class> allowedClasses = new AllowedClassList();
    /**
     * Fourteen message entries, indexes 0 to 13, set once by the static block below and read by
     * index throughout the class.
     */
    private static final String[] strings;
    // Decodes the string table by XOR-ing each character with a five-character key
    static {
        String[] array = new String[14];
        // Alias of array; the finished table is published through it into strings at the end of
        // the block.
        String[] temp = array;
        int strCounter = 0;
        String curStr = "";
        // State value that picks the switch branch after each decode; it starts at -1 so the first
        // pass takes the default branch.
        int maskSeed = -1;
        for (; ; ) {
            int curMask = maskSeed;
            char[] chars = curStr.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int curKey = 0;
                // The key repeats every five characters, so character 7 uses 7 % 5 = 2, which is
                // 'w'.
                switch (i % 5) {
                    case 0:
                        curKey = 'D';
                        break;
                    case 1:
                        curKey = 'I';
                        break;
                    case 2:
                        curKey = 'w';
                        break;
                    case 3:
                        curKey = 'S';
                        break;
                    default:
                        curKey = '[';
                        break;
                }
                chars[i] = (char) (chars[i] ^ curKey);
            }
            String result = new String(chars).intern();
            // Each branch stores the decoded string at strCounter, then sets the next slot and the
            // next state. Tracing: state -1 fills slot 0, state 0 fills slot 1, and so on until
            // state 12 fills slot 13.
            switch (curMask) {
                default:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 1;
                    curStr = "";
                    maskSeed = 0;
                    continue;
                case 0:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 2;
                    curStr = "";
                    maskSeed = 1;
                    continue;
                case 1:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 3;
                    curStr = "";
                    maskSeed = 2;
                    continue;
                case 2:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 4;
                    curStr = "";
                    maskSeed = 3;
                    continue;
                case 3:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 5;
                    curStr = "";
                    maskSeed = 4;
                    continue;
                case 4:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 6;
                    curStr = "";
                    maskSeed = 5;
                    continue;
                case 5:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 7;
                    curStr = "";
                    maskSeed = 6;
                    continue;
                case 6:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 8;
                    curStr = "";
                    maskSeed = 7;
                    continue;
                case 7:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 9;
                    curStr = "";
                    maskSeed = 8;
                    continue;
                case 8:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 10;
                    curStr = "";
                    maskSeed = 9;
                    continue;
                case 9:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 11;
                    curStr = "";
                    maskSeed = 10;
                    continue;
                case 10:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 12;
                    curStr = "";
                    maskSeed = 11;
                    continue;
                case 11:
                    temp[strCounter] = result;
                    temp = array;
                    strCounter = 13;
                    curStr = "";
                    maskSeed = 12;
                    continue;
                // Last state: store slot 13 and leave the branch; the break after the switch then
                // ends the endless loop.
                case 12:
                    temp[strCounter] = result;
                    break;
            }
            break;
        }
        strings = temp;
    }

    /**
     * Changes the static list, so the added classes become creatable through every handler
     * instance.
     */
    public static void addToAllowedClassList(Class... allowedClassList) {
        for (Class clazz : allowedClassList) {
            allowedClasses.add(clazz);
        }
    }

    /**
     * Objects created for clients, keyed by the identity hash code widened to long; that key is
     * the id the client sends back.
     */
    HashMap<Long, Object> objectsById = new HashMap<Long, Object>();

    /**
     * Maps a card session id to the id of the card object that opened it.
     */
    HashMap<Long, Long> sessionOwners = new HashMap<Long, Long>();

    private static Logger logger = LoggerFactory.getLogger(RemoteClassHandler.class);

    /**
     * Closes each recorded session on its owning card, then empties both maps. A session whose
     * owner is gone from objectsById gets a null object, which closeCardSession skips.
     */
    public void clearObjMap() {
        for (Long sessionId : sessionOwners.keySet()) {
            Long objId = sessionOwners.get(sessionId);
            Object obj = objectsById.get(objId);
            closeCardSession(sessionId, obj);
        }
        sessionOwners.clear();
        objectsById.clear();
    }

    /**
     * Only ISmartCard objects are closed. PKCS11Exception is swallowed so one failed close does
     * not stop the loop in clearObjMap.
     */
    private void closeCardSession(Long sessionId, Object obj) {
        if (obj instanceof ISmartCard) {
            ISmartCard card = (ISmartCard) obj;
            try {
                card.closeSession(sessionId);
            } catch (PKCS11Exception e) {
                //do nothing
            }
        }
    }

    public RemoteClassHandler(SCServiceAuthenticationVerifier serviceAuthentication) {
        this.authVerifier = serviceAuthentication;
    }

    /**
     * An unknown id yields an error response rather than an exception. A method is first looked up
     * by the caller's parameter types and then by the argument types; if both lookups fail,
     * NoSuchMethodException reaches the caller.
     */
    public SocketResponse callObjectMethod(SocketCommand socketCommand) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        MethodCallSocketCommand cmd = (MethodCallSocketCommand) socketCommand;
        long objectId = cmd.getObjId();

        Object remoteObj = objectsById.get(objectId);
        if (remoteObj == null) {
            return new SocketExceptionResponse(new Exception(strings[13] + objectId));
        }
        String methodName = cmd.getMethodName();
        Object result = null;
        logger.debug(strings[12], remoteObj.getClass().getName(), methodName);
        try {
            Method method = null;
            try {
                method = remoteObj.getClass().getMethod(methodName, cmd.getCallerParamTypes());
            } catch (NoSuchMethodException e) {
                method = remoteObj.getClass().getMethod(methodName, cmd.getArgTypes());
            }
            try {
                // A failed call becomes a SocketExceptionResponse carrying the underlying cause
                // where that is an Exception. It is returned as the result inside the normal
                // object response.
                result = method.invoke(remoteObj, cmd.getArgs());
            } catch (Exception e) {
                result = new SocketExceptionResponse(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            }
            //Burada sessionOwners map'i icinde biriken id'ler card kapandiginda silinmiyor.
            if (remoteObj instanceof ISmartCard) {
                try{
                    // For a card, a method whose name matches table entry 11, ignoring case, has
                    // its result recorded as a session id. If that result is not a Long, for
                    // example an exception response, the cast fails, the failure is ignored and
                    // nothing is recorded.
                    if (methodName.equalsIgnoreCase(strings[11])) {
                        sessionOwners.put((Long) result, objectId);
                    }
                }catch (Exception e){
                    //Do nothing
                }
            }

        } catch (NoSuchMethodException e) {
            throw e;
        }
        // Carries the object id back together with the result, which may be an exception response.
        return new ObjectSocketResponse(objectId, result);
    }

    /**
     * The class comes from the command or, when that is null, is loaded by name. Only
     * ClassNotFoundException becomes an error response; any other Throwable from loading
     * propagates unchanged.
     */
    public SocketResponse createObjectInstance(SocketCommand socketCommand) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        NewInstanceSocketCommand cmd = (NewInstanceSocketCommand) socketCommand;
        Class objectClass = cmd.getObjectClass();
        if (objectClass == null) {
            try {
                String objectClassName = cmd.getObjectClassName();
                try {
                    objectClass = Class.forName(objectClassName);
                } catch (ClassNotFoundException e) {
                    String msg = strings[6] + objectClassName + strings[7];
                    logger.error(msg);
                    return new SocketExceptionResponse(
                            new SmartCardServiceException(msg));
                }
            } catch (Throwable t) {
                throw t;
            }
        }

        // The allow-list check comes before the verifier and nonce checks, so even the verifier
        // class must be listed.
        if (!allowedClasses.contains(objectClass)) {
            String msg = objectClass.getName() + strings[9];
            logger.error(msg);
            return new SocketExceptionResponse(
                    new SmartCardServiceException(msg));
        }
        Object object = null;
        // Names are compared ignoring case. The verifier class maps to the shared instance instead
        // of a new one, which lets a client authenticate before its nonce is verified.
        if (objectClass.getName().equalsIgnoreCase(
                SCServiceAuthenticationVerifier.class.getName())) {
            object = authVerifier;
        } else if (authVerifier.isAuthenticationNonceVerified()) {
            logger.debug(strings[8], objectClass.getName());
            // Needs a public constructor whose parameter types match the caller's types exactly;
            // constructor failures propagate as reflection exceptions.
            Constructor constructor = objectClass.getConstructor(cmd.getCallerParamTypes());
            object = constructor.newInstance(cmd.getArgs());
        } else {
            String errMsg = strings[10];
            logger.error(errMsg);
            return new SocketExceptionResponse(new SmartCardServiceException(
                    errMsg));
        }

        // Requesting the verifier twice gives the same id, and the map entry is simply overwritten
        // with the same object.
        int objectId = System.identityHashCode(object);
        objectsById.put((long) objectId, object);
        return new NewInstanceSocketResponse((long) objectId, object.getClass());
    }

    /**
     * Always loads the class by name, replacing any class carried in the command, and then applies
     * the same allow-list and nonce rules as createObjectInstance.
     */
    public SocketResponse createObjectInstanceWithFactory(SocketCommand socketCommand) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        NewInstanceWithFactorySocketCommand cmd = (NewInstanceWithFactorySocketCommand) socketCommand;
        Class objectClass = cmd.getObjectClass();
        String objectClassName = cmd.getObjectClassName();

        try {
            objectClass = Class.forName(objectClassName);
        } catch (ClassNotFoundException e) {
            String msg = strings[5] + objectClassName + strings[4];
            logger.error(msg);
            return new SocketExceptionResponse(
                    new SmartCardServiceException(msg));
        }

        String methodName = cmd.getMethodName();
        if (!allowedClasses.contains(objectClass)) {
            String msg = objectClass.getName() + strings[1];
            logger.error(msg);
            return new SocketExceptionResponse(
                    new SmartCardServiceException(msg));
        }
        Object object = null;
        if (objectClass.getName().equalsIgnoreCase(
                SCServiceAuthenticationVerifier.class.getName())) {
            object = authVerifier;
        } else if (authVerifier.isAuthenticationNonceVerified()) {
            logger.debug(strings[3], objectClass.getName());
            Method method = null;
            // Picks a static method declared on the class itself, whose name matches ignoring case
            // and whose parameter count equals the argument count (null arguments count as 0).
            // When several match, the last one visited wins.
            for (Method m : objectClass.getDeclaredMethods()) {
                if (m.getName().equalsIgnoreCase(methodName) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == (cmd.getArgs() == null ? 0 : cmd.getArgs().length))
                    method = m;
            }
            if (method == null)
                throw new NoSuchMethodException();
            // The target is null because the chosen method is static.
            object = method.invoke(null, cmd.getArgs());

        } else {
            String errMsg = strings[2];
            logger.error(errMsg);
            return new SocketExceptionResponse(new SmartCardServiceException(
                    errMsg));
        }

        int objectId = System.identityHashCode(object);

        objectsById.put((long) objectId, object);

        return new NewInstanceSocketResponse((long) objectId, object.getClass());
    }

    /**
     * Removes the object from the map and, for a card, closes every recorded session whose owner
     * is this id, ignoring PKCS11Exception. A null id only gets the reply.
     */
    public SocketResponse destroyObject(SocketCommand socketCommand) {
        DesctructInstanceSocketCommand cmd = (DesctructInstanceSocketCommand) socketCommand;
        Long remoteObjId = cmd.getRemoteObjId();
        if (remoteObjId != null) {
            Object remoteObj = objectsById.get(remoteObjId);
            objectsById.remove(remoteObjId);

            if (remoteObj instanceof ISmartCard) {
                for (Map.Entry<Long, Long> entry : sessionOwners.entrySet()) {
                    if (entry.getValue().equals(remoteObjId)) {
                        ISmartCard card = (ISmartCard) remoteObj;
                        try {
                            card.closeSession(entry.getKey());
                        } catch (PKCS11Exception e) {
                            //do nothing
                        }
                    }
                }
            }
        }
        // The reply is the same fixed id and table entry whether or not anything was removed.
        return new ObjectSocketResponse(1L, strings[0]);
    }
}
