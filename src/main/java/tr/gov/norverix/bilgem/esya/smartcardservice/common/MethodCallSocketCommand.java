/*
 * Names a remote object by id and a method, and carries both the declared parameter types and the
 * arguments; it travels by Java serialization as a SocketCommand.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** Calls a method of a remote object. */
public class MethodCallSocketCommand implements SocketCommand {

    private final long objId;
    private final String methodName;
    private final Class[] callerParamTypes;
    private final Object[] args;

    public MethodCallSocketCommand(long objId, String methodName, Class[] callerParamTypes, Object[] args) {
        this.objId = objId;
        this.methodName = methodName;
        this.callerParamTypes = callerParamTypes;
        this.args = args;
    }

    public long getObjId() {
        return objId;
    }

    public String getMethodName() {
        return methodName;
    }

    /** The parameter types that the caller declared. */
    public Class[] getCallerParamTypes() {
        return callerParamTypes;
    }

    /** The classes of the arguments themselves. */
    public Class[] getArgTypes() {
        // Arguments are objects, so a long comes back as Long.class rather than long.class, and
        // the declared types keep primitives. A null maps to Object.class, so args {5L, null} give
        // {Long.class, Object.class}.
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? Object.class : args[i].getClass();
        }
        return types;
    }

    public Object[] getArgs() {
        return args;
    }
}
