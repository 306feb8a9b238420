package tr.gov.norverix.bilgem.esya.smartcardservice.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Java serialization as text: MIME Base64, whose line breaks keep it apart from the plain Base64 that a client
 * may wrap around it.
 */
public class ObjectConvertUtil {

    public static String toString(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object toObject(String text) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)))) {
            return in.readObject();
        }
    }
}
