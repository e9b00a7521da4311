/*
 * AES helpers keyed by 32 bytes: one encrypts a byte array but reports only the ciphertext length,
 * and one decrypts between ByteBuffers. A hex formatter is also included. Both crypto methods
 * print any exception and return 0.
 */
package com.cyderia.chipmaster;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class cryHelper {
    // Encrypts the data and returns only the length of the ciphertext (0 on failure).
    public static int encry(byte[] key_, byte[] datas_) {
        int out = 0;
        try {
            byte[] k_data = new byte[32];
            // Keys shorter than 32 bytes are zero-padded, and longer ones are cut to their first
            // 32 bytes.
            System.arraycopy(key_, 0, k_data, 0, Math.min(key_.length, 32));
            SecretKeySpec skey = new SecretKeySpec(k_data, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            byte[] encrypted = cipher.doFinal(datas_);
            // Padding always adds a block, so 20 input bytes give 32 and 16 give 32.
            out = encrypted.length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    // Decrypts crypted_ into datas_ and returns the number of bytes written (0 on failure).
    public static int decry(ByteBuffer key_, ByteBuffer crypted_, ByteBuffer datas_) {
        int srcLen = 0;
        try {
            byte[] k_data = new byte[32];
            // Reads exactly 32 bytes from key_'s position and advances it; fewer remaining throws,
            // so 0 is returned.
            key_.get(k_data, 0, 32);
            SecretKeySpec skey = new SecretKeySpec(k_data, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            // Output is written from position 0, overwriting earlier contents.
            datas_.rewind();
            srcLen = cipher.doFinal(crypted_, datas_);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcLen;
    }

    // Upper-case hex representation of the bytes.
    static String byteArrayToString(byte[] in) {
        char[] out = new char[in.length * 2];
        for (int j = 0; j < in.length; j++) {
            // The & 15 drops sign extension from the shift, so a byte 0xA7 yields "A7".
            out[j * 2] = "0123456789ABCDEF".charAt((in[j] >> 4) & 15);
            out[(j * 2) + 1] = "0123456789ABCDEF".charAt(in[j] & 15);
        }
        return new String(out);
    }
}
