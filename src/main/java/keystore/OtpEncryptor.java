/*
 * Single shared instance whose encrypt hands the OTP text to KeyStoreManager's RSA public-key
 * encryption and returns that call's result unchanged.
 */
package keystore;

/**
 * Encrypts the OTP the user typed for the server: with the server's RSA public key from assets
 * dlc.properties, the same way as the login challenge (base64 of base64 of RSA-PKCS1), so only the
 * server can read it.
 */
public class OtpEncryptor {

    private static OtpEncryptor instance;

    /**
     * Created on the first call and then reused.
     */
    public static OtpEncryptor getInstance() {
        if (instance == null) {
            instance = new OtpEncryptor();
        }
        return instance;
    }

    public String encrypt(String otp) {
        return KeyStoreManager.getInstance().encryptWithRsaPublicKey(otp);
    }
}
