/*
 * Checks in-app purchase signatures with java.security and android.util.Base64. Every failure,
 * from empty input to a bad key or signature, is logged as a warning under the class's simple name
 * and gives false, so callers never see an exception from it.
 */
package com.obvara.inapppurchase;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Google Play purchase: the app's Base64 X.509 RSA public key must verify the Base64
 * SHA1withRSA signature over the purchase JSON.
 */
public class Security {
	private static final String TAG = Security.class.getSimpleName();

	/** Returns true only for a valid signature; empty or malformed input is logged and gives false. */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
				|| TextUtils.isEmpty(signature)) {
			Log.w(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			// Base64.decode throws IllegalArgumentException on malformed Base64, which the catch
			// below turns into false.
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The data is hashed as its UTF-8 bytes, so it must be exactly the JSON text that was
			// signed.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.w(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
