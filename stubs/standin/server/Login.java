/*
 * Part of the stand-in server (see LocalServer): device registration and login of the legacy
 * server (/tab-cphc/... generateSyncToken, registerDevice, verifyOTP_DeviceReg, getOTP, verifyOTP)
 * and the checks the other legacy endpoints share. The OTPs it issues go to an outbox, as the SMS
 * it would send (outbox(), lastOtp(user)).
 *
 * Requests carry Date (RFC 1123, within 15 minutes of the server clock, else 401 "...valid
 * date...") and Authorization "HMAC <user>:<base64 HMAC-SHA256(key, user + "\n" + Date)>", the key
 * being the "publicKey" that verifyOTP_DeviceReg issued to the user (401 "HMAC signature ..." when
 * it does not verify). registerDevice sends {"userName","mobile": sha256 hex of the mobile,
 * "devUniqueId","aesKey": base64(base64(RSA-PKCS1(aesKeyBase64 + ":" + iv)))} with the app's RSA
 * key; verifyOTP_DeviceReg's "rc" is base64(AES-GCM(aesKey, first 12 bytes of iv, rc)); "otpStr"
 * and verifyOTP's "rc" are base64(base64(RSA-PKCS1(text))).
 */
package standin.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.server.LocalServer.Call;
import standin.server.LocalServer.Refused;
import standin.server.LocalServer.Reply;

public final class Login {
    static final String PASSWORD_SERVICE = "/tab-cphc/invokePostServiceWithHeaderAndParams/com_emc_lc_pub_cphmpasswordmgmt_";

    private static final class Registration {
        final byte[] aesKey;
        final byte[] iv;
        final String device;

        Registration(byte[] aesKey, byte[] iv, String device) {
            this.aesKey = aesKey;
            this.iv = iv;
            this.device = device;
        }
    }

    private final LocalServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, String> hmacKeys = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> syncTokens = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();

    Login(LocalServer server) {
        this.server = server;
        server.handle("POST", PASSWORD_SERVICE + "v2_generateSyncToken", this::generateSyncToken);
        server.handle("POST", PASSWORD_SERVICE + "v1_registerDevice", this::registerDevice);
        server.handle("POST", PASSWORD_SERVICE + "v1_verifyOTP_DeviceReg", this::verifyOtpDeviceReg);
        server.handle("POST", PASSWORD_SERVICE + "v1_getOTP", this::getOtp);
        server.handle("POST", PASSWORD_SERVICE + "v1_verifyOTP", this::verifyOtp);
    }

    /** The SMS sent so far, oldest first, each "to <mobile>: <text>". */
    public List<String> outbox() {
        synchronized (server) {
            return new ArrayList<>(outbox);
        }
    }

    /** The OTP last sent to the user and not yet used, or null. */
    public String lastOtp(String userId) {
        synchronized (server) {
            return otps.get(userId);
        }
    }

    private Reply generateSyncToken(Call call) throws Refused {
        String user = signedUser(call);
        String token = UUID.randomUUID().toString().replace("-", "");
        syncTokens.put(user, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return Reply.json(200, reply);
    }

    private Reply registerDevice(Call call) throws Refused {
        checkDate(call);
        JsonObject body = call.json().getAsJsonObject();
        String user = text(body, "userName");
        JsonObject row = server.seed.find("lc_user", "id", user);
        String mobile = server.seed.mobile(user);
        if (row == null || mobile == null) {
            return Reply.json(404, error("User not found"));
        }
        if (!sha256Hex(mobile).equalsIgnoreCase(text(body, "mobile"))) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", false);
            reply.addProperty("message", "Invalid user info");
            return Reply.json(200, reply);
        }
        String device = text(body, "devUniqueId");
        if (devices.containsKey(user) && !devices.get(user).equals(device)) {
            return Reply.json(409, error("Invalid Device Id"));
        }
        byte[] aesKey;
        byte[] iv;
        try {
            String keyAndIv = rsaDecrypt(text(body, "aesKey"));
            int colon = keyAndIv.indexOf(':');
            aesKey = Base64.getMimeDecoder().decode(keyAndIv.substring(0, colon));
            iv = Arrays.copyOf(keyAndIv.substring(colon + 1).getBytes(StandardCharsets.UTF_8), 12);
        } catch (Exception e) {
            return Reply.json(400, error("FAILED: the key cannot be read"));
        }
        registrations.put(user, new Registration(aesKey, iv, device));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.add("otpResponse", sendOtp(user, mobile));
        return Reply.json(200, reply);
    }

