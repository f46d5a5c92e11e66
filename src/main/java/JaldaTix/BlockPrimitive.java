/*
 * Runs the XTEA rounds in place on a block of two ints under a key of four ints. decrypt undoes
 * encrypt by running the same rounds in reverse order.
 */
package JaldaTix;

/**
 * XTEA: a 64-bit block cipher on two ints under a 128-bit key of four ints, 32 cycles.
 */
class BlockPrimitive
{
	private static final int DELTA = 0x9E3779B9;

	static void encrypt(int[] v, int[] k)
	{
		// v needs at least two ints and k at least four. The result overwrites v[0] and v[1].
		int v0 = v[0], v1 = v[1], sum = 0;
		for (int i = 0; i < 32; i++)
		{
			v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
			sum += DELTA;
			v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
		}
		v[0] = v0;
		v[1] = v1;
	}

	static void decrypt(int[] v, int[] k)
	{
		// DELTA * 32 wraps in int to the same sum that encrypt ends with, so the rounds come off
		// in reverse order.
		int v0 = v[0], v1 = v[1], sum = DELTA * 32;
		for (int i = 0; i < 32; i++)
		{
			v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
			sum -= DELTA;
			v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
		}
		v[0] = v0;
		v[1] = v1;
	}
}
