/*
 * Runs one full MFA round trip in a single process, playing both the website and the MFA server.
 * The website's request code goes to OneKeyRequestVerifier. The userId it yields goes into the
 * server's response code, and the website verifies that response to get the userId back. Each step
 * needs the previous step's output, and the run stops at the first error.
 */
package com.tencent.tusi.mfa.example;

import com.tencent.tusi.mfa.TUSIMfaWebClient;
import com.tencent.tusi.mfa.TUSIMfaWebServer;

/**
 * 示例：一次完整的往返，网站端与MFA服务端都由调用方扮演。
 * 参数：userId secretId secretKey callbackUrl [email] [phone]
 */
public class MfaExample {

    // 调用方提供的RequestVerifier：只认识这一个secretId和secretKey
    static class OneKeyRequestVerifier extends TUSIMfaWebServer.RequestVerifier {
        private final String secretId;
        private final String secretKey;

        OneKeyRequestVerifier(String code, String secretId, String secretKey) {
            super(code);
            this.secretId = secretId;
            this.secretKey = secretKey;
        }

        @Override
        protected String loadSecretKeyBySecretId(String secretId) {
            // Any id other than the one given on the command line yields null, so the server
            // rejects the request.
            return this.secretId.equals(secretId) ? secretKey : null;
        }
    }

    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("usage: userId secretId secretKey callbackUrl [email] [phone]");
            return;
        }
        // Email and phone are optional and are passed as null when absent.
        String userId = args[0], secretId = args[1], secretKey = args[2], callbackUrl = args[3];

        // 1. 网站端生成请求code
        String requestCode = new TUSIMfaWebClient.RequestCreator()
                .userId(userId)
                .secretId(secretId)
                .secretKey(secretKey)
                .callbackUrl(callbackUrl)
                .email(args.length > 4 ? args[4] : null)
                .phoneNumber(args.length > 5 ? args[5] : null)
                .create();
        System.out.println("request code:   " + requestCode);
        // Creator failures come back as strings starting with ERR| instead of a code, so the
        // prefix is checked before verifying.
        if (requestCode.startsWith("ERR|")) {
            return;
        }

        // 2. MFA服务端验证请求code
        TUSIMfaWebServer.RequestVerifyResult request =
                new OneKeyRequestVerifier(requestCode, secretId, secretKey).verify();
        System.out.println("request result: " + request);
        if (!request.isValid()) {
            return;
        }

        // 3. MFA服务端为验证过的userId生成响应code
        String responseCode = new TUSIMfaWebServer.ResponseCreator(request.getUserId(), secretKey).create();
        System.out.println("response code:  " + responseCode);

        // 4. 网站端验证响应code，得到userId
        String verifiedUserId = new TUSIMfaWebClient.ResponseVerifier()
                .code(responseCode)
                .secretKey(secretKey)
                .verify();
        // verify returns either the userId or an ERR| error string, and either one is printed as
        // is.
        System.out.println("verified user:  " + verifiedUserId);
    }
}
