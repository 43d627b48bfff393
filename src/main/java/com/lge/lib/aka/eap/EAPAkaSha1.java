/*
 * Runs the SHA-1 compression function on one 64-byte block, starting from chaining values the
 * caller can set. run splits the block into 16 words and expands them into the 80-word schedule w
 * while stepping through the 80 rounds. It then adds the result into h0 to h4, which persist for
 * the next call. initSha1 resets the chaining values; no padding or length encoding is done here.
 */
package com.lge.lib.aka.eap;

public class EAPAkaSha1
{
	/**
	 * These int literals have the top bit set and sign-extend to negative longs; initSha1 masks
	 * them back to 32 bits.
	 */
	public final long H0_VALUE = 0x67452301;

	public final long H1_VALUE = 0xEFCDAB89;

	public final long H2_VALUE = 0x98BADCFE;

	public final long H3_VALUE = 0x10325476;

	public final long H4_VALUE = 0xC3D2E1F0;

	long h0;
	long h1;
	long h2;
	long h3;
	long h4;
	long[] w;

	private long k1;
	private long k2;
	private long k3;
	private long k4;

	long[] block;

	public EAPAkaSha1()
	{
		block = null;
		w = null;

		h0 = 0x67452301;
		h1 = 0xEFCDAB89;
		h2 = 0x98BADCFE;
		h3 = 0x10325476;
		h4 = 0xC3D2E1F0;

		k1 = unsigned32(0X5A827999);
		k2 = unsigned32(0X6ED9EBA1);
		k3 = unsigned32(0X8F1BBCDC);
		k4 = unsigned32(0XCA62C1D6);
	}

	/**
	 * Each helper masks to 32 bits because values live in longs and ~ sets the upper 32 bits.
	 */
	private long ch(long x, long y, long z)
	{
		return unsigned32(x & y ^ ~x & z);
	}

	private long parity(long x, long y, long z)
	{
		return unsigned32(x ^ y ^ z);
	}

	private long maj(long x, long y, long z)
	{
		return unsigned32(x & y ^ x & z ^ y & z);
	}

	/**
	 * getW builds w[t] from earlier entries, so rounds must run in order from 0 to 79 within one
	 * run call. The function and constant change every 20 rounds: ch, parity, maj, parity.
	 */
	private long f(long[] m, long a, long b, long c, long d, long e, int t)
	{
		w[t] = getW(m, t);
		long temp = w[t] + rotl(a, 5) + e;

		if (t >= 0 && t <= 19)
		{
			temp = temp + ch(b, c, d) + k1;
		}
		else if (t >= 20 && t <= 39)
		{
			temp = temp + parity(b, c, d) + k2;
		} 
		else if (t >= 40 && t <= 59)
		{
			temp = temp + maj(b, c, d) + k3;		
		}
		else if (t >= 60 && t <= 79)
		{
			temp = temp + parity(b, c, d) + k4;
		}
		return unsigned32(temp);
	}

	private long unsigned32(long n)
	{
		return n & 0xFFFFFFFFl;
	}

	private long rotl(long x, int n)
	{
		// Assumes x already fits in 32 bits; the mask drops the bits shifted past bit 31.
		long temp = (x << n) | (x >>> (32 - n));
		return unsigned32(temp);
	}

	private long getW(long[] m, int t)
	{
		if ((t >= 0) && (t <= 15))
		{
			return unsigned32(m[t]);
		}
		else
		{
			// Schedule words after 15 are the XOR of the words 3, 8, 14 and 16 positions back,
			// rotated left by one.
			long temp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			return unsigned32(rotl(temp, 1));
		}
	}

	public void initSha1()
	{
		h0 = unsigned32(H0_VALUE);
		h1 = unsigned32(H1_VALUE);
		h2 = unsigned32(H2_VALUE);
		h3 = unsigned32(H3_VALUE);
		h4 = unsigned32(H4_VALUE);
	}

	/**
	 * Masks each value to 32 bits so negative or wider longs can be passed.
	 */
	public void initSha1(long h0, long h1, long h2, long h3, long h4)
	{
		this.h0 = unsigned32(h0);
		this.h1 = unsigned32(h1);
		this.h2 = unsigned32(h2);
		this.h3 = unsigned32(h3);
		this.h4 = unsigned32(h4);
	}

	public byte[] run(byte[] rawData)
	{
		byte[] digest = new byte[20];

		w = new long[80];

		long a = unsigned32(h0);
		long b = unsigned32(h1);
		long c = unsigned32(h2);
		long d = unsigned32(h3);
		long e = unsigned32(h4);

		block = new long[16];
		for (int i = 0; i < 16; i++)
		{
			block[i] = EAPAkaUtils.byteArrayTolong(rawData, i, 4);
		}

		for (int t = 0; t < 80; t++)
		{
			long temp = f(block, a, b, c, d, e, t);
			e = d;
			d = c;
			c = rotl(b, 30);
			b = a;
			a = temp;
		}

		// Chaining values are updated in place, so a second run continues from this block's state
		// unless initSha1 is called first.
		h0 = unsigned32(h0 + a);
		EAPAkaUtils.longTobyteArray(h0, digest, 0, 4);

		h1 = unsigned32(h1 + b);
		EAPAkaUtils.longTobyteArray(h1, digest, 1, 4);

		h2 = unsigned32(h2 + c);
		EAPAkaUtils.longTobyteArray(h2, digest, 2, 4);

		h3 = unsigned32(h3 + d);
		EAPAkaUtils.longTobyteArray(h3, digest, 3, 4);

		h4 = unsigned32(h4 + e);
		EAPAkaUtils.longTobyteArray(h4, digest, 4, 4);

		return digest;
	}
}
