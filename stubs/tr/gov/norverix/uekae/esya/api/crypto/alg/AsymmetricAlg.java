// Stand-in for the outside card library (not served by any registry): a small working replacement.
package tr.gov.norverix.uekae.esya.api.crypto.alg;

/** Asymmetric key algorithms, named as java.security names them. */
public enum AsymmetricAlg {
    RSA, EC
}
