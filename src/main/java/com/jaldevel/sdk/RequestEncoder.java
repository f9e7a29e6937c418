/*
 * Turns a request map into JSON text and encrypts text with AES under a caller-given key,
 * returning the result in Base64.
 */
package com.jaldevel.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/* The SDK's request encoding: a JSON object, AES-encrypted with a 16 character key, in Base64 */
public class RequestEncoder {

    public static String toJson(Map params) {
        return new JSONObject(params).toString();
    }

    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes are the AES key, so 16 bytes give AES-128; a length AES does
            // not accept makes init throw.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures surface as an unchecked IllegalStateException, so callers
            // need no try block.
            throw new IllegalStateException(e);
        }
    }
}
