/*
 * Encrypts the challenge text with AES-GCM under a Base64-decoded key and returns the Base64
 * output, which is the ciphertext followed by the 16-byte authentication tag.
 */
package keystore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the registration challenge with the device's AES key, which the registration request
 * handed to the server: AES/GCM with the first 12 bytes of iv, so the server can check the tag and
 * read the challenge back.
 */
public class RequestSigner {

    /** aesKey is the key in base64, iv a text of at least 12 characters; returns the sealed challenge in base64. */
    public static String sign(String rc, String aesKey, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // copyOf keeps the first 12 UTF-8 bytes of iv and pads a shorter one with zero bytes;
            // a key that is not 16, 24 or 32 bytes long makes init throw, which is rethrown below
            // as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(aesKey, Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 12)));
            return Base64.encodeToString(cipher.doFinal(rc.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("The challenge cannot be signed", e);
        }
    }
}
