/*
 * Keeps the app's secrets encrypted with keys held in the Android key store and hands them out as
 * Base64 text. On API 23 and later, AES-GCM keys live in the key store under aliases such as "ncd"
 * and "aeskey", and each value is stored as Base64 of a 12-byte IV followed by the ciphertext;
 * below API 23 a key-store RSA pair wraps random 16-byte AES keys kept in SessionPrefs under the
 * caller's alias. Encrypted values go into "<name>.txt" files in private storage
 * (saveKey/loadKeys) or into preferences, and boolean preferences such as "isAesKeyGenerated"
 * record which keys were already created. Callers share the one instance from getInstance, which
 * needs init(Context) before any method that reads the context, its files or ANDROID_ID. The class
 * also builds the device registration payload, sealing the AES session key with the server's RSA
 * public key read from assets.
 */
package keystore;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.login.LoginFragment;
import app.util2.SessionPrefs;
import app.util2.ScreeningUtils;

import reporting.CrashReporter;
import logging.ErrorLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyStoreManager {

    /**
     * Lazily created by getInstance; never reset, so the context and key store set on it stay for
     * the life of the process.
     */
    private static KeyStoreManager instance;
    /**
     * Paired everywhere with a 128-bit tag in GCMParameterSpec, so every ciphertext carries a
     * 16-byte tag after the encrypted bytes.
     */
    private final String aesTransformation = "AES/GCM/NoPadding";
    private final String keyStoreProvider = "AndroidKeyStore";
    private final String rsaKeyAlias = "ncdRSAKey";
    private final String rsaTransformation = "RSA/ECB/PKCS1Padding";
    /**
     * The loaded AndroidKeyStore; rsaEncrypt and rsaDecrypt read it without loading it, so
     * generateRsaKeyPair, or any method that reloads it, must run first.
     */
    KeyStore keyStore;
    /**
     * Base64 X.509 key text from "dlc.properties"; empty until init runs or when the asset has no
     * KEY_RSA_PUBKEY entry.
     */
    String rsaPublicKey;
    private Context context;
    /**
     * Replaced with a new map on each loadKeys call, so it holds only the file read last.
     */
    private HashMap<String, String> loadedKeys;

    /**
     * Creates the instance on the first call and returns that same object afterwards; it does not
     * call init, so a fresh instance has a null context.
     */
    public static KeyStoreManager getInstance() {
        if (instance == null) {
            instance = new KeyStoreManager();
        }
        return instance;
    }

    /**
     * Creates the "ncd" database key once; the "isDbKeyGenerated" preference guards later calls.
     */
    public void generateDbKey() {
        if (!getInstance().isFlagSet("isDbKeyGenerated")) {
            try {
                getInstance().createKey("ncd");
            } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e1) {
                new StringBuilder().append("generateKey: ").append(ScreeningUtils.logStackTrace(e1));
                new CrashReporter.CrashReport("Security Exception", new ProviderException(e1.getMessage(), e1.getCause()));
            }
            // Set after the try as well, so the flag is recorded even when createKey threw, and
            // this method will not attempt the key again.
            SessionPrefs.setBooleanPreference("isDbKeyGenerated", true);
        }
    }

    /**
     * Moves the database from the pre-API-23 password to the key-store one: it creates the "ncd"
     * and "aeskey" keys, stores a new random AES value, opens the database with the
     * legacy-encrypted password and rekeys it with the value encrypt produces under "ncd".
     */
    private void changeDBPasswordWhenOSUpgrades(String databasePassword, boolean useLuhnAlgo) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SQLiteDatabase db;
        try {

                // Each createKey call makes a key-store key under that alias, which encrypt and
                // decryptWithKeyStore then look up by the same alias.
                getInstance().createKey("ncd");
            getInstance().createKey("aeskey");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            Key syncKey = keyGenerator.generateKey();
            if (null != syncKey) {
                String aesValue = Base64.encodeToString(syncKey.getEncoded(), Base64.NO_WRAP);
                getInstance().generateAesKey();
                // retainAesKey is true here because encrypt would otherwise see "AES_MARSHMELLOW"
                // still set and call this method again.
                saveKey(this.context, "AesKey-"+getInstance().encrypt(aesValue, "aeskey",true,useLuhnAlgo), "secure_keys");

            }

            // The database is still keyed with the legacy password; rekey it with the keystore-based one
            db = MainActivity.getInstance2().getDatabaseHelper().getWritableDatabase(encryptLegacy(databasePassword.getBytes(),useLuhnAlgo,"AES_MARSHMELLOW"));
            // encryptLegacy yields the same text for the same password and wrapped key, so this
            // rebuilds exactly the password the database was opened with.
            String sqlCurrentPassword = String.format("PRAGMA key = \"%s\";",encryptLegacy(databasePassword.getBytes(), useLuhnAlgo,"AES_MARSHMELLOW"));
            String sqlNewPassword = String.format("PRAGMA rekey = \"%s\";",encrypt(databasePassword, "ncd",true,useLuhnAlgo));
            db.beginTransaction();
            try{
                db.rawExecSQL(sqlCurrentPassword);
                db.rawExecSQL(sqlNewPassword);
                db.setTransactionSuccessful();
                // Removing the preference only after both statements ran stops encrypt from
                // repeating the migration; if a statement throws, the preference stays and the
                // next encrypt call tries again.
                SessionPrefs.removePreference("AES_MARSHMELLOW");
            }catch (Exception e){
                new StringBuilder().append("changeDBPasswordWhenOSUpgrades: ").append(ScreeningUtils.logStackTrace(e));
            }finally {
                db.endTransaction();
            }
        } catch (NoSuchProviderException e1) {
            new StringBuilder().append("changeDBPasswordWhenOSUpgrades: ").append(ScreeningUtils.logStackTrace(e1));
        }
    }

    /**
     * Creates the "aeskey" key-store key once and records it in "isAesKeyGenerated", which
     * getAesKey reads to choose between loading and creating the AES value.
     */
    private void generateAesKey() {
        if (!getInstance().isFlagSet("isAesKeyGenerated")) {
            try {
                getInstance().createKey("aeskey");
            } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e1) {
                new StringBuilder().append("generateAesKey: ").append(ScreeningUtils.logStackTrace(e1));
                new CrashReporter.CrashReport("Security Exception", new ProviderException(e1.getMessage(), e1.getCause()));
            }
            SessionPrefs.setBooleanPreference("isAesKeyGenerated", true);
        }
    }

    /**
     * Returns the Base64 AES session key. On API 23+ it either decrypts the value saved in
     * "secure_keys.txt" or, on first use, creates a random 256-bit key, saves it encrypted and
     * returns it; below API 23 it goes through the legacy RSA-wrapped path. Failures are reported
     * and leave the result empty or null.
     */
    public String getAesKey() {
        String aesValue = "";
        if (Build.VERSION.SDK_INT >= 23) {
            if (getInstance().isFlagSet("isAesKeyGenerated")) {
                try {
                    // loadKeys returns null when the file cannot be read, which makes this get()
                    // throw NullPointerException; it is not among the caught types.
                    String aesKeyForM = getInstance().decryptWithKeyStore(loadKeys(this.context, "secure_keys").get("AesKey"), "aeskey");
                    return aesKeyForM;
                }catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                    new StringBuilder().append("getAesKey: ").append(ScreeningUtils.logStackTrace(e));
                    new CrashReporter.CrashReport("Security Exception", new ProviderException(e.getMessage(), e.getCause()));
                }
            }
            else {
                // First use: 256 random bits encode to 44 Base64 characters, the value returned
                // here and later recovered from the file.
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    keyGenerator.init(256);
                    Key syncKey = keyGenerator.generateKey();
                    if (null != syncKey) {
                        aesValue = Base64.encodeToString(syncKey.getEncoded(), Base64.NO_WRAP);
                        getInstance().generateAesKey();
                        // The "AesKey-" prefix lets loadKeys tell this line apart and split off
                        // the Base64 part, which never contains '-'.
                        saveKey(this.context, "AesKey-"+getInstance().encrypt(aesValue, "aeskey",true,false), "secure_keys");
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                    new StringBuilder().append("getAesKey: ").append(ScreeningUtils.logStackTrace(e));
                    new CrashReporter.CrashReport("Security Exception", new ProviderException(e.getMessage(), e.getCause()));
                }
            }

        }
        else{
            // Below API 23 the flag is set only through generateAesKey, so this branch computes
            // the value each call and the else branch reads the wrapped one.
            if (!getInstance().isFlagSet("isAesKeyGenerated")) {
                try {
                    aesValue = encryptLegacy(unwrapKey("AES_MARSHMELLOW"),false,"AES_MARSHMELLOW");
                } catch (Exception e1) {
                    new StringBuilder().append("getAesKey: ").append(ScreeningUtils.logStackTrace(e1));
                    new CrashReporter.CrashReport("Security Exception", new ProviderException(e1.getMessage(), e1.getCause()));
                }

            }
            else{
                aesValue = decryptLegacy("AES_MARSHMELLOW");
            }
        }
        return aesValue;
    }

    // Creates random key material, wraps it with the RSA key pair and stores it in the preferences
    private String generateAndStoreKey(String keyAlias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        // Makes sure the RSA pair exists and the keyStore field is loaded before rsaEncrypt reads
        // it.
        generateRsaKeyPair();
        // 16 random bytes become an AES-128 key once unwrapped; Base64.DEFAULT may add line
        // breaks, which the DEFAULT decode in unwrapKey accepts.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        String rsaEncodedKey = Base64.encodeToString(rsaEncrypt(iv), Base64.DEFAULT);
        SessionPrefs.setStringPreference(keyAlias, rsaEncodedKey);
        return rsaEncodedKey;
    }

    /**
     * Returns the raw AES key stored under the alias, creating and storing a new one when the
     * preference is missing or empty; the same alias always yields the same bytes afterwards.
     */
    private byte[] unwrapKey(String alias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        // rsaDecrypt reads the keyStore field, so it must be loaded before the first unwrap.
        if (keyStore == null) {
            generateRsaKeyPair();
        }
        String encryptedKey = SessionPrefs.getStringPreference(alias);
        if (encryptedKey == null || encryptedKey.isEmpty()) {
            encryptedKey = generateAndStoreKey(alias);
        }
        return rsaDecrypt(Base64.decode(encryptedKey, Base64.DEFAULT));
    }

    /**
     * Decrypts with the private key of the "ncdRSAKey" pair through the "AndroidOpenSSL" provider;
     * a missing entry makes the cast result null and getPrivateKey throws.
     */
    private byte[] rsaDecrypt(byte[] encryptedKey) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry ncdKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(this.rsaKeyAlias, null);
        Cipher output = Cipher.getInstance(this.rsaTransformation, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, ncdKey.getPrivateKey());
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedKey), output);
        ArrayList<Byte> values = new ArrayList<>();
        // Reads one byte at a time until the stream reports -1, collecting the plain bytes; the
        // list is then copied into an array of the same size.
        while (true) {
            int nextByte = cipherInputStream.read();
            if (nextByte == -1) {
                break;
            }
            values.add((byte) nextByte);
        }
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    /**
     * Encrypts with the public key taken from the pair's certificate, the counterpart of
     * rsaDecrypt.
     */
    private byte[] rsaEncrypt(byte[] secret) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry ncdKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(this.rsaKeyAlias, null);
        Cipher inputCipher = Cipher.getInstance(this.rsaTransformation, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, ncdKey.getCertificate().getPublicKey());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing the stream finishes the cipher, so the encrypted block is in outputStream only
        // after this call.
        cipherOutputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Joins the arrays in order; with a 12-byte IV and a 24-byte ciphertext the result is 36
     * bytes, IV first, as getIv and getCiphertext expect.
     */
    private byte[] concat(byte[] valueA, byte[] valueB) throws IOException {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            outputStream.write(valueA);
            outputStream.write(valueB);
            byte[] byteArray = outputStream.toByteArray();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            return byteArray;
        } catch (Throwable th) {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            throw th;
        }
    }

    /**
     * Replaces "<fileName>.txt" in the app's private files with content plus a newline; returns
     * false when writing fails, though the close in finally can still throw.
     */
    public boolean saveKey(Context context, String content, String fileName) throws IOException {
        Writer writer = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, so each call overwrites the file rather than
            // appending; only the last saved line remains.
            writer = new OutputStreamWriter(context.openFileOutput(fileName + ".txt", 0));
            writer.write(content + "\n");
            writer.close();
            return true;
        } catch (IOException e) {
            new StringBuilder().append("saveKey: ").append(ScreeningUtils.logStackTrace(e));
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Stores the context for every later file, key and ANDROID_ID access and reads the server key;
     * must precede getAesKey, encryptAndSave, decryptFromFile and buildPublicKeyPayload.
     */
    public void init(Context context) {
        this.context = context;
        // Read through the Context, as MainActivity.readAssetProperty does, so that the background
        // sync worker can init it without the activity.
        java.util.Properties assetProperties = new java.util.Properties();
        try (java.io.InputStream inputStream = context.getAssets().open("dlc.properties")) {
            assetProperties.load(inputStream);
        } catch (IOException ie) {
            new ErrorLogger("IOException readPropertiesFile", ie);
        }
        this.rsaPublicKey = assetProperties.getProperty("KEY_RSA_PUBKEY", "");
    }

    /**
     * On API 23+ makes an AES-GCM key-store key under the given alias; earlier releases only
     * ensure the RSA pair, since their AES keys are wrapped by it.
     */
    public void createKey(String secret) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (Build.VERSION.SDK_INT >= 23) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is turned off because encrypt passes its own IV in a
            // GCMParameterSpec, which the key store otherwise rejects for encryption.
            keyGenerator.init(new KeyGenParameterSpec.Builder(secret, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            keyGenerator.generateKey();
        } else {
            generateRsaKeyPair();
        }
    }

    /**
     * Reverses encrypt: decodes the Base64, takes the first 12 bytes as the IV and the rest as
     * ciphertext and tag, and decrypts with the key-store key of that alias. A wrong key or
     * altered data fails the tag check and throws.
     */
    public String decryptWithKeyStore(String encryptedValue, String keyAlias) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.keyStore = KeyStore.getInstance(this.keyStoreProvider);
        this.keyStore.load(null);
        byte[] iv = this.getIv(Base64.decode(encryptedValue,Base64.NO_WRAP));
        byte[] encrypted = this.getCiphertext(Base64.decode(encryptedValue,Base64.NO_WRAP));
        // The alias must exist in the key store; getEntry returns null otherwise and the call on
        // it throws NullPointerException.
        SecretKey secretKey = ((KeyStore.SecretKeyEntry) this.keyStore.getEntry(keyAlias, null)).getSecretKey();
        Cipher cipher = Cipher.getInstance(aesTransformation);
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey,spec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Any exception is caught, leaving the result null for the caller.
     */
    public String decryptLegacy(String keyAlias) {
        String result = null;
        try {
            this.keyStore = KeyStore.getInstance(this.keyStoreProvider);
            this.keyStore.load(null);
            byte[] iv = getIv(unwrapKey(keyAlias));
            byte[] encrypted = getCiphertext(unwrapKey(keyAlias));
            Cipher cipher = Cipher.getInstance(this.aesTransformation);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrapKey(keyAlias), "AES"), spec);
            byte[] decrypted = cipher.doFinal(encrypted);
            result = new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            new StringBuilder().append("decryptForPreMarshmellow: ").append(ScreeningUtils.logStackTrace(e));
        }
        return result;
    }

    /**
     * Reverses encryptAndSave: the ciphertext comes from the "key" line of "<name>.txt" and the IV
     * from the "iv<name>" preference. Returns null when the file has no such line and also when
     * decryption fails.
     */
    public String decryptFromFile(String secretKeyName) {
        String result = null;
        HashMap<String, String> keys = null;
        try {
            keys = loadKeys(this.context, secretKeyName);
        } catch (IOException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        }
        // A missing file makes loadKeys return null, so this null check covers an unsaved name.
        if (keys == null || !keys.containsKey("key")) {
            return null;
        } else {
            byte[] encrypted = Base64.decode(keys.get("key"), Base64.NO_WRAP);
            // Both values must come from the same encryptAndSave call; a mismatched IV fails the
            // GCM tag check.
            byte[] iv = Base64.decode(SessionPrefs.getStringPreference("iv" + secretKeyName), Base64.NO_WRAP);
            try {
                this.keyStore = KeyStore.getInstance("AndroidKeyStore");
                this.keyStore.load(null);
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                // On API 23+ the key is the key-store entry created by encryptAndSave; earlier
                // releases unwrap the RSA-protected key stored under the same name.
                if (Build.VERSION.SDK_INT >= 23) {
                    Cipher cipher;
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(secretKeyName, null);
                    SecretKey secret = secretKeyEntry.getSecretKey();
                    cipher = Cipher.getInstance(aesTransformation);
                    cipher.init(Cipher.DECRYPT_MODE, secret, spec);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    result = new String(decrypted, "UTF-8");
                } else {
                    Cipher cipher = Cipher.getInstance(aesTransformation);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrapKey(secretKeyName), "AES"), spec);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    result = new String(decrypted, StandardCharsets.UTF_8);
                }

            } catch (KeyStoreException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (InvalidKeyException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (UnrecoverableEntryException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (NoSuchAlgorithmException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (CertificateException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (UnsupportedEncodingException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (InvalidAlgorithmParameterException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (IllegalBlockSizeException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (BadPaddingException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (NoSuchPaddingException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (IOException e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            } catch (Exception e) {
                new ErrorLogger("Encrypt/Decrypt Error", e);
            }
            return result;
        }
    }

    // The first 12 bytes hold the GCM IV
    private byte[] getIv(byte[] data) {
        return Arrays.copyOfRange(data, 0, 12);
    }

    /**
     * Everything after the 12-byte IV, tag included; for 36 input bytes this is 24. Input shorter
     * than 12 bytes makes copyOfRange throw.
     */
    private byte[] getCiphertext(byte[] data) {
        return Arrays.copyOfRange(data, 12, data.length);
    }

    /**
     * HMAC-SHA256 over the UTF-8 bytes of content, keyed with the UTF-8 bytes of key; the 32-byte
     * digest becomes 44 Base64 characters without line breaks.
     */
    public String hmacSha256(String key, String content) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(secret);
        byte[] digest = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.encode(digest,Base64.NO_WRAP));
    }

    /**
     * On API 23+ returns Base64 of IV followed by the AES-GCM ciphertext under the key-store key
     * secretKeyName; an 8-byte password gives 12 + 8 + 16 = 36 bytes, or 48 characters. Below API
     * 23 it delegates to encryptLegacy with the "AES_MARSHMELLOW" wrapped key.
     */
    public String encrypt(String userEnteredPwd, String secretKeyName, boolean retainAesKey, boolean useLuhnAlgo) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        if (Build.VERSION.SDK_INT >= 23){

            String isAesMarshmellow = SessionPrefs.getStringPreference("AES_MARSHMELLOW");
            // A non-empty "AES_MARSHMELLOW" preference on API 23+ means the database still uses
            // the legacy password, so it is migrated before this first encryption.
            if(null != isAesMarshmellow && !isAesMarshmellow.isEmpty() && !retainAesKey){
                changeDBPasswordWhenOSUpgrades(userEnteredPwd, useLuhnAlgo);
            }
            // The alias must already exist, for example from createKey; otherwise getEntry yields
            // null and this line throws.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(secretKeyName, null);
            SecretKey secret = secretKeyEntry.getSecretKey();
            // A fresh random IV for each value; it leads the output, where decryptWithKeyStore reads it
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(aesTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secret,new GCMParameterSpec(128,iv));
            byte[] encryptedPassword = cipher.doFinal(userEnteredPwd.getBytes(StandardCharsets.UTF_8));
            // Putting the IV first lets decryptWithKeyStore recover it from the first 12 bytes
            // without stored state.
            encryptedPassword = concat(iv, encryptedPassword);
            return Base64.encodeToString(encryptedPassword,Base64.NO_WRAP);
        }else{

            return encryptLegacy(userEnteredPwd.getBytes(),useLuhnAlgo,"AES_MARSHMELLOW");
        }
    }

    /**
     * Encrypts with the AES key unwrapped from the preference named by secretKey, using an IV
     * derived from the device ID or the input instead of random bytes, so equal inputs give equal
     * output. The output is Base64 of IV plus ciphertext, or null when any step fails.
     */
    public String encryptLegacy(byte[] userEnteredPwd, boolean useDatabasePassAsIv, String secretKey) {
        String encryptedPassword = null;
        try {
            byte[] iv = new byte[12];
            // A null ANDROID_ID becomes the empty string, which leaves the IV all zeros.
            String dataToMakeIv = java.util.Objects.toString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
            // Uses the text of the byte array itself: for input "12" this is "[49, 50]".
            if(useDatabasePassAsIv){
                dataToMakeIv = Arrays.toString(userEnteredPwd);
            }
            // Up to 12 bytes are copied and the rest stay zero; "[49, 50]" fills 8 bytes and
            // leaves 4 zero bytes.
            if(dataToMakeIv.length()<12){
                System.arraycopy(dataToMakeIv.getBytes(), 0, iv, 0, dataToMakeIv.length());

            }else{
                System.arraycopy(dataToMakeIv.getBytes(), 0, iv, 0, 12);
            }
            Cipher cipher = Cipher.getInstance(aesTransformation);
            // unwrapKey creates and stores a new key on first use, so the first call under a name
            // fixes the key for later ones.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unwrapKey(secretKey), "AES"), new GCMParameterSpec(128, iv));
            encryptedPassword = Base64.encodeToString(concat(iv, cipher.doFinal(userEnteredPwd)), Base64.DEFAULT);
        }  catch (Exception e) {
            new StringBuilder().append("encryptForPreMarshmellow: ").append(ScreeningUtils.logStackTrace(e));
        }
        return encryptedPassword;
    }

    /**
     * Reads a boolean preference; this class uses it for the "isDbKeyGenerated" and
     * "isAesKeyGenerated" markers.
     */
    public boolean isFlagSet(String keyStoreFlag) {
        return SessionPrefs.getBooleanPreference(keyStoreFlag);
    }


    /**
     * Encrypts the text under a new key named secretKeyName, saves the Base64 ciphertext to
     * "<secretKeyName>.txt" and the IV to the "iv<secretKeyName>" preference, and returns the
     * ciphertext. Any failure is logged and returns null or the value computed before the failure.
     */
    public String encryptAndSave(String stringToEncrypt, String secretKeyName) {
        String encryptedToSave = null;
        try {
            byte[] encryptedKey = null;

            if (Build.VERSION.SDK_INT >= 23){
                final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Randomized encryption stays on here, so the key store picks the IV; getIV reads
                // it back for storage.
                keyGenerator.init(new KeyGenParameterSpec.Builder(secretKeyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                SecretKey secret = keyGenerator.generateKey();
                Cipher c = Cipher.getInstance(aesTransformation);
                c.init(Cipher.ENCRYPT_MODE, secret);
                byte[] iv = c.getIV();
                encryptedKey = c.doFinal(stringToEncrypt.getBytes("UTF-8"));
                encryptedToSave= Base64.encodeToString(encryptedKey, Base64.NO_WRAP);
                SessionPrefs.setStringPreference("iv" + secretKeyName, Base64.encodeToString(iv,Base64.NO_WRAP));
            }
            else {
                Cipher c = Cipher.getInstance(aesTransformation);
                // Without parameters the cipher chooses the IV, which is saved below like the API
                // 23 one.
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unwrapKey(secretKeyName), "AES"));
                byte[] iv = c.getIV();
                encryptedKey = c.doFinal(stringToEncrypt.getBytes("UTF-8"));
                encryptedToSave = Base64.encodeToString(encryptedKey,Base64.NO_WRAP);
                SessionPrefs.setStringPreference("iv" + secretKeyName,Base64.encodeToString(iv,Base64.NO_WRAP));
            }
            // The text is written after the IV preference, and decryptFromFile needs both to
            // decrypt.
            saveKey(this.context,encryptedToSave.replace(System.lineSeparator(), ""), secretKeyName);
        } catch (NoSuchAlgorithmException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (NoSuchProviderException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (InvalidKeyException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (InvalidAlgorithmParameterException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (NoSuchPaddingException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (BadPaddingException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (UnsupportedEncodingException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (IllegalBlockSizeException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (IOException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        } catch (Exception e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        }
        return encryptedToSave;
    }

    /**
     * Removes what encryptAndSave stored under the alias: the key store entry, the
     * "<alias>.txt" file and the "iv<alias>" preference.
     */
    public void deleteKey(String secretKeyName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        try {
            this.keyStore = KeyStore.getInstance(this.keyStoreProvider);
            this.keyStore.load(null);
            if (this.keyStore.containsAlias(secretKeyName)) {
                this.keyStore.deleteEntry(secretKeyName);
            }
        } catch (KeyStoreException | CertificateException | IOException e) {
            new ErrorLogger("Encrypt/Decrypt Error", e);
        }
        // Without init there is no context, so the file is left and only the key entry and
        // preference are removed.
        if (this.context != null) {
            this.context.deleteFile(secretKeyName + ".txt");
        }
        SessionPrefs.removePreference("iv" + secretKeyName);
    }

    /**
     * Decodes Base64 X.509 (SubjectPublicKeyInfo) bytes into an RSA public key; bad input is
     * reported and returns null.
     */
    public static PublicKey parsePublicKey(String pubKey) {
        try {
            byte[] pubkeyBytes = Base64.decode(pubKey.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubkeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            new StringBuilder().append("getKey: ").append(ScreeningUtils.logStackTrace(e));
            new CrashReporter.CrashReport("Exception found ", new Exception(e.getMessage(), e.getCause()));
        }
        return null;
    }

    /**
     * Encrypts the UTF-8 text with the server's public key in PKCS#1 v1.5 and returns it
     * Base64-encoded twice, or "" on failure. The plain text must be at most the key size in bytes
     * minus 11, for example 245 bytes with a 2048-bit key.
     */
    public String encryptWithRsaPublicKey(String userEnteredDbPwd) {
        String passwordForDb = "";
        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            PublicKey key = parsePublicKey(this.rsaPublicKey);
            rsaCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedPassword = rsaCipher.doFinal(userEnteredDbPwd.getBytes(StandardCharsets.UTF_8));
            // The inner Base64 result is encoded again, so the server must decode twice.
            passwordForDb = Base64.encodeToString(Base64.encodeToString(encryptedPassword, Base64.NO_WRAP).getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            new StringBuilder().append("changeDBPassword OSUpgrades: ").append(ScreeningUtils.logStackTrace(e));
            new CrashReporter.CrashReport("Exception found ", new Exception(e.getMessage(), e.getCause()));
        }
        return passwordForDb;
    }

    /**
     * Reads "<userName>.txt" line by line: a line containing "AesKey" stores the part after its
     * '-' under "AesKey", any other line is stored under "key", and a later line replaces an
     * earlier one with the same key. Returns null when the file cannot be opened or read.
     */
    public HashMap<String, String> loadKeys(Context context, String userName) throws IOException{
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(userName+".txt")));
            String inputString;
            String splitStr[];
            loadedKeys = new HashMap<>();
            while ((inputString = inputReader.readLine()) != null) {
                // For the line "AesKey-abc=" this stores "abc=" under "AesKey".
                if(inputString.contains("AesKey")){
                    splitStr= inputString.split("-");
                    loadedKeys.put("AesKey", splitStr[1]);
                }
                else{
                    loadedKeys.put("key", inputString);
                }
            }
            inputReader.close();
        } catch (IOException e) {
            new StringBuilder().append("loadKey: ").append(ScreeningUtils.logStackTrace(e));
            return null;
        }
        finally {
            if(inputReader != null){
                inputReader.close();
            }
        }
        return loadedKeys;
    }

    /**
     * Loads the AndroidKeyStore into the keyStore field and creates the "ncdRSAKey" pair only when
     * it is absent, so repeated calls keep the first pair and the keys it wraps.
     */
    public void generateRsaKeyPair() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
            if (!this.keyStore.containsAlias(this.rsaKeyAlias)) {
                Calendar calendar = Calendar.getInstance();
                Calendar endCalendar = Calendar.getInstance();
                // The certificate is valid from now for 30 years; KeyPairGeneratorSpec requires
                // start and end dates.
                endCalendar.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                        .setAlias(this.rsaKeyAlias)
                        .setSubject(new X500Principal("CN=" + this.rsaKeyAlias))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(calendar.getTime())
                        .setEndDate(endCalendar.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e1) {
            new StringBuilder().append("generateRSAKeyPairForPreMarshmellow: ").append(ScreeningUtils.logStackTrace(e1));
        }
    }

    public String sha256Hex(String originalString) {
        StringBuilder sbh = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(originalString.getBytes());
            for (byte digestByte : hash) {
                // Adding 0x100 always gives three hex digits and substring(1) keeps the last two,
                // so byte 0x0a becomes "10a" and then "0a"; 32 bytes give 64 characters.
                sbh.append(Integer.toString((digestByte & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            new StringBuilder().append("getSHAHash: ").append(ScreeningUtils.logStackTrace(e));
        }
        return sbh.toString();
    }

    /**
     * A fresh challenge ("rc") for the server to echo back, kept in LoginFragment.rcValue to
     * compare with the echo; letters and digits only, as verifyOTP's "true:<rc>" reply splits on ':'.
     */
    public String generateChallenge() {
        LoginFragment.rcValue = UUID.randomUUID().toString().replace("-", "");
        return LoginFragment.rcValue;
    }

    /**
     * The registerDevice body: the user, the mobile number's hash, this device's ANDROID_ID and,
     * sealed with the server's RSA key, the AES session key with a fresh nonce text
     * (LoginFragment.ivKey) with which RequestSigner later signs the new challenge.
     */
    public String buildPublicKeyPayload(String userKey, String mobileHash) {
        generateChallenge();
        LoginFragment.ivKey = UUID.randomUUID().toString().replace("-", "");
        // ANDROID_ID may be null, which is sent as an empty string.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject payload = new JSONObject();
        try {
            payload.put("userName", userKey);
            payload.put("mobile", mobileHash);
            payload.put("devUniqueId", deviceId == null ? "" : deviceId);
            // On API 23+ the sealed text is the 44-character AES key, ':' and a 32-character
            // nonce, 77 bytes, within the RSA PKCS#1 limit.
            payload.put("aesKey", encryptWithRsaPublicKey(getAesKey() + ":" + LoginFragment.ivKey));
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception buildPublicKeyPayload", e);
        }
        // On a JSONException the fields put so far are still returned.
        return payload.toString();
    }
}
