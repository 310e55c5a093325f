package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request bodies and checks signed downloads with HMAC-SHA256 under one shared key, the
 * "request.signing.key" system property (UTF-8). A request carries the Base64 signature of its
 * body in the X-Signature header; a signed download is the 32-byte signature followed by the
 * payload.
 */
public class RequestSigner {
    public static final RequestSigner instance = new RequestSigner();

    private static final String KEY_PROPERTY = "request.signing.key";
    private static final String DEFAULT_KEY = "dialpoint-dev-signing-key";
    private static final int SIGNATURE_LENGTH = 32;

    private byte[] hmac(byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(StringUtils.toBytes(System.getProperty(KEY_PROPERTY, DEFAULT_KEY)), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs the body on the connection with its signature; the caller reads the response.
     */
    public final void sign(String body, HttpURLConnection conn) throws IOException {
        byte[] data = StringUtils.toBytes(body);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("X-Signature", Base642.encode(hmac(data)));
        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.close();
    }

    /**
     * Returns the payload of a signed download, or null when it is too short or the signature
     * does not match.
     */
    public final byte[] verify(byte[] signed) {
        if (signed.length < SIGNATURE_LENGTH) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(signed, SIGNATURE_LENGTH, signed.length);
        return MessageDigest.isEqual(hmac(payload), Arrays.copyOf(signed, SIGNATURE_LENGTH)) ? payload : null;
    }
}
