package tr.gov.norverix.bilgem.esya.smartcardservice;

import java.util.ArrayList;

import tr.gov.norverix.bilgem.esya.smartcardservice.authenticationcommon.SCServiceAuthenticationVerifier;

/** The classes that clients may create as remote objects. */
public class AllowedClassList extends ArrayList<Class> {

    public AllowedClassList() {
        add(SCServiceAuthenticationVerifier.class);
        add(RemoteSmartCard.class);
    }
}
