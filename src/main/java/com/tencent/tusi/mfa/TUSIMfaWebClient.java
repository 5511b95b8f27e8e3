/*
 * Builds signed request codes for a service and checks the signed response codes it sends back,
 * all in the form header.payload.signature. RequestCreator puts a header with type "req" and the
 * secret id, and a payload with userId, a seconds timestamp, the callback URL and optional contact
 * fields, into JSON, encodes each in URL-safe Base64, and signs them with HMAC-SHA256 keyed by the
 * secret key. ResponseVerifier reverses this for "resp" codes: it splits the code, checks the
 * type, rejects codes older than 300 seconds, recomputes the signature and returns the userId.
 * Failures come back as strings starting with "ERR|" rather than as exceptions.
 */
package com.tencent.tusi.mfa;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class TUSIMfaWebClient {
    public static final String REQUEST_TYPE = "req";
    public static final String RESPONSE_TYPE = "resp";
    /**
     * String.split takes a regex, so the dot is escaped; a bare "." would match every character
     * and leave no parts.
     */
    public static final String SPLIT = "\\.";
    /**
     * Maximum code age in seconds, compared with the difference of two epoch-second values.
     */
    private static final int CODE_EXPIRE = 300;

    // 错误码
    public static final String ERR_USER = "ERR|The userId passed is invalid.";
    /**
     * Every error starts with "ERR|", which is how callers tell a failure from the userId that
     * verify returns on success.
     */
    public static final String ERROR_URL = "ERR|A Valid callback_url passed is Required.";
    public static final String ERROR_ID = "ERR|The SecretId passed is invalid.";
    public static final String ERROR_SECRET = "ERR|The SecretKey passed is invalid.";
    public static final String ERR_UNKNOWN = "ERR|An unknown error has occurred.";
    public static final String ERR_CODE = "ERR|An Invalid Code was verified.";
    public static final String ERR_TIMESTAMP = "ERR|An Expired Code was verified.";


    /**
     * Fluent builder: each setter returns this, and create reads the fields when called, so every
     * call gets a fresh timestamp.
     */
    public static class RequestCreator {
        private String secretId;
        private String secretKey;
        private String userId;
        private String email;
        private String phoneNumber;
        private String callbackUrl;

        public RequestCreator secretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        public RequestCreator secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public RequestCreator userId(String userId) {
            this.userId = userId;
            return this;
        }

        public RequestCreator email(String email) {
            this.email = email;
            return this;
        }

        public RequestCreator phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public RequestCreator callbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public String create() {
            // isBlank already covers null and "", so null, empty and whitespace-only ids are all
            // rejected. Checks run in this order, so when several inputs are missing only the
            // first failure is reported.
            if (StringUtils.isEmpty(userId) || StringUtils.isBlank(userId)) {
                return ERR_USER;
            }

            // The prefix test accepts both "http" and "https" URLs.
            if (StringUtils.isEmpty(callbackUrl) || StringUtils.isBlank(callbackUrl) || !callbackUrl.startsWith("http")) {
                return ERROR_URL;
            }

            if (StringUtils.isEmpty(secretId) || StringUtils.isBlank(secretId)) {
                return ERROR_ID;
            }

            if (StringUtils.isEmpty(secretKey) || StringUtils.isBlank(secretKey)) {
                return ERROR_SECRET;
            }

            // Header and payload are built first because the signature covers their encoded text;
            // any exception in the three steps becomes ERR_UNKNOWN.
            try {
                String header = createHeader();
                String payload = createPayload();
                String sign = createSignature(header, payload);
                // URL-safe Base64 without padding never contains ".", so a verifier splitting on
                // dots gets exactly three parts.
                return String.format("%s.%s.%s", header, payload, sign);
            } catch (Exception e) {
                return ERR_UNKNOWN;
            }
        }

        private String createSignature(String header, String payload) throws NoSuchAlgorithmException, InvalidKeyException {
            // The key bytes use the platform default charset, so both ends must encode the key the
            // same way for the signatures to match.
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),  "HmacSHA256");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(key);

            // Signs the two Base64 strings joined by "@", not the raw JSON, so a verifier can
            // recompute it straight from the received parts.
            byte[] raw = mac.doFinal((header + "@" + payload).getBytes(Charset.defaultCharset()));
            return Base64.encodeBase64URLSafeString(raw);
        }

        private String createPayload() {
            JSONObject payload = new JSONObject();
            payload.put("userId", userId);
            // Seconds since the epoch; the server rejects the code once its own clock is more than
            // 300 seconds past this value.
            payload.put("timestamp", System.currentTimeMillis() / 1000L);
            payload.put("callbackUrl", callbackUrl);

            // Email and phone are included only when non-empty; the phone goes under the key
            // "phone".
            if (StringUtils.isNotEmpty(email)) {
                payload.put("email", email);
            }

            if (StringUtils.isNotEmpty(phoneNumber)) {
                payload.put("phone", phoneNumber);
            }

            return Base64.encodeBase64URLSafeString(payload.toString().getBytes(Charset.defaultCharset()));
        }

        private String createHeader() {
            JSONObject json = new JSONObject();
            // "tp" marks the code kind, and "id" lets the receiving side look up the matching
            // secret key.
            json.put("tp", REQUEST_TYPE);
            json.put("id", secretId);

            return Base64.encodeBase64URLSafeString(json.toString().getBytes(Charset.defaultCharset()));
        }
    }



    public static class ResponseVerifier {
        private String code;
        private String secretKey;

        public ResponseVerifier code(String code) {
            this.code = code;
            return this;
        }

        public ResponseVerifier secretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        /**
         * 验证码
         * @return 验证不通过时返回以"ERR|"开头的错误信息，反之则代表验证通过并且返回userId
         */
        public String verify() {

            // code must be set before verify is called. A valid code yields exactly three parts:
            // header, payload and signature.
            String[] splits = code.split(SPLIT);
            if (splits.length != 3) {
                return ERR_CODE;
            }

            // Only headers whose "tp" is "resp" pass, so a request code given here is rejected
            // with ERR_CODE.
            if (!checkType(splits[0])) {
                return ERR_CODE;
            }

            // Expiry is checked before the signature, and an expired code reports ERR_TIMESTAMP.
            if (!checkTimestamp(splits[1])) {
                return ERR_TIMESTAMP;
            }

            try {
                boolean checkResult =  checkSignature(splits);
                if (!checkResult) {
                    return ERROR_SECRET;
                }

                // Reached only after the signature matches; the returned userId has no "ERR|"
                // prefix.
                return loadUserId(splits[1]);
            } catch (Exception e) {
                e.printStackTrace();

                return ERR_UNKNOWN;
            }
        }

        private boolean checkTimestamp(String split) {
            String clearPayload = new String(Base64.decodeBase64(split), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearPayload);
            int timestamp = (Integer) jsonObject.get("timestamp");
            long currentTimestamp = System.currentTimeMillis() / 1000L;

            // Example: a code stamped at t and checked at t+300 gives 300 <= 300 and passes; at
            // t+301 it fails.
            return currentTimestamp - timestamp <= CODE_EXPIRE;
        }

        private boolean checkType(String split) {
            String clearHeader = new String(Base64.decodeBase64(split), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearHeader);
            return jsonObject.get("tp").equals(RESPONSE_TYPE);
        }

        private String loadUserId(String split) {
            String clearPayload = new String(Base64.decodeBase64(split), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearPayload);

            return (String) jsonObject.get("userId");
        }

        private boolean checkSignature(String[] splits) throws InvalidKeyException, NoSuchAlgorithmException {
            String header = splits[0];
            String payload = splits[1];

            String signature = splits[2];

            // MessageDigest.isEqual compares the received signature text with the recomputed
            // URL-safe encoding in time that does not depend on where the bytes first differ.
            return MessageDigest.isEqual(signature.getBytes(Charset.defaultCharset()),
                    createSignature(header, payload).getBytes(Charset.defaultCharset()));
        }

        /**
         * Must produce exactly the same bytes as the server's ResponseCreator signature, or every
         * response fails this check.
         */
        private String createSignature(String header, String payload) throws NoSuchAlgorithmException, InvalidKeyException {
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),  "HmacSHA256");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] raw = mac.doFinal((header + "@" + payload).getBytes(Charset.defaultCharset()));
            return Base64.encodeBase64URLSafeString(raw);
        }
    }
}
