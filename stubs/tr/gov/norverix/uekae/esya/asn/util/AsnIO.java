// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.asn.util;

import java.io.IOException;
import java.io.InputStream;

public class AsnIO {

    /** Reads the whole stream. */
    public static byte[] streamOku(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
