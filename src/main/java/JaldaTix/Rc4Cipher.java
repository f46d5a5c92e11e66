/*
 * Encrypts and decrypts whole byte arrays with the JCE RC4 cipher, building a new key spec and
 * Cipher on each call. Because RC4 XORs a keystream that the key determines, each call starts that
 * keystream from its beginning, so decrypting with the same key restores the input.
 */
package JaldaTix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 encryption and decryption of byte arrays.
 */
public class Rc4Cipher
{

    public static byte[] rc4Encrypt(byte[] data, byte[] key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }

    public static byte[] rc4Decrypt(byte[] data, byte[] key) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "RC4");
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(data);
    }
}
