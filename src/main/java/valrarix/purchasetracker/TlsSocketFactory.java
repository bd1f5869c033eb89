/*
 * An SSLSocketFactory whose every method forwards to the socket factory of one SSLContext, built
 * from the caller's key managers and a CompositeTrustManager. That trust manager accepts a server
 * chain if either the platform's default trust store or the given key store accepts it, so a
 * private certificate adds to the system ones instead of replacing them. PurchaseTracker installs
 * it on an https connection when a client key store or a trust store was loaded.
 */
package valrarix.purchasetracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory
{
	/**
	 * Created in the field initializer, so the NoSuchAlgorithmException from getInstance is
	 * covered by the constructor's throws clause.
	 */
	protected SSLContext sslContext = SSLContext.getInstance("TLS");
	
	/**
	 * keyManagers may be null, in which case the SSLContext uses its default key managers. A null
	 * trustKeyStore reaches CompositeTrustManager as one null element, and
	 * TrustManagerFactory.init(null) loads the default store a second time.
	 */
	public TlsSocketFactory(KeyManager[] keyManagers, KeyStore trustKeyStore, SecureRandom secureRandom) throws KeyManagementException, NoSuchAlgorithmException {
        sslContext.init(keyManagers, new TrustManager[] { new CompositeTrustManager(trustKeyStore) }, secureRandom);
    }

    public Socket createSocket() throws IOException {   
        return sslContext.getSocketFactory().createSocket();
    }

    public Socket createSocket(String host, int port) throws IOException {

        return sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {

        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public String[] getDefaultCipherSuites() {

        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {

        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }
    
    /**
     * Holds the X509 trust managers of every factory in order, the platform default ones first,
     * then one set per supplied key store.
     */
    public static class CompositeTrustManager implements X509TrustManager {
    	protected ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
    	/**
    	 * Any failure creating or initialising a factory is rethrown unchecked, and an empty
    	 * result also throws, so a constructed instance has at least one manager.
    	 */
    	protected CompositeTrustManager(KeyStore... trustedKeyStores) {
    		ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            // The default Trust Manager:
            try {
	            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            defaultFactory.init((KeyStore)null);
	            factories.add(defaultFactory);
	            
	            for (KeyStore trustedKeyStore : trustedKeyStores) {
		            // And add ours:
		            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(trustedKeyStore);
					factories.add(trustManagerFactory);
	            }
            } catch (Exception ex) {
    			throw new RuntimeException(ex);
    		}
            
            // Iterate over the returned trustmanagers, and hold on
            // to any that are X509TrustManagers
			for (TrustManagerFactory factory : factories) {
				for (TrustManager trustManager : factory.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager)
						trustManagers.add((X509TrustManager) trustManager);
				}
			}
            
			if (trustManagers.size() == 0)
                throw new RuntimeException("Couldn't find any X509TrustManagers");
    	}
    	
        /*
        * Delegate to the default trust manager.
        */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only by the first manager, which comes from the default
            // factory.
            X509TrustManager defaultX509TrustManager = trustManagers.get(0);
            defaultX509TrustManager.checkClientTrusted(chain, authType);
        }

        /*
        * Loop over the trustmanagers until we find one that accepts our server
        */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Tries managers in order; the first that does not throw accepts the chain, and if all
            // reject it a CertificateException without a message is thrown.
            for (X509TrustManager trustManager : trustManagers) {
                try {
                	trustManager.checkServerTrusted(chain, authType);
                    return; // someone trusts them. success!
                } catch (CertificateException e) {
                    // maybe someone else will trust them
                }
            }
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns the union of all managers' issuers; when the supplied store was null the
            // default issuers appear twice.
            ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
            for (X509TrustManager trustManager : trustManagers) {
                list.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
            }
            return list.toArray(new X509Certificate[list.size()]);
        }
    }
}
