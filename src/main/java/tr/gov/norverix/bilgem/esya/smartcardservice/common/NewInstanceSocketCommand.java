package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** Creates a remote object through the constructor of those parameter types. */
public class NewInstanceSocketCommand implements SocketCommand {

    private final Class objectClass;
    private final String objectClassName;
    private final Class[] callerParamTypes;
    private final Object[] args;

    /** objectClass may be null: the class is then looked up by its name. */
    public NewInstanceSocketCommand(Class objectClass, String objectClassName, Class[] callerParamTypes,
                                    Object[] args) {
        this.objectClass = objectClass;
        this.objectClassName = objectClassName;
        this.callerParamTypes = callerParamTypes;
        this.args = args;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    public Class[] getCallerParamTypes() {
        return callerParamTypes;
    }

    public Object[] getArgs() {
        return args;
    }
}
