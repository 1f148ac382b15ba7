/* Part of the AndroidKeyStore stand-in (see SoftwareKeyStore): AES keys made for an alias. */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AesKeyGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        spec = (KeyGenParameterSpec) params;
        if (secureRandom != null) {
            random = secureRandom;
        }
    }

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom secureRandom) {
        throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (spec == null) {
            throw new IllegalStateException("not initialized");
        }
        byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
        random.nextBytes(material);
        // A key from the device's AndroidKeyStore gives null from getEncoded, but this
        // SecretKeySpec carries its raw bytes, so the key material can be read out.
        SecretKey key = new SecretKeySpec(material, "AES");
        SoftwareKeyStore.KEYS.put(spec.getKeystoreAlias(), key);
        SoftwareKeyStore.CERTIFICATES.remove(spec.getKeystoreAlias());
        return key;
    }
}
