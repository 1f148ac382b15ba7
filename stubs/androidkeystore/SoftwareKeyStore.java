/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric does not
 * have: a software provider under that name with the services KeyStoreManager uses, a KeyStore
 * of the keys made here, an AES KeyGenerator and an RSA KeyPairGenerator that take Android's
 * KeyGenParameterSpec / KeyPairGeneratorSpec and store the new key under its alias. Keys live in
 * memory for the process and are ordinary JCE keys, so the platform's Cipher uses them; nothing
 * is hardware-backed. App installs it at start only when no such provider exists (a device has
 * its own).
 */
package androidkeystore;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftwareKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey, or PrivateKey with its certificate */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();

    public SoftwareKeyStore() {
        super(NAME, "1.0", "Software stand-in for AndroidKeyStore");
        // Only these three services are registered; a device's AndroidKeyStore also provides EC
        // key pairs and HMAC key generators, which do not resolve here.
        put("KeyStore." + NAME, KeyStoreService.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
    }

    public static synchronized void installIfMissing() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new SoftwareKeyStore());
        }
    }

    static void storePrivate(String alias, PrivateKey key, Certificate certificate) {
        KEYS.put(alias, key);
        CERTIFICATES.put(alias, certificate);
    }
}
