/*
 * Encrypts text to raw AES-CBC bytes and decrypts hex-encoded ciphertext back to raw bytes, using
 * the constructor's key and a fixed IV. The cipher runs without padding, so encrypt first pads the
 * text with spaces to a 16-character boundary. Decrypt returns the plaintext with those spaces
 * still on the end. toHex and fromHex convert between bytes and two-digit hex, so encrypt's output
 * must go through toHex before decrypt can read it.
 */
package sk.raltelin.woods_converter;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private String ivString = "fedcba9876543210";
    private String key = "0123456789abcdef";
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    /**
     * encrypt and decrypt share this one Cipher and re-initialise it on every call, so calls on
     * one instance must not run at the same time.
     */
    private Cipher cipher;

    public AesCipher(String aesKey) {
        key = aesKey;
        ivSpec = new IvParameterSpec(ivString.getBytes());
        // The key's byte length must be an AES key size (16, 24 or 32); otherwise init throws, and
        // encrypt or decrypt report it as their wrapped exception.
        keySpec = new SecretKeySpec(key.getBytes(), "AES");

        try {
            // If getInstance fails, cipher stays null and every later encrypt or decrypt fails
            // with its wrapped exception instead.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(String text) throws Exception {
        if(text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // NoPadding needs whole 16-byte blocks, but padToBlock counts characters, so this
            // holds only when each character encodes to one byte in the default charset.
            encrypted = cipher.doFinal(padToBlock(text).getBytes());
        } catch (Exception e)
        {
            throw new Exception("[encrypt] " + e.getMessage());
        }
        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        if(code == null || code.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted;
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // code must be hex as produced by toHex; the returned bytes keep the trailing spaces
            // that padToBlock added.
            decrypted = cipher.doFinal(fromHex(code));
        }
        catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
        return decrypted;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;

        String result = "";
        for (int i = 0; i < buf.length; i++) {
            // Values below 16 get a leading zero so every byte takes exactly two lowercase digits,
            // e.g. 5 becomes 05 and -1 (0xFF) becomes ff.
            if ((buf[i] & 0xFF) < 16)
                result = result + "0" + Integer.toHexString(buf[i] & 0xFF);
            else
                result = result + Integer.toHexString(buf[i] & 0xFF);
        }
        return result;
    }

    public static byte[] fromHex(String s) {
        if (s == null)
            return null;

        if (s.length() < 2)
            return null;

        // Odd-length input drops its last character, e.g. 0a1 gives the single byte 0x0a; a
        // non-hex pair throws NumberFormatException.
        byte[] r = new byte[s.length() / 2];
        for (int n = 0; n < r.length; ++n)
            r[n] = (byte) Integer.parseInt(s.substring(2 * n, 2 * n + 2), 16);

        return r;
    }

    private static String padToBlock(String plaintext) {
        // At least one space is always added: length 5 gets 11 spaces to reach 16, while length 16
        // gets 16 more to reach 32.
        int bytesNeeded = 16 - (plaintext.length() % 16);
        for (int i = 0; i < bytesNeeded; i++)
            plaintext += " ";
        return plaintext;
    }
}
