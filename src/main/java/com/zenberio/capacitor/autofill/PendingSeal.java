/*
 * Seals queued actions for the holder of the snapshot's private key: a fresh AES-256 key seals the
 * JSON text as an AutofillCrypto envelope, and RSA-OAEP (SHA-256) with the snapshot's public key
 * wraps that AES key. The result is the JSON text {"v":1,"key":<wrapped key, base64url>,
 * "data":<envelope>}, so only the private key opens it.
 */
package com.zenberio.capacitor.autofill;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

public final class PendingSeal {
    private PendingSeal() {}

    public static String sealJson(JSONObject operation, String publicKeyPem) throws Exception {
        byte[] key = AutofillCrypto.randomKey();
        try {
            Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
            wrap.init(Cipher.ENCRYPT_MODE, publicKey(publicKeyPem), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            return new JSONObject()
                .put("v", 1)
                .put("key", AutofillCrypto.base64Url(wrap.doFinal(key)))
                .put("data", AutofillCrypto.seal(operation.toString().getBytes(StandardCharsets.UTF_8), key))
                .toString();
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    public static String sealUsage(String uuid, String usedAt, String publicKeyPem) throws Exception {
        return sealJson(usage(uuid, usedAt), publicKeyPem);
    }

    private static JSONObject usage(String uuid, String usedAt) throws JSONException {
        return new JSONObject().put("type", "usage").put("uuid", uuid).put("usedAt", usedAt);
    }

    private static PublicKey publicKey(String pem) throws Exception {
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }
}
