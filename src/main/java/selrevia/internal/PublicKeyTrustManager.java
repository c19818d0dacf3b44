/*
 * Accepts a TLS server chain only when it passes the platform's default trust managers and its
 * leaf certificate also matches a pinned public key or a pinned whole certificate. The constructor
 * turns base64 X.509 certificates into two lists of encoded byte arrays, and checkServerTrusted
 * compares the leaf's bytes against them, keys first. Both lists are filled once in the
 * constructor and only read afterwards.
 */
package selrevia.internal;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PublicKeyTrustManager implements X509TrustManager {

    /**
     * Encoded bytes of the public keys taken from the certificates in the keys argument; byte
     * arrays compare by identity, so lookups must use Arrays.equals.
     */
    private final List pinnedPublicKeys;
    /**
     * Encoded bytes of each whole certificate from the certs argument; a match needs the server's
     * leaf to be byte-identical.
     */
    private final List pinnedCertificates;

    /**
     * Both lists hold base64 X.509 certificate strings, not bare keys; from the keys list only
     * each certificate's public key is kept, so any certificate carrying that same key later
     * matches. A malformed entry makes the CertificateException from generateCertificate leave the
     * constructor, and no object is built.
     */
    public PublicKeyTrustManager(List keys, List certs) throws CertificateException {
        // One non-empty list is enough, e.g. keys null and certs holding one entry passes; both
        // null or empty throws.
        if (((keys == null) || (keys.size() == 0)) && ((certs == null) || certs.size() == 0)) {
            throw new IllegalArgumentException("You must specify non-empty keys list or certs list");
        }

        this.pinnedPublicKeys = new ArrayList();
        if (keys != null) {
            Iterator itr = keys.iterator();
            while (itr.hasNext()) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // Each entry is cast to String, so a non-String entry throws ClassCastException.
                byte[] b = Base64.decode((String) itr.next(), Base64.DEFAULT);
                ByteArrayInputStream in = new ByteArrayInputStream(b);
                Certificate cert = factory.generateCertificate(in);
                PublicKey publicKey = cert.getPublicKey();
                this.pinnedPublicKeys.add(publicKey.getEncoded());
            }
        }

        this.pinnedCertificates = new ArrayList();
        if (certs != null) {
            Iterator itr = certs.iterator();
            while (itr.hasNext()) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                byte[] b = Base64.decode((String) itr.next(), Base64.DEFAULT);
                ByteArrayInputStream in = new ByteArrayInputStream(b);
                Certificate cert = factory.generateCertificate(in);
                this.pinnedCertificates.add(cert.getEncoded());
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String arg1) {
        throw new UnsupportedOperationException("checkClientTrusted: Not supported yet.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain throws IllegalArgumentException rather than CertificateException.
        if (chain == null) {
            throw new IllegalArgumentException("PublicKeyManager: X509Certificate array is null");
        }

        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("PublicKeyManager: X509Certificate is empty");
        }

        // Substring match, so any auth type naming RSA or ECDSA (e.g. "ECDHE_RSA", "ECDHE_ECDSA")
        // passes, and so does TLS 1.3's "GENERIC", which names no key type.
        if (!(null != authType && (authType.contains("RSA") || authType.contains("ECDSA") || authType.equals("GENERIC")))) {
            throw new CertificateException("PublicKeyManager: AuthType is not RSA, ECDSA or GENERIC");
        }

        // Perform standard SSL/TLS checks
        try {
            // A null KeyStore makes the factory use the system's default trust store; every
            // returned manager must accept the chain, and any failure, including a cast error, is
            // rethrown wrapped in CertificateException.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            for (TrustManager trustManager : trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }

        // Pin public keys / certificates
        // Perform the comparison: ArrayList.contains() doesn't work here
        byte[] serverPublicKey = chain[0].getPublicKey().getEncoded();
        // Only the leaf, chain[0], is pinned; intermediates and the root are never compared.
        byte[] serverCertificate = chain[0].getEncoded();

        // First, compare publicKeys
        Iterator itr = pinnedPublicKeys.iterator();
        // A public-key match returns at once, so the certificate list is consulted only when no
        // pinned key matched.
        while (itr.hasNext()) {
            byte[] pinnedPublicKey = (byte[]) itr.next();
            if (Arrays.equals(pinnedPublicKey, serverPublicKey)) {
                return;
            }
        }

        // If no publicKey passed the check, this method will return the result of full certificate check
        itr = pinnedCertificates.iterator();
        while (itr.hasNext()) {
            byte[] pinnedCertificate = (byte[]) itr.next();
            if (Arrays.equals(pinnedCertificate, serverCertificate)) {
                return;
            }
        }

        // Reached when neither list matched, so a chain that passed the default checks is still
        // rejected.
        throw new CertificateException("Public keys didn't pass checks");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
