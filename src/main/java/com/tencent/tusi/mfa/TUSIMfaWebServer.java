/*
 * Server-side counterpart that checks request codes and issues response codes in the
 * header.payload.signature format, each part URL-safe Base64 and the signature HMAC-SHA256 over
 * header "@" payload. RequestVerifier is abstract: a subclass supplies the secret key for the id
 * carried in the header, and verify runs the type, expiry, key lookup, signature and field checks
 * in that order. Its outcome is a RequestVerifyResult that holds either an "ERR|" message or the
 * decoded userId, callback URL, optional email and phone, and the secret id. ResponseCreator
 * builds the "resp" code carrying a userId and timestamp, signed with a given secret key.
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

public class TUSIMfaWebServer {
    public static final String REQUEST_TYPE = "req";
    public static final String RESPONSE_TYPE = "resp";
    /**
     * Escaped for String.split, which treats its argument as a regex.
     */
    public static final String SPLIT = "\\.";
    /**
     * Maximum request age in seconds.
     */
    private static final int CODE_EXPIRE = 300;

    // 错误码
    public static final String ERR_USER = "ERR|The userId passed is invalid.";
    /**
     * Unlike the client there is no secret-key error here; an unknown or missing key is reported
     * as ERROR_ID.
     */
    public static final String ERROR_URL = "ERR|A Valid callback_url passed is Required.";
    public static final String ERROR_ID = "ERR|The SecretId passed is invalid.";
    public static final String ERR_UNKNOWN = "ERR|An unknown error has occurred.";
    public static final String ERR_CODE = "ERR|An Invalid Code was verified.";
    public static final String ERR_TIMESTAMP = "ERR|An Expired Code was verified.";

    /**
     * verify stores the looked-up secret key and secret id in this instance's fields, and later
     * steps read them, so those fields reflect the last verify call.
     */
    public static abstract class RequestVerifier {
        private String code;
        private String secretKey;
        private String secretId;

        public RequestVerifier(String code) {
            this.code = code;
        }

        /**
         * Cheap checks on type and expiry run before the subclass key lookup, and payload fields
         * are read only after the signature matches.
         */
        public RequestVerifyResult verify() {
            // 1. 分割
            String[] paths = code.split(SPLIT);

            // 2. 检查分割
            if (paths.length != 3) {
                return new RequestVerifyResult(ERR_CODE);
            }

            // 3. 检查code类型
            if (!checkType(paths[0])) {
                return new RequestVerifyResult(ERR_CODE);
            }

            // 4. 检查payload中的过期时间
            if (!checkTimestamp(paths[1])) {
                return new RequestVerifyResult(ERR_TIMESTAMP);
            }

            // 5. 找到secretKey
            this.secretKey = loadSecretKey(paths[0]);
            // A null or empty key from the lookup, or a blank id in the header, ends here with
            // ERROR_ID.
            if (StringUtils.isEmpty(secretKey)) {
                return new RequestVerifyResult(ERROR_ID);
            }

            // 6. 验证签名
            try {
                boolean checkResult =  checkSignature(paths);
                if (!checkResult) {
                    // A signature mismatch is reported as ERR_CODE, the same as a malformed code.
                    return new RequestVerifyResult(ERR_CODE);
                }
                // Reached only when the signature matches, so the returned fields are the ones the
                // sender signed.
                return formatPayload(paths[1]);
            } catch (Exception e) {
                return new RequestVerifyResult(ERR_UNKNOWN);
            }
        }

        private String loadSecretKey(String header) {
            String clearHeader = new String(Base64.decodeBase64(header), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearHeader);

            //加载secretKey
            String secretId = (String) jsonObject.get("id");
            // Returns null for a blank id, which verify turns into ERROR_ID without calling the
            // subclass.
            if (StringUtils.isEmpty(secretId) || StringUtils.isBlank(secretId)) {
                return null;
            }

            this.secretId = secretId;
            return loadSecretKeyBySecretId(secretId);
        }

        private boolean checkTimestamp(String split) {
            String clearPayload = new String(Base64.decodeBase64(split), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearPayload);
            int timestamp = (Integer) jsonObject.get("timestamp");
            long currentTimestamp = System.currentTimeMillis() / 1000L;

            // Example: a request stamped at t passes when checked at t+300 (difference 300) and
            // fails at t+301.
            return currentTimestamp - timestamp <= CODE_EXPIRE;
        }

        /**
         * Implementations return the secret key for the given id; returning null or "" makes
         * verify report ERROR_ID.
         */
        protected abstract String loadSecretKeyBySecretId(String secretId);

        private RequestVerifyResult formatPayload(String path) {
            //1. 解码
            byte[] payloadBytes = Base64.decodeBase64(path);
            String payload = new String(payloadBytes, Charset.defaultCharset());

            //2. 格式化
            JSONObject jsonObject = JSONObject.fromObject(payload);

            // Email and phone are optional, so they are null in the result when the creator left
            // them out.
            String userId = (String) jsonObject.get("userId");
            String callbackUrl = (String) jsonObject.get("callbackUrl");
            String email = (String) jsonObject.get("email");
            String phone = (String) jsonObject.get("phone");

            // userId and callbackUrl are re-checked here even though the signature matched; the
            // "http" prefix test is done only on the client side.
            if (StringUtils.isEmpty(userId) || StringUtils.isBlank(userId)) {
                return new RequestVerifyResult(ERR_USER);
            }

            if (StringUtils.isEmpty(callbackUrl) || StringUtils.isBlank(callbackUrl)) {
                return new RequestVerifyResult(ERROR_URL);
            }

            // Arguments are positional in the order userId, callbackUrl, email, phone, secretId,
            // which differs from the field order, so swapping two strings would not be caught by
            // the compiler.
            return new RequestVerifyResult(userId,
                    callbackUrl,
                    email,
                    phone,
                    secretId);
        }

        private boolean checkSignature(String[] paths) throws InvalidKeyException, NoSuchAlgorithmException {
            String header = paths[0];
            String payload = paths[1];

            String signature = paths[2];
            return MessageDigest.isEqual(signature.getBytes(Charset.defaultCharset()),
                    createSignature(header, payload).getBytes(Charset.defaultCharset()));
        }

        private String createSignature(String header, String payload) throws NoSuchAlgorithmException,
                InvalidKeyException {
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),  "HmacSHA256");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] raw = mac.doFinal((header + "@" + payload).getBytes(Charset.defaultCharset()));
            return Base64.encodeBase64URLSafeString(raw);
        }

        private boolean checkType(String path) {
            String clearHeader = new String(Base64.decodeBase64(path), Charset.defaultCharset());
            JSONObject jsonObject = JSONObject.fromObject(clearHeader);
            // Only "req" headers pass, so a response code sent here is rejected.
            return jsonObject.get("tp").equals(REQUEST_TYPE);
        }
    }

    /**
     * Either an error (valid false, data fields null) or decoded request data (valid true, error
     * null); callers should check isValid before reading the data getters.
     */
    public static class RequestVerifyResult {
        private boolean valid = false;
        private String error;

        private String userId;
        private String email;
        private String phone;
        private String callbackUrl;

        private String secretId;

        public RequestVerifyResult(String error) {
            this.error = error;
        }

        public RequestVerifyResult(String userId, String callbackUrl, String email, String phone, String secretId) {
            valid = true;
            this.userId = userId;
            this.callbackUrl = callbackUrl;
            this.email = email;
            this.phone = phone;
            this.secretId = secretId;
        }

        public boolean isValid() {
            return valid;
        }

        public String getError() {
            return error;
        }

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }

        public String getCallbackUrl() {
            return callbackUrl;
        }

        public String getSecretId() {
            return secretId;
        }

        /**
         * The secret id is left out of this text.
         */
        @Override
        public String toString() {
            return "RequestVerifyResult{" +
                    "valid=" + valid +
                    ", error='" + error + '\'' +
                    ", userId='" + userId + '\'' +
                    ", email='" + email + '\'' +
                    ", phone='" + phone + '\'' +
                    ", callbackUrl='" + callbackUrl + '\'' +
                    '}';
        }
    }

    /**
     * Takes the userId and key directly and validates neither; an exception while building, such
     * as a null key, yields ERR_UNKNOWN.
     */
    public static class ResponseCreator {
        private String userId;
        private String secretKey;

        public ResponseCreator(String userId, String secretKey) {
            this.userId = userId;
            this.secretKey = secretKey;
        }

        public String create() {
            try {
                String header = createHeader();
                String payload = createPayload();
                String sign = createSignature(header, payload);
                return String.format("%s.%s.%s", header, payload, sign);
            } catch (Exception e) {
                return ERR_UNKNOWN;
            }
        }

        /**
         * Must match the client's ResponseVerifier signature byte for byte for responses to
         * verify.
         */
        private String createSignature(String header, String payload) throws NoSuchAlgorithmException, InvalidKeyException {
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(),  "HmacSHA256");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] raw = mac.doFinal((header + "@" + payload).getBytes(Charset.defaultCharset()));
            return Base64.encodeBase64URLSafeString(raw);
        }

        private String createPayload() {
            JSONObject payload = new JSONObject();

            payload.put("userId", userId);
            // Seconds since the epoch; the client rejects the response more than 300 seconds after
            // this.
            payload.put("timestamp", System.currentTimeMillis() / 1000L);

            return Base64.encodeBase64URLSafeString(payload.toString().getBytes(Charset.defaultCharset()));
        }

        private String createHeader() {
            JSONObject json = new JSONObject();

            // The header carries no id, since the client checks the response with the key it
            // already holds.
            json.put("tp", RESPONSE_TYPE);

            return Base64.encodeBase64URLSafeString(json.toString().getBytes(Charset.defaultCharset()));
        }
    }
}
