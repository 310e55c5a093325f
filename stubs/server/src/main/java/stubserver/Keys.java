// Part of the stand-in for the app's own backend (see Backend): its TLS key pair, made with keytool
// at start into target/stub-tls/ (never committed), and the trust store the app's runs point
// javax.net.ssl.trustStore at.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The server's key store and the trust store made from its certificate. */
final class Keys {
	/** Password of both stores. */
	static final String PASSWORD = "stub-backend";
	/** Every name the app reaches over TLS or may, one SAN each (a wildcard would not cover two labels). */
	static final List<String> HOSTS = Arrays.asList("localhost", "xmpp4.messaging.example", "messaging.example",
			"voxaro.example", "cfg.dialpoint.example", "geo.example", "sr.dpnet.example", "d.dpnet.example",
			"dpnet.example", "events.example", "shortlink.example", "m.shortlink.example", "media.example",
			"m.media.example", "media-store.example", "content.example", "www.ringlet.example");

	final File keyStore;
	final File trustStore;

	Keys(File dir) {
		keyStore = new File(dir, "backend.p12");
		trustStore = new File(dir, "truststore.p12");
	}

	/** Makes both stores unless they are there already. */
	void ensure() throws IOException, InterruptedException {
		if (keyStore.isFile() && trustStore.isFile()) {
			return;
		}
		keyStore.getParentFile().mkdirs();
		keyStore.delete();
		trustStore.delete();
		File cert = new File(keyStore.getParentFile(), "backend.crt");
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String host : HOSTS) {
			san.append(",dns:").append(host);
		}
		keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=Stand-in backend", "-ext", san.toString(), "-validity", "3650", "-storetype", "PKCS12", "-keystore",
				keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-alias", "backend", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-rfc",
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trustStore.getPath(), "-storepass", PASSWORD);
	}

	/**
	 * The server side TLS context over the key store; providers are named, since under Robolectric
	 * others come first.
	 */
	SSLContext serverContext() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		InputStream in = new FileInputStream(keyStore);
		try {
			keys.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, PASSWORD.toCharArray());
		// Robolectric (Conscrypt mode on) puts Conscrypt first, and the JDK's own TLS then fails
		// to start, so Conscrypt serves when it is there
		Provider conscrypt = Security.getProvider("Conscrypt");
		SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(Web.readAll(process.getInputStream()), "UTF-8");
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}
}
