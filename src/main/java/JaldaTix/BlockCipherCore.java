/*
 * Two static steps make up the cipher: expandKey turns a key into 40 round keys and a 1024-entry
 * table, and processBlock uses both to encipher one 16-byte block. For each byte position j and
 * byte value x, the table stores MDS column j times the key-dependent S-box output, so g needs
 * only four lookups and XORs. Q, built once at class load, holds the two fixed byte permutations
 * that both the key schedule and the table pass through.
 */
package JaldaTix;

/**
 * Twofish: the 128-bit block cipher with 40 round keys and key-dependent S-boxes, here kept as
 * four 256-entry tables that fold in the MDS matrix.
 */
class BlockCipherCore
{
	// the 4-bit tables of the permutations q0 and q1
	private static final String[] T = {
		"817D6F320B59ECA4", "ECB81235F4A6709D", "BA5E6D90C8F32471", "D7F4126E9B3085CA",
		"28BDF76E31940AC5", "1E2B4C376DA5F908", "4C75169A0ED82B3F", "B951C3DE647F208A" };
	// which q each byte meets at each stage of h: stages 0 to 3 take key word 0 to 3, stage 4 is last
	private static final int[][] ORDER = { {0, 0, 1, 1}, {0, 1, 0, 1}, {1, 1, 0, 0}, {1, 0, 0, 1}, {1, 0, 1, 0} };
	private static final int[][] MDS = { {0x01, 0xEF, 0x5B, 0x5B}, {0x5B, 0xEF, 0xEF, 0x01}, {0xEF, 0x5B, 0x01, 0xEF}, {0xEF, 0x01, 0xEF, 0x5B} };
	private static final int[][] RS = {
		{0x01, 0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E}, {0xA4, 0x56, 0x82, 0xF3, 0x1E, 0xC6, 0x68, 0xE5},
		{0x02, 0xA1, 0xFC, 0xC1, 0x47, 0xAE, 0x3D, 0x19}, {0xA4, 0x55, 0x87, 0x5A, 0x58, 0xDB, 0x9E, 0x03} };
	private static final int[][] Q = new int[2][256];

	static
	{
		// Each permutation splits x into nibbles a and b, mixes them and looks each up in a T
		// table twice, then joins them as (b << 4) | a.
		for (int n = 0; n < 2; n++)
			for (int x = 0; x < 256; x++)
			{
				int a = x >> 4, b = x & 15;
				for (int r = 0; r < 2; r++)
				{
					int a1 = a ^ b, b1 = (a ^ ((b >> 1) | (b << 3)) ^ (a << 3)) & 15;
					a = Character.digit(T[n * 4 + r * 2].charAt(a1), 16);
					b = Character.digit(T[n * 4 + r * 2 + 1].charAt(b1), 16);
				}
				Q[n][x] = (b << 4) | a;
			}
	}

	/**
	 * Multiplies in GF(2^8) by shift and XOR, reducing by poly whenever a reaches bit 8; mul(0x80,
	 * 2, 0x169) gives 0x100 ^ 0x169 = 0x69.
	 */
	private static int mul(int a, int b, int poly)
	{
		int p = 0;
		for (; b != 0; b >>= 1)
		{
			if ((b & 1) != 0)
				p ^= a;
			a <<= 1;
			if ((a & 0x100) != 0)
				a ^= poly;
		}
		return p;
	}

	// byte j of the word h(X, L) before the MDS matrix, for input byte x
	private static int sbox(int j, int x, int[] l, int k)
	{
		// Starts at key word k - 1 and works down to word 0, so k = 2 uses ORDER rows 1 and 0
		// before the final row 4.
		for (int s = k - 1; s >= 0; s--)
			x = Q[ORDER[s][j]][x] ^ ((l[s] >>> (8 * j)) & 0xFF);
		return Q[ORDER[4][j]][x];
	}

	// MDS column j times byte y
	private static int column(int j, int y)
	{
		int z = 0;
		for (int i = 0; i < 4; i++)
			z |= mul(MDS[i][j], y, 0x169) << (8 * i);
		return z;
	}

	private static int h(int x, int[] l, int k)
	{
		int z = 0;
		for (int j = 0; j < 4; j++)
			z ^= column(j, sbox(j, (x >>> (8 * j)) & 0xFF, l, k));
		return z;
	}

	private static int g(int x, int[] s)
	{
		return s[x & 0xFF] ^ s[256 + ((x >>> 8) & 0xFF)] ^ s[512 + ((x >>> 16) & 0xFF)] ^ s[768 + (x >>> 24)];
	}

	/**
	 * Fills the 40 round keys and the 1024 S-box entries from a key of up to 32 bytes (shorter
	 * keys are padded with zeros to 16, 24 or 32 bytes).
	 */
	static void expandKey(byte[] key, int[] roundKeys, int[] sBoxTables)
	{
		// A 20-byte key gives k = 3: 24 bytes are read, the last four as zeros.
		int k = key.length <= 16 ? 2 : key.length <= 24 ? 3 : 4;
		int[] even = new int[k], odd = new int[k], s = new int[k];
		for (int i = 0; i < 8 * k; i++)
		{
			int m = i < key.length ? key[i] & 0xFF : 0;
			int[] words = (i & 4) == 0 ? even : odd;
			words[i / 8] |= m << (8 * (i & 3));
			for (int r = 0; r < 4; r++)
				s[k - 1 - i / 8] ^= mul(RS[r][i & 7], m, 0x14D) << (8 * r);
		}
		for (int i = 0; i < 20; i++)
		{
			// Round pair i runs h on the bytes 2i and 2i + 1 repeated four times, for example
			// 0x02020202 and 0x03030303 for i = 1.
			int a = h(2 * i * 0x01010101, even, k);
			int b = Integer.rotateLeft(h((2 * i + 1) * 0x01010101, odd, k), 8);
			roundKeys[2 * i] = a + b;
			roundKeys[2 * i + 1] = Integer.rotateLeft(a + 2 * b, 9);
		}
		for (int j = 0; j < 4; j++)
			for (int x = 0; x < 256; x++)
				sBoxTables[j * 256 + x] = column(j, sbox(j, x, s, k));
	}

	/**
	 * Encrypts the first 16 bytes of block in place.
	 */
	static void processBlock(byte[] block, int[] roundKeys, int[] sBoxTables)
	{
		int[] x = new int[4];
		for (int i = 0; i < 16; i++)
			x[i / 4] |= (block[i] & 0xFF) << (8 * (i & 3));
		// Round keys 0-3 whiten the input, 4-7 whiten the output, and 8-39 feed the 16 rounds two
		// at a time.
		for (int i = 0; i < 4; i++)
			x[i] ^= roundKeys[i];
		for (int r = 0; r < 16; r++)
		{
			// Rounds alternate: even rounds read x[0] and x[1] and change x[2] and x[3]; odd
			// rounds do the reverse.
			int a = r % 2 * 2, c = 2 - a;
			int t0 = g(x[a], sBoxTables), t1 = g(Integer.rotateLeft(x[a + 1], 8), sBoxTables);
			x[c] = Integer.rotateRight(x[c] ^ (t0 + t1 + roundKeys[2 * r + 8]), 1);
			x[c + 1] = Integer.rotateLeft(x[c + 1], 1) ^ (t0 + 2 * t1 + roundKeys[2 * r + 9]);
		}
		for (int i = 0; i < 16; i++)
			block[i] = (byte)((x[(i / 4 + 2) % 4] ^ roundKeys[i / 4 + 4]) >>> (8 * (i & 3)));
	}
}
