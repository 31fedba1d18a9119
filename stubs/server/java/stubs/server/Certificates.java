/*
 * Stand-in for the app's API server: its certificate authority. It issues each account a PKCS#12
 * client certificate (CERTIFICATE) and tells later whether a PKCS#12 file is one it issued.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class Certificates {
    private static final char[] NO_PASSWORD = new char[0];
    private static final long DAY = 86400000L;

    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private long serial = System.currentTimeMillis();

    Certificates() throws Exception {
        caKeys = newKeyPair();
        X500Name name = new X500Name("CN=Stand-in VPN CA");
        long now = System.currentTimeMillis();
        caCert = sign(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
                new Date(now - DAY), new Date(now + 3650 * DAY), name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)));
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        return gen.generateKeyPair();
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
    }

    /** A PKCS#12 file (no password) with a new key and a certificate for subject, valid 30 days from notBefore. */
    synchronized byte[] issue(String subject, Date notBefore) throws Exception {
        KeyPair keys = newKeyPair();
        X509Certificate cert = sign(new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(serial++),
                notBefore, new Date(notBefore.getTime() + 30 * DAY), new X500Name("CN=" + subject), keys.getPublic()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("client", keys.getPrivate(), NO_PASSWORD, new Certificate[]{cert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, NO_PASSWORD);
        return out.toByteArray();
    }

    /** The client certificate in a PKCS#12 file if this authority signed it, else null. */
    X509Certificate read(byte[] pkcs12) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12), NO_PASSWORD);
            for (Enumeration<String> e = store.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (store.isKeyEntry(alias)) {
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                    cert.verify(caKeys.getPublic());
                    return cert;
                }
            }
        } catch (Exception e) {
            // not a PKCS#12 file, or not signed here
        }
        return null;
    }

    /** The CN of a certificate's subject. */
    static String subjectOf(X509Certificate cert) {
        String dn = cert.getSubjectX500Principal().getName();
        return dn.startsWith("CN=") ? dn.substring(3) : dn;
    }
}
