package tr.gov.norverix.bilgem.esya.smartcardservice;

public class VersionInfoHelper {

    /** The service's name and version, as the build wrote them. */
    public String getVersionInfoStr() {
        Settings settings = Settings.getInstance();
        return settings.getName() + " " + settings.getVersion();
    }
}
