// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/** A distinguished name. */
public class EName {

    private final X500Principal principal;

    public EName(X500Principal principal) {
        this.principal = principal;
    }

    /** The common name, or the whole name when it has none. */
    public String toShortTitle() {
        try {
            for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // falls back to the whole name
        }
        return principal.getName();
    }
}
