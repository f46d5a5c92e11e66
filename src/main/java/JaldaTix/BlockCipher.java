package JaldaTix;

public class BlockCipher extends CipherAlgorithm
{

    /**
     * Encrypts a 64-bit block of data
     * @param block The block of data to encrypt
     * @param key1 The key part 1
     * @param key2 The key part 2
     * @param key3 The key part 3
     */
    static void encryptBlock(byte[] block, int[] key1, int[] key2, int[] key3)
    {
        // Encode the block as two integers
        int[] intBlock = new int[2];
        // Bytes are packed little-endian, four per int: 01 02 03 04 becomes 0x04030201. The block
        // needs at least 8 bytes, and only the first 8 are touched.
        int i = 0;
        for (int b = 0; b < 2; b++)
        {
            // Masking strips the sign extension of Java bytes, so byte 0x80 adds 0x80 rather than
            // 0xFFFFFF80.
            intBlock[b] =  ((block[i++]) & 0xff);
            intBlock[b] |= ((block[i++] << 8) & 0xff00);
            intBlock[b] |= ((block[i++] << 16) & 0xff0000);
            intBlock[b] |= ((block[i++] << 24) & 0xff000000);
        }

        // Encrypt using the keys
        BlockPrimitive.encrypt(intBlock, key1);
        // Encrypt, decrypt, encrypt with the three keys in turn; decryptBlock undoes this in
        // reverse order.
        BlockPrimitive.decrypt(intBlock, key2);
        BlockPrimitive.encrypt(intBlock, key3);

        // Put the block back as a set of bytes
        i = 0;
        for (int b = 0; b < 2; b++)
        {
            // The byte casts keep the low 8 bits, writing the ints back in the same little-endian
            // order.
            block[i++] = (byte)intBlock[b];
            block[i++] = (byte)(intBlock[b] >>> 8);
            block[i++] = (byte)(intBlock[b] >>> 16);
            block[i++] = (byte)(intBlock[b] >>> 24);
        }
    }

    /**
     * Decrypts a 64-bit block of data
     * @param block The block of data to decrypt
     * @param key1 The key part 1
     * @param key2 The key part 2
     * @param key3 The key part 3
     */
    static void decryptBlock(byte[] block, int[] key1, int[] key2, int[] key3)
    {
        // Encode the block as two integers
        int[] intBlock = new int[2];
        int i = 0;
        for (int b = 0; b < 2; b++)
        {
            intBlock[b] =  ((block[i++]) & 0xff);
            intBlock[b] |= ((block[i++] << 8) & 0xff00);
            intBlock[b] |= ((block[i++] << 16) & 0xff0000);
            intBlock[b] |= ((block[i++] << 24) & 0xff000000);
        }

        // Decrypt using the keys
        BlockPrimitive.decrypt(intBlock, key3);
        // Exact reverse of encryptBlock: key3 first, key1 last; changing either order breaks round
        // trips.
        BlockPrimitive.encrypt(intBlock, key2);
        BlockPrimitive.decrypt(intBlock, key1);

        // Put the block back as a set of bytes
        i = 0;
        for (int b = 0; b < 2; b++)
        {
            block[i++] = (byte)intBlock[b];
            block[i++] = (byte)(intBlock[b] >>> 8);
            block[i++] = (byte)(intBlock[b] >>> 16);
            block[i++] = (byte)(intBlock[b] >>> 24);
        }
    }

}
