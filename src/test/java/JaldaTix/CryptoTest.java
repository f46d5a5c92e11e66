/*
 * Exercises the low-level crypto and stream classes against JDK implementations or fixed known
 * answers. Covered are raw deflate and zlib output streams with an Adler-32 checksum, a triple
 * block cipher and its single primitive, a 16-byte block cipher core, a cipher-feedback stream
 * with a MAC, and SHA-512. Also covered are a message stream that computes a MIC header and a
 * provider that creates algorithms by reflection. Most tests round-trip bytes from data() and
 * compare with java.util.zip, MessageDigest or a second decryption.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.*;
import org.junit.jupiter.api.Test;

class CryptoTest
{
	static byte[] hex(String s)
	{
		return HexFormat.of().parseHex(s);
	}

	static byte[] data(int n)
	{
		// The values i*31 mod 251 repeat with period 251 and stay in 0..250, giving varied but
		// repeatable bytes. For n = 70000 the product stays far below int overflow.
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte)(i * 31 % 251);
		return b;
	}

	@Test
	void deflateAndZlibStreams() throws Exception
	{
		byte[] in = data(70000);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		EncodingOutputStream s = new EncodingOutputStream(raw);
		// Writing in two chunks with a flush between them checks that a mid-stream flush still
		// leaves one decodable raw deflate stream.
		s.write(in, 0, 40000);
		s.flush();
		s.write(in, 40000, 30000);
		s.close();
		// Inflater(true) reads raw deflate with no zlib header or trailer.
		assertArrayEquals(in, new InflaterInputStream(new ByteArrayInputStream(raw.toByteArray()), new Inflater(true)).readAllBytes());
		// Once the stream is closed, even a single-byte write throws with this message.
		IOException e = assertThrows(IOException.class, () -> s.write(1));
		assertEquals("Output stream was already closed.", e.getMessage());

		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (ZlibOutputStream zs = new ZlibOutputStream(z))
		{
			zs.write(in);
		}
		// The default Inflater expects a zlib header and trailer, so this checks the wrapper that
		// ZlibOutputStream writes.
		assertArrayEquals(in, new InflaterInputStream(new ByteArrayInputStream(z.toByteArray())).readAllBytes());
		Adler32 jdk = new Adler32();
		Adler32Checksum a = new Adler32Checksum();
		jdk.update(in);
		// Splitting the update at 5 bytes checks that the running sums carry over between calls.
		a.update(in, 0, 5);
		a.update(in, 5, in.length - 5);
		assertEquals(jdk.getValue(), a.getValue());
		// The zlib trailer is the big-endian Adler-32 of the input, so getBytes must equal the
		// last four bytes of the stream.
		assertArrayEquals(a.getBytes(), Arrays.copyOfRange(z.toByteArray(), z.size() - 4, z.size()));
	}

	@Test
	void tripleBlockCipherRoundTrip()
	{
		int[] k1 = { 1, 2, 3, 4 }, k2 = { 5, 6, 7, 8 }, k3 = { 9, 10, 11, 12 };
		// The block is encrypted in place, while plain keeps the original eight bytes for
		// comparison.
		byte[] block = data(8), plain = block.clone();
		BlockCipher.encryptBlock(block, k1, k2, k3);
		assertFalse(Arrays.equals(plain, block));
		BlockCipher.decryptBlock(block, k1, k2, k3);
		assertArrayEquals(plain, block);
		// with one key thrice, encrypt-decrypt-encrypt is one encryption
		BlockCipher.encryptBlock(block, k1, k1, k1);
		// The primitive works on two 32-bit words, read here little-endian from the plain bytes,
		// so encryptBlock must use the same layout.
		ByteBuffer b = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
		int[] v = { b.getInt(0), b.getInt(4) };
		BlockPrimitive.encrypt(v, k1);
		b = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
		assertArrayEquals(v, new int[] { b.getInt(0), b.getInt(4) });
	}

	@Test
	void twofishKnownAnswers()
	{
		// Each row is key, plaintext and ciphertext in hex. The first three rows chain, each
		// output becoming the next row's plaintext and then key. The last two rows use 24- and
		// 32-byte keys.
		String[][] vectors = {
			{ "00000000000000000000000000000000", "00000000000000000000000000000000", "9F589F5CF6122C32B6BFEC2F2AE8C35A" },
			{ "00000000000000000000000000000000", "9F589F5CF6122C32B6BFEC2F2AE8C35A", "D491DB16E7B1C39E86CB086B789F5419" },
			{ "9F589F5CF6122C32B6BFEC2F2AE8C35A", "D491DB16E7B1C39E86CB086B789F5419", "019F9809DE1711858FAAC3A3BA20FBC3" },
			{ "0123456789ABCDEFFEDCBA98765432100011223344556677", "00000000000000000000000000000000", "CFD1D2E5A9BE9CDF501F13B892BD2248" },
			{ "0123456789ABCDEFFEDCBA987654321000112233445566778899AABBCCDDEEFF", "00000000000000000000000000000000", "37527BE0052334B89F0CFCCAE87CFA20" } };
		for (String[] v : vectors)
		{
			// expandKey fills forty subkey words and a 1024-word table, which processBlock then
			// reads.
			int[] k = new int[40], s = new int[1024];
			byte[] block = hex(v[1]);
			BlockCipherCore.expandKey(hex(v[0]), k, s);
			BlockCipherCore.processBlock(block, k, s);
			// The key hex is the failure message, so a broken vector can be identified.
			assertArrayEquals(hex(v[2]), block, v[0]);
		}
	}

	@Test
	void keyedCipherStream()
	{
		byte[] key = hex("0123456789ABCDEFFEDCBA9876543210"), iv = data(16), plain = data(100), text = plain.clone();
		// Uses 16-byte feedback segments and an 8-byte MAC, as the length check below confirms.
		KeyedBlockCipherStream enc = new KeyedBlockCipherStream(key, iv, 16, 8);
		enc.process(text, 0, text.length, true);
		// first segment: the enciphered IV XOR the plain text
		byte[] first = iv.clone();
		// Computing the first block directly shows that the stream is cipher feedback.
		int[] k = new int[40], s = new int[1024];
		BlockCipherCore.expandKey(key, k, s);
		BlockCipherCore.processBlock(first, k, s);
		for (int i = 0; i < 16; i++)
			assertEquals((byte)(first[i] ^ plain[i]), text[i]);
		KeyedBlockCipherStream dec = new KeyedBlockCipherStream(key, iv, 16, 8);
		// Decrypting in pieces of 37 and 63 bytes, neither a multiple of 16, checks that a partly
		// used segment carries across process calls.
		dec.process(text, 0, 37, false);
		dec.process(text, 37, 63, false);
		assertArrayEquals(plain, text);
		// The encryptor and the decryptor must end with the same MAC.
		assertArrayEquals(enc.getMac(), dec.getMac());
		assertEquals(8, enc.getMac().length);

		// one-byte feedback: a changed byte of cipher text garbles the bytes after it
		KeyedBlockCipherStream cfb8 = new KeyedBlockCipherStream(key, iv, 1, 4);
		// After the decryption above, text holds the plain bytes again, so this encrypts them
		// afresh.
		cfb8.process(text, 0, 32, true);
		text[3] ^= 1;
		// After one bit of cipher byte 3 is flipped, the same bit flips in plain byte 3. Bytes
		// 4..19 come out wrong while the altered byte sits in the 16-byte feedback register, and
		// decryption recovers from byte 20.
		new KeyedBlockCipherStream(key, iv, 1, 4).process(text, 0, 32, false);
		assertEquals(plain[3] ^ 1, text[3]);
		assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 4, 20), Arrays.copyOfRange(text, 4, 20)));
		assertArrayEquals(Arrays.copyOfRange(plain, 20, 32), Arrays.copyOfRange(text, 20, 32));
	}

	@Test
	void sha512OfAbc()
	{
		// The input is given at construction, and digest returns the 64-byte result, checked
		// against the known value for abc.
		Sha512Hash h = new Sha512Hash(ByteUtil.toBytes("abc"));
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
			+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", ByteUtil.toHex(h.digest()));
	}

	@Test
	void micDigest() throws Exception
	{
		// Codes 0 to 6 select no digest and then these JDK names in order; mic holds the label the
		// header must carry for each code.
		String[] names = { null, "SHA-1", "MD5", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
		String[] mic = { null, "sha1", "md5", "sha-224", "sha-256", "sha-384", "sha-512" };
		byte[] body = data(70000);
		for (int code = 0; code <= 6; code++)
		{
			// The header text has no blank line of its own, and the stream returns it, then CRLF,
			// then the body.
			MicDigestInputStream in = new MicDigestInputStream(new ByteArrayInputStream(body), "To: a\r\n", code);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			byte[] read = out.toByteArray();
			byte[] headers = ByteUtil.toBytes("To: a\r\n\r\n");
			assertArrayEquals(headers, Arrays.copyOf(read, headers.length));
			if (code == 0)
			{
				assertNull(in.getDigest());
				assertEquals("", in.getMicHeader());
				continue;
			}
			// The digest covers everything the stream returned, headers and blank line included.
			MessageDigest md = MessageDigest.getInstance(names[code]);
			md.update(read);
			String b64 = java.util.Base64.getEncoder().encodeToString(md.digest());
			// The MIC header is the Base64 digest, a comma and space, the label, then CRLF.
			assertEquals(b64 + ", " + mic[code] + "\r\n", in.getMicHeader());
		}
		// 7 header bytes + 2 for the blank line + 70000 body bytes = 70009.
		assertEquals(70009, new MicDigestInputStream(new ByteArrayInputStream(body), "To: a\r\n", 1).readAllBytes().length);
		// The switch is static and shared by all tests, so the finally block turns it off again.
		CryptoConfig.md5Disabled = true;
		try
		{
			MicDigestInputStream in = new MicDigestInputStream(new ByteArrayInputStream(body), "", 2);
			in.transferTo(OutputStream.nullOutputStream());
			// With MD5 switched off, code 2 yields no digest.
			assertNull(in.getDigest());
		}
		finally
		{
			CryptoConfig.md5Disabled = false;
		}
	}

	/**
	 * The class and its methods are public so ReflectiveCryptoProvider can create it and call the
	 * methods by name; each method ignores the name it is passed.
	 */
	public static class Provider
	{
		public HashAlgorithm getHashAlgorithm(String name)
		{
			return new Sha512Hash();
		}

		public KeyedHashAlgorithm getKeyedHashAlgorithm(String name)
		{
			return new HmacCalculator(null, this);
		}

		public RandomNumberGenerator getRandomNumberGenerator(String name)
		{
			return new RandomNumberGenerator();
		}

		public SymmetricAlgorithm getSymmetricAlgorithm(String name)
		{
			return new BlockCipher();
		}
	}

	@Test
	void reflectiveProvider() throws Exception
	{
		// Only the class name is given, and the provider reaches each factory method through
		// reflection.
		ReflectiveCryptoProvider p = new ReflectiveCryptoProvider(Provider.class.getName());
		assertEquals(Provider.class.getName(), p.getName());
		assertInstanceOf(Sha512Hash.class, p.createHashAlgorithm("SHA512"));
		assertInstanceOf(HmacCalculator.class, p.createKeyedHashAlgorithm("HMAC"));
		assertNotNull(p.createRandomNumberGenerator("RNG"));
		assertInstanceOf(BlockCipher.class, p.createSymmetricAlgorithm("3XTEA"));
		// Object has no getHashAlgorithm, so creation fails with a message naming both the
		// algorithm and the missing method.
		MailException e = assertThrows(MailException.class, () -> new ReflectiveCryptoProvider("java.lang.Object").createHashAlgorithm("MD5"));
		assertEquals("Could not create instance of hash algorithm \"MD5\": Could not call method \"getHashAlgorithm\": method does not exist.", e.getMessage());
	}

	@Test
	void byteArrayValueAndSettings()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 300 bytes written and read back through ValueStream must come back unchanged and report
		// type 4.
		new ByteArrayValue(data(300)).writeValue(new ValueStream(out));
		ByteArrayValue v = new ByteArrayValue();
		v.readValue(new ValueStream(new ByteArrayInputStream(out.toByteArray())));
		assertArrayEquals(data(300), v.value);
		assertEquals(4, v.type);

		// New settings default to 32 rounds, 4 key words and kind 3.
		CipherBlockSettings s = new CipherBlockSettings();
		assertEquals(32, s.rounds);
		assertEquals(4, s.keyWords);
		assertEquals(3, s.kind);
	}
}
