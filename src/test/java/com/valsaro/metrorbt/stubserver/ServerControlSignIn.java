package com.valsaro.metrorbt.stubserver;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/** Test-only controls of the sign-in jobs: the carrier's network as the stand-in plays it (A3), an account's carrier (A5). */
public final class ServerControlSignIn {
    private ServerControlSignIn() {
    }

    /** The phone's mobile data connection carries this number on this carrier's network. */
    public static void setMobileDataLine(StubServer server, String msisdn, String carrierId) {
        State st = server.state;
        synchronized (st) {
            st.mobileDataMsisdn = msisdn;
            st.mobileDataCarrierId = carrierId;
        }
    }

    /** The carrier the server keeps for the number's account, or null without an account. */
    public static String carrierOf(StubServer server, String msisdn) {
        State st = server.state;
        synchronized (st) {
            State.Account a = st.account(msisdn);
            return a == null ? null : a.carrierId;
        }
    }

    /**
     * Lets the server answer https too, on a port of its own that takes the app's plain http
     * calls as well, with a new self-signed certificate for the loopback host, localhost (the key store's
     * "stand-in" entry); returns the https address.
     */
    @SuppressWarnings("deprecation")
    public static String serveTls(StubServer server, KeyStore identity) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=localhost");
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 3600_000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        certificate.setPublicKey(pair.getPublic());
        certificate.setSignatureAlgorithm("SHA256WithRSAEncryption");
        identity.load(null, null);
        identity.setKeyEntry("stand-in", pair.getPrivate(), new char[0],
                new Certificate[] {certificate.generate(pair.getPrivate(), "BC")});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return server.serveTls(tls);
    }
}
