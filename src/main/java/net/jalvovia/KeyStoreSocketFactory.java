/*
 * Adds the device's trusted CAs to the caller's key store before handing it to Apache's
 * SSLSocketFactory. It then wraps every hostname verifier set later in a verifier bound to the
 * host fixed at construction, so one factory checks certificates against one host only.
 */
package net.jalvovia;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Trusts the system's CAs and the certificates in the given key store, and checks every
 * connection's certificate against the host it was made for, also when it goes to a direct IP.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {
  private final String host;

  public KeyStoreSocketFactory(KeyStore keyStore, String host) throws GeneralSecurityException {
    // The store has to be filled before super uses it, and a static call in the argument is the
    // only code that can run ahead of the super call.
    super(withSystemCAs(keyStore));
    this.host = host;
  }

  private static KeyStore withSystemCAs(KeyStore keyStore) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    // The index runs across all trust managers, so the aliases go system-ca-0, system-ca-1 and on;
    // the caller's key store is changed in place.
    int index = 0;
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager) {
        for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
          keyStore.setCertificateEntry("system-ca-" + index++, ca);
        }
      }
    }
    return keyStore;
  }

  @Override
  public void setHostnameVerifier(final X509HostnameVerifier verifier) {
    // All four overloads delegate in the same way: the name the connection was opened with is
    // dropped, and the stored host is checked in its place.
    super.setHostnameVerifier(new X509HostnameVerifier() {
      @Override
      public void verify(String ignored, SSLSocket socket) throws IOException {
        verifier.verify(host, socket);
      }

      @Override
      public void verify(String ignored, X509Certificate certificate) throws SSLException {
        verifier.verify(host, certificate);
      }

      @Override
      public void verify(String ignored, String[] cns, String[] subjectAlts) throws SSLException {
        verifier.verify(host, cns, subjectAlts);
      }

      @Override
      public boolean verify(String ignored, SSLSession session) {
        return verifier.verify(host, session);
      }
    });
  }
}
