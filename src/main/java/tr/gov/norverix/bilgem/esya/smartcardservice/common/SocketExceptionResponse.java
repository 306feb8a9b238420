/*
 * Carries the exception a command ended with back to the client as a SocketResponse.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice.common;

/** The exception that a command ended with. */
public class SocketExceptionResponse implements SocketResponse {

    private final Exception exception;

    public SocketExceptionResponse(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
