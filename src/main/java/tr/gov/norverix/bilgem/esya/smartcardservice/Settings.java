/*
 * Loads smartcardservice.properties from the class path once, on the first getInstance call, and
 * serves its values to the server and VersionInfoHelper.
 */
package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The service's settings, read from smartcardservice.properties. */
public class Settings {

    private static Settings instance;

    private final Properties properties = new Properties();

    private Settings() {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("smartcardservice.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A read failure surfaces as an unchecked exception, so getInstance declares none.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * synchronized keeps two first callers from loading the file twice.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /** The resource name of the root certificate that clients authenticate with. */
    public String getRootCertFileName() {
        return properties.getProperty("rootCertFileName");
    }

    public int getPort() {
        // A missing or non-numeric port value throws NumberFormatException.
        return Integer.parseInt(properties.getProperty("port"));
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }
}