    private Reply verifyOtpDeviceReg(Call call) throws Refused {
        checkDate(call);
        JsonObject body = call.json().getAsJsonObject();
        String user = text(body, "userName");
        Registration registration = registrations.get(user);
        if (registration == null) {
            return Reply.json(400, error("FAILED: no registration in progress for " + user));
        }
        if (!otpMatches(user, text(body, "otpStr"))) {
            return Reply.json(200, failure("Invalid OTP"));
        }
        String rc;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(registration.aesKey, "AES"),
                    new GCMParameterSpec(128, registration.iv));
            rc = new String(cipher.doFinal(Base64.getMimeDecoder().decode(text(body, "rc"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return Reply.json(200, failure("The request signature does not verify"));
        }
        byte[] key = new byte[32];
        random.nextBytes(key);
        hmacKeys.put(user, Base64.getEncoder().encodeToString(key));
        devices.put(user, registration.device);
        registrations.remove(user);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("rc", rc);
        reply.add("location", server.seed.find("lc_user", "id", user).get("subcenter_id"));
        reply.addProperty("publicKey", hmacKeys.get(user));
        return Reply.json(200, reply);
    }

    private Reply getOtp(Call call) throws Refused {
        String user = signedUser(call);
        if (!user.equals(call.param("userName"))) {
            throw new Refused(Reply.text(401, "HMAC signature does not match"));
        }
        return Reply.json(200, sendOtp(user, server.seed.mobile(user)));
    }

    private Reply verifyOtp(Call call) throws Refused {
        String user = signedUser(call);
        JsonObject body = call.json().getAsJsonObject();
        if (!user.equals(text(body, "userName")) || !otpMatches(user, text(body, "otpStr"))) {
            return Reply.text(200, "false:Invalid OTP");
        }
        try {
            return Reply.text(200, "true:" + rsaDecrypt(text(body, "rc")));
        } catch (Exception e) {
            return Reply.text(200, "false:The challenge cannot be read");
        }
    }

    /** Refuses unless the Date header is within 15 minutes of now. */
    void checkDate(Call call) throws Refused {
        try {
            ZonedDateTime date = ZonedDateTime.parse(call.header("Date"), DateTimeFormatter.RFC_1123_DATE_TIME);
            if (Duration.between(date, ZonedDateTime.now()).abs().toMinutes() < 15) {
                return;
            }
        } catch (RuntimeException e) {
            // an unreadable date is refused as below
        }
        throw new Refused(Reply.text(401, "The request must carry a valid date: " + call.header("Date")));
    }

    /** Checks Date and the Authorization HMAC and returns the user who signed. */
    String signedUser(Call call) throws Refused {
        checkDate(call);
        String auth = call.header("Authorization");
        int colon = auth.indexOf(':');
        String user = auth.startsWith("HMAC ") && colon > 0 ? auth.substring(5, colon) : "";
        String key = hmacKeys.get(user);
        if (key == null) {
            throw new Refused(Reply.text(401, "HMAC signature cannot be verified: the device of " + user + " is not registered"));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((user + "\n" + call.header("Date")).getBytes(StandardCharsets.UTF_8));
            byte[] given = Base64.getMimeDecoder().decode(auth.substring(colon + 1));
            if (MessageDigest.isEqual(expected, given)) {
                return user;
            }
        } catch (Exception e) {
            // an unreadable signature is refused as below
        }
        throw new Refused(Reply.text(401, "HMAC signature does not match"));
    }

    /** Refuses with 510 unless the syncToken header is the token last issued to the user. */
    void checkSyncToken(Call call, String user) throws Refused {
        if (!call.header("syncToken").equals(syncTokens.get(user))) {
            throw new Refused(Reply.text(510, "The sync token is not valid, get a new one"));
        }
    }

    private JsonObject sendOtp(String user, String mobile) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(user, otp);
        outbox.add("to " + mobile + ": " + otp + " is your OTP to sign in");
        System.out.println("SMS " + outbox.get(outbox.size() - 1));
        JsonObject reply = new JsonObject();
        reply.addProperty("mobile", "XXXXXX" + mobile.substring(Math.max(0, mobile.length() - 4)));
        return reply;
    }

    /** True when otpStr carries the OTP last sent to the user; an OTP is used once. */
    private boolean otpMatches(String user, String otpStr) {
        try {
            if (otps.containsKey(user) && otps.get(user).equals(rsaDecrypt(otpStr))) {
                otps.remove(user);
                return true;
            }
        } catch (Exception e) {
            // an unreadable OTP does not match
        }
        return false;
    }

    /** Reads base64(base64(RSA-PKCS1(text))) made with the app's public key. */
    private String rsaDecrypt(String value) throws Exception {
        byte[] inner = Base64.getMimeDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, server.seed.rsaPrivateKey());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(new String(inner, StandardCharsets.US_ASCII))),
                StandardCharsets.UTF_8);
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", false);
        reply.addProperty("message", message);
        return reply;
    }
}
