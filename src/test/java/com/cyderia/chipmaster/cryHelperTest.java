/*
 * Checks cryHelper's AES helpers and its hex formatting against the JDK's own Cipher.
 */
package com.cyderia.chipmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class cryHelperTest {
    /**
     * This key is longer than 32 bytes. The decryption test encrypts with only its first 32 bytes,
     * so it expects cryHelper to take its AES key from those 32.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdefEXTRA".getBytes();

    @Test
    public void encryGivesThePaddedCiphertextLengthAndZeroOnFailure() {
        // Five bytes pad up to one 16-byte block. A full 16 bytes gets a whole extra block of
        // padding, giving 32.
        assertEquals(16, cryHelper.encry(KEY, "hello".getBytes()));
        assertEquals(32, cryHelper.encry(KEY, new byte[16]));
        // A null key is expected to give 0 rather than throw.
        assertEquals(0, cryHelper.encry(null, new byte[16]));
    }

    @Test
    public void decryWritesThePlaintextAndGivesZeroForAShortKeyOrBadData() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY, 32), "AES"));
        byte[] crypted = cipher.doFinal("chip master".getBytes());
        ByteBuffer out = ByteBuffer.allocate(32);
        // 11 is the length of "chip master". The output buffer has room for two blocks.
        assertEquals(11, cryHelper.decry(ByteBuffer.wrap(KEY), ByteBuffer.wrap(crypted), out));
        assertArrayEquals("chip master".getBytes(), Arrays.copyOf(out.array(), 11));

        // A 31-byte key, one short of 32, gives 0. So do 15 bytes of data, which is not a whole
        // AES block.
        assertEquals(0, cryHelper.decry(ByteBuffer.wrap(new byte[31]), ByteBuffer.wrap(crypted), ByteBuffer.allocate(32)));
        assertEquals(0, cryHelper.decry(ByteBuffer.wrap(KEY), ByteBuffer.wrap(new byte[15]), ByteBuffer.allocate(32)));
    }

    @Test
    public void byteArrayToStringIsUpperCaseHex() {
        // Each byte gives two upper-case hex digits and keeps its leading zero: 0x00 gives "00",
        // 0xAB gives "AB", 0x7F gives "7F".
        assertEquals("00AB7F", cryHelper.byteArrayToString(new byte[] {0x00, (byte) 0xAB, 0x7F}));
    }
}
