/*
 * Rejects every client check. It accepts a server only when the server presents a single,
 * currently valid certificate whose DER-encoding digest equals pin, and it advertises no issuers.
 */
package app.bridge;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server certificate only when its SHA-256 fingerprint matches the
 * pinned digest.
 */
public final class PinningTrustManager implements X509TrustManager {
    public final byte[] pin;

    public PinningTrustManager(byte[] pin) {
        this.pin = pin;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Not a client server");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain of zero, two or more certificates fails here, so a chain with an intermediate is
        // rejected even when its leaf would match.
        if (chain == null || chain.length != 1) {
            throw new CertificateException("Unexpected certificate chain");
        }
        // An expired or not-yet-valid certificate throws a CertificateException before the digest
        // is computed.
        chain[0].checkValidity();
        try {
            // A SHA-256 digest is 32 bytes, so pin must also be 32 bytes for any match.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            if (!MessageDigest.isEqual(pin, digest)) {
                throw new CertificateException("Certificate pin mismatch");
            }
        } catch (CertificateException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CertificateException("Certificate check failed", e);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
