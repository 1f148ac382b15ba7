/*
 * Part of the AndroidKeyStore stand-in (see SoftwareKeyStore): RSA key pairs made for an alias,
 * stored with a self-issued certificate that holds the public key.
 */
package androidkeystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

public final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
    private String alias;
    private int keySize = 2048;
    private SecureRandom random = new SecureRandom();

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        if (params instanceof KeyPairGeneratorSpec) {
            alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
            if (((KeyPairGeneratorSpec) params).getKeySize() > 0) {
                keySize = ((KeyPairGeneratorSpec) params).getKeySize();
            }
        } else if (params instanceof KeyGenParameterSpec) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (((KeyGenParameterSpec) params).getKeySize() > 0) {
                keySize = ((KeyGenParameterSpec) params).getKeySize();
            }
        } else {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyPairGeneratorSpec");
        }
        if (secureRandom != null) {
            random = secureRandom;
        }
    }

    @Override
    public void initialize(int size, SecureRandom secureRandom) {
        throw new IllegalStateException("AndroidKeyStore needs a KeyPairGeneratorSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
        if (alias == null) {
            throw new IllegalStateException("not initialized");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize, random);
            KeyPair pair = generator.generateKeyPair();
            // Stores the key with a SelfIssued certificate rather than the self-signed
            // X509Certificate the device's store makes, so code that casts the chain's certificate
            // to X509Certificate fails here.
            SoftwareKeyStore.storePrivate(alias, pair.getPrivate(), new SelfIssued(pair.getPublic()));
            return pair;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate that only carries the public key; it verifies against that key alone. */
    static final class SelfIssued extends Certificate {
        private final PublicKey publicKey;

        SelfIssued(PublicKey publicKey) {
            super("SelfIssued");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // Returns the public key's encoding rather than a DER certificate, which is what a
            // real certificate's getEncoded gives.
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("not issued with this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "SelfIssued[" + publicKey.getAlgorithm() + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}
