package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** Creates a remote object through a static factory method of its class. */
public class NewInstanceWithFactorySocketCommand implements SocketCommand {

    private final String objectClassName;
    private final String methodName;
    private final Object[] args;

    public NewInstanceWithFactorySocketCommand(String objectClassName, String methodName, Object[] args) {
        this.objectClassName = objectClassName;
        this.methodName = methodName;
        this.args = args;
    }

    /** Always null: the class travels by its name. */
    public Class getObjectClass() {
        return null;
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }
}
