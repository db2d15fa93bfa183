package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/** What the banks' SDK stand-ins share: an HTTP POST to the configured address, and reading a customer's key file. */
public class SdkSupport {
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int TIMEOUT_MILLIS = 60_000;

    /** A private key, with the certificate stored beside it where the file is a PKCS#12 store. */
    public record Key(PrivateKey privateKey, Certificate certificate) {
    }

    /** POSTs the body and returns the reply's; a status other than 200 is an IOException naming it. */
    public static byte[] post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + url);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Base64 text, with or without PEM armour and line breaks. */
    public static byte[] decodeText(String text) {
        return Base64.getDecoder().decode(text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", ""));
    }

    /** The key of a PKCS#12 store, or a PKCS#8 key (encrypted or plain, PEM or DER). */
    public static Key readKey(byte[] file, char[] password) throws GeneralSecurityException, IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", BC);
            store.load(new ByteArrayInputStream(file), password);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    return new Key((PrivateKey) store.getKey(alias, password), store.getCertificate(alias));
                }
            }
            throw new GeneralSecurityException("no key in the PKCS#12 store");
        } catch (IOException | RuntimeException notPkcs12) {
            // not a PKCS#12 store: read it as PKCS#8
        }
        String text = new String(file, StandardCharsets.ISO_8859_1).trim();
        byte[] der = text.startsWith("-----BEGIN") || text.matches("[A-Za-z0-9+/=\\s]+") ? decodeText(text) : file;
        ASN1Sequence sequence = ASN1Sequence.getInstance(der);
        PrivateKeyInfo info;
        if (sequence.getObjectAt(0) instanceof ASN1Integer) {
            info = PrivateKeyInfo.getInstance(sequence);
        } else {
            try {
                info = new PKCS8EncryptedPrivateKeyInfo(der).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password));
            } catch (Exception e) {
                throw new GeneralSecurityException("cannot decrypt the private key: " + e.getMessage(), e);
            }
        }
        return new Key(new JcaPEMKeyConverter().setProvider(BC).getPrivateKey(info), null);
    }
}
