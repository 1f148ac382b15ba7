/* Part of the AndroidKeyStore stand-in (see SoftwareKeyStore): the KeyStore over its keys. */
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public final class KeyStoreService extends KeyStoreSpi {

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
        Key key = SoftwareKeyStore.KEYS.get(alias);
        if (key instanceof SecretKey) {
            return new KeyStore.SecretKeyEntry((SecretKey) key);
        }
        if (key instanceof PrivateKey) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
        }
        return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return SoftwareKeyStore.KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = SoftwareKeyStore.CERTIFICATES.get(alias);
        return certificate == null ? null : new Certificate[]{certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return SoftwareKeyStore.CERTIFICATES.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Gives the current time on every call, unlike the device's store, which returns the time
        // the entry was made.
        return SoftwareKeyStore.KEYS.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        // The password is ignored here, while the device's store refuses password-protected
        // entries with a KeyStoreException.
        SoftwareKeyStore.KEYS.put(alias, key);
        if (chain != null && chain.length > 0) {
            SoftwareKeyStore.CERTIFICATES.put(alias, chain[0]);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        // The device's store reports this case with a KeyStoreException, not an unchecked
        // exception.
        throw new UnsupportedOperationException("encoded keys are not imported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
        SoftwareKeyStore.CERTIFICATES.put(alias, certificate);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        SoftwareKeyStore.KEYS.remove(alias);
        SoftwareKeyStore.CERTIFICATES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(SoftwareKeyStore.KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return SoftwareKeyStore.KEYS.containsKey(alias) || SoftwareKeyStore.CERTIFICATES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return SoftwareKeyStore.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return SoftwareKeyStore.KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return !SoftwareKeyStore.KEYS.containsKey(alias) && SoftwareKeyStore.CERTIFICATES.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        for (String alias : SoftwareKeyStore.CERTIFICATES.keySet()) {
            if (SoftwareKeyStore.CERTIFICATES.get(alias).equals(certificate)) {
                return alias;
            }
        }
        return null;
    }

    /** Like the device's, this store is not written to a stream. */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("AndroidKeyStore is loaded with null");
        }
    }
}
