/*
 * Encrypts and decrypts strings with Blowfish, using the bytes of secretKey as the key and
 * exchanging ciphertext as Base64 text. Both methods catch every exception and return "", so
 * callers never see an error, for example from a bad key, bad Base64 or wrong padding.
 */
package com.cytevik.app.data;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishCipher {
    public static String decrypt(String secretKey, String encryptText) {
        try {
            byte[] decode = Base64.decode(encryptText, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(), "Blowfish");

            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new String(cipher.doFinal(decode));
        }catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String secretKey, String clearText) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Base64.DEFAULT output includes line breaks, which decode accepts.
            return Base64.encodeToString(cipher.doFinal(clearText.getBytes()), Base64.DEFAULT);
        }catch (Exception e) {
            return "";
        }
    }
}
