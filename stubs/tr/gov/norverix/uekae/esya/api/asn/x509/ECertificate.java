// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.asn.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;

public class ECertificate {

    private static final String QC_STATEMENTS_OID = "1.3.6.1.5.5.7.1.3";

    private final X509Certificate certificate;

    public ECertificate(byte[] encoded) throws ESYAException {
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new ESYAException(e.getMessage(), e);
        }
    }

    /** A qualified certificate carries the qcStatements extension. */
    public boolean isQualifiedCertificate() {
        return certificate.getExtensionValue(QC_STATEMENTS_OID) != null;
    }

    public EName getSubject() {
        return new EName(certificate.getSubjectX500Principal());
    }

    public X509Certificate asX509Certificate() {
        return certificate;
    }
}
