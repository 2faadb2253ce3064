// Stand-in for Twitter Kit's TwitterAuthToken: an account's OAuth 1.0a access token and secret, and the
// Authorization header (HMAC-SHA1 signed) that a request made with them carries.
package com.twitter.sdk.android.core;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.ApiServer;

/**
 * Signs a request by gathering the OAuth fields, the form fields and the URL's query parameters,
 * percent-encoding each name and value, and sorting them by name and then by value. They are
 * joined into a base string with the upper-cased method and the URL without its query, and signed
 * with HMAC-SHA1 keyed by both secrets. The header then lists the OAuth fields and the signature
 * in name order, and any failure becomes an IllegalStateException.
 */
public class TwitterAuthToken {
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * Answers {"Authorization": "OAuth oauth_consumer_key=\"...\", oauth_nonce=..., oauth_signature=...,
     * oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=..., oauth_token=\"...\", oauth_version=\"1.0\""}.
     * The signature covers the method, the URL, its query parameters and postParams (form fields).
     */
    public Map<String, String> getAuthHeaders(TwitterAuthConfig authConfig, String method, String url,
            Map<String, String> postParams) {
        try {
            Map<String, String> oauth = new TreeMap<String, String>();
            oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
            oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
            oauth.put("oauth_signature_method", "HMAC-SHA1");
            oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            oauth.put("oauth_token", token);
            oauth.put("oauth_version", "1.0");

            List<String[]> params = new ArrayList<String[]>();
            addEncoded(params, oauth);
            if (postParams != null) {
                addEncoded(params, postParams);
            }
            int q = url.indexOf('?');
            if (q >= 0) {
                addEncoded(params, ApiServer.parseForm(url.substring(q + 1)));
            }
            Collections.sort(params, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    int c = a[0].compareTo(b[0]);
                    return c != 0 ? c : a[1].compareTo(b[1]);
                }
            });
            StringBuilder normalized = new StringBuilder();
            for (String[] p : params) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
            }
            String base = method.toUpperCase() + "&" + encode(q >= 0 ? url.substring(0, q) : url) + "&"
                    + encode(normalized.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(authConfig.getConsumerSecret()) + "&" + encode(secret);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

            StringBuilder header = new StringBuilder("OAuth ");
            for (Map.Entry<String, String> e : oauth.entrySet()) {
                header.append(header.length() == 6 ? "" : ", ")
                        .append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
            }
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", header.toString());
            return headers;
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the request.", e);
        }
    }

    private static void addEncoded(List<String[]> params, Map<String, String> map) throws Exception {
        for (Map.Entry<String, String> e : map.entrySet()) {
            params.add(new String[] {encode(e.getKey()), encode(e.getValue())});
        }
    }

    /** OAuth percent-encoding (RFC 3986); null becomes "". */
    private static String encode(String s) throws Exception {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
