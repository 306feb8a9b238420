/*
 * A checked exception that carries only a message.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice.common;

public class SmartCardServiceException extends Exception {

    public SmartCardServiceException(String message) {
        super(message);
    }
}
