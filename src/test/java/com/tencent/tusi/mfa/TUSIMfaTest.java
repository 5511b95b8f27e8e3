/*
 * Checks the round trip between TUSIMfaWebClient and TUSIMfaWebServer. The site's RequestCreator
 * builds a request code that the server's RequestVerifier opens. The server's ResponseCreator
 * builds a response code that the site's ResponseVerifier turns back into a userId. The shared
 * helpers build valid codes from one fixed secret id and key, so each test changes a single input
 * and checks the result or error string. Codes are three Base64 parts joined by SPLIT, and their
 * first two parts decode to a JSON header and payload.
 */
package com.tencent.tusi.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class TUSIMfaTest {
    private static final String SECRET_ID = "site-1";
    private static final String SECRET_KEY = "site-1-key";
    private static final String CALLBACK = "https://site.example/mfa/callback";

    // 调用方的RequestVerifier：只认识SECRET_ID，并返回给定的key
    private static class KnownKeyVerifier extends TUSIMfaWebServer.RequestVerifier {
        private final String key;

        KnownKeyVerifier(String code, String key) {
            super(code);
            this.key = key;
        }

        @Override
        protected String loadSecretKeyBySecretId(String secretId) {
            return SECRET_ID.equals(secretId) ? key : null;
        }
    }

    private static TUSIMfaWebClient.RequestCreator requestCreator() {
        return new TUSIMfaWebClient.RequestCreator().userId("alice").callbackUrl(CALLBACK)
                .secretId(SECRET_ID).secretKey(SECRET_KEY);
    }

    private static String requestCode() {
        return requestCreator().email("alice@site.example").phoneNumber("13800000000").create();
    }

    private static String responseCode() {
        return new TUSIMfaWebServer.ResponseCreator("alice", SECRET_KEY).create();
    }

    private static String verifyResponse(String code, String key) {
        return new TUSIMfaWebClient.ResponseVerifier().code(code).secretKey(key).verify();
    }

    private static JSONObject decode(String part) {
        // decodeBase64 also accepts the URL-safe alphabet, so it reads parts written by encode
        // below, and both use the default charset so the round trip matches.
        return JSONObject.fromObject(new String(Base64.decodeBase64(part), Charset.defaultCharset()));
    }

    /**
     * Produces URL-safe Base64 without padding, used to assemble the hand-made code parts in the
     * expiry test.
     */
    private static String encode(String json) {
        return Base64.encodeBase64URLSafeString(json.getBytes(Charset.defaultCharset()));
    }

    @Test
    public void requestCreatorCreatesCodeOrNamesTheMissingField() {
        String[] parts = requestCode().split(TUSIMfaWebClient.SPLIT);
        assertEquals(3, parts.length);
        assertEquals("req", decode(parts[0]).get("tp"));
        assertEquals(SECRET_ID, decode(parts[0]).get("id"));
        assertEquals("alice", decode(parts[1]).get("userId"));

        // Each line breaks one field of an otherwise valid creator: a blank userId, a non-http
        // callback scheme, an empty secretId and a null key. create then returns the matching
        // error string instead of a code.
        assertEquals(TUSIMfaWebClient.ERR_USER, requestCreator().userId(" ").create());
        assertEquals(TUSIMfaWebClient.ERROR_URL, requestCreator().callbackUrl("ftp://site.example").create());
        assertEquals(TUSIMfaWebClient.ERROR_ID, requestCreator().secretId("").create());
        assertEquals(TUSIMfaWebClient.ERROR_SECRET, requestCreator().secretKey(null).create());
    }

    @Test
    public void requestVerifierReturnsTheRequestFields() {
        TUSIMfaWebServer.RequestVerifyResult result = new KnownKeyVerifier(requestCode(), SECRET_KEY).verify();
        assertTrue(result.isValid());
        assertEquals("alice", result.getUserId());
        assertEquals(CALLBACK, result.getCallbackUrl());
        assertEquals("alice@site.example", result.getEmail());
        assertEquals("13800000000", result.getPhone());
        assertEquals(SECRET_ID, result.getSecretId());
    }

    @Test
    public void responseCreatorCreatesResponseCodeForTheUser() {
        String[] parts = responseCode().split(TUSIMfaWebServer.SPLIT);
        assertEquals(3, parts.length);
        assertEquals("resp", decode(parts[0]).get("tp"));
        assertEquals("alice", decode(parts[1]).get("userId"));
    }

    @Test
    public void responseVerifierReturnsTheUserId() {
        assertEquals("alice", verifyResponse(responseCode(), SECRET_KEY));
    }

    @Test
    public void codeOfTheWrongTypeIsRejected() {
        // Each verifier gets the other side's code, whose tp header is resp or req, and both
        // report the generic ERR_CODE.
        assertEquals(TUSIMfaWebServer.ERR_CODE, new KnownKeyVerifier(responseCode(), SECRET_KEY).verify().getError());
        assertEquals(TUSIMfaWebClient.ERR_CODE, verifyResponse(requestCode(), SECRET_KEY));
    }

    @Test
    public void codeNotInThreePartsIsRejected() {
        String request = requestCode();
        // Cutting at the last dot drops the signature part and leaves two parts, while the
        // response case adds a fourth.
        String twoParts = request.substring(0, request.lastIndexOf('.'));
        assertEquals(TUSIMfaWebServer.ERR_CODE, new KnownKeyVerifier(twoParts, SECRET_KEY).verify().getError());
        assertEquals(TUSIMfaWebClient.ERR_CODE, verifyResponse(responseCode() + ".extra", SECRET_KEY));
    }

    @Test
    public void codeSignedWithAnotherKeyIsRejected() {
        // The request was signed with SECRET_KEY, so verifying with another key fails. The server
        // side reports ERR_CODE, while the client side reports ERROR_SECRET for the same mismatch.
        TUSIMfaWebServer.RequestVerifyResult result = new KnownKeyVerifier(requestCode(), "other-key").verify();
        assertFalse(result.isValid());
        assertEquals(TUSIMfaWebServer.ERR_CODE, result.getError());
        assertEquals(TUSIMfaWebClient.ERROR_SECRET, verifyResponse(responseCode(), "other-key"));
    }

    @Test
    public void unknownSecretIdIsRejected() {
        String code = requestCreator().secretId("unknown-site").create();
        assertEquals(TUSIMfaWebServer.ERROR_ID, new KnownKeyVerifier(code, SECRET_KEY).verify().getError());
    }

    @Test
    public void codeStampedMoreThan300SecondsAgoIsRejected() {
        // Now in seconds minus 301 puts the stamp one second past a 300-second window. For
        // example, a stamp of 1000 checked at 1301 is rejected.
        long stamp = System.currentTimeMillis() / 1000L - 301;
        String payload = encode("{\"userId\":\"alice\",\"timestamp\":" + stamp + ",\"callbackUrl\":\"" + CALLBACK + "\"}");
        // The third part is the literal sig, not a signature made with SECRET_KEY, so these
        // assertions hold only if expiry is reported before any signature error.
        String request = encode("{\"tp\":\"req\",\"id\":\"" + SECRET_ID + "\"}") + "." + payload + ".sig";
        String response = encode("{\"tp\":\"resp\"}") + "." + payload + ".sig";

        assertEquals("ERR|An Expired Code was verified.", new KnownKeyVerifier(request, SECRET_KEY).verify().getError());
        assertEquals("ERR|An Expired Code was verified.", verifyResponse(response, SECRET_KEY));
    }
}
