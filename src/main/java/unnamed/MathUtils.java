/*
 * Static numeric helpers: sine and cosine looked up in tables filled once by the static
 * initializer, an arcsine from argument reduction plus a rational approximation, integer rounding
 * and square roots, array fill and copy, and an ARGB resampler built on copy and blendArgb. The
 * tables and one clock-seeded Random are shared static state.
 */
package unnamed;

import java.util.Random;

public final class MathUtils {
	/**
	 * Must stay a power of two, because fastSin and fastCos wrap indices by masking with tableSize
	 * - 1.
	 */
	private static int tableSize = 4096;
	
	/**
	 * 4096 / (2π) ≈ 651.8986 entries per radian, so the tables span exactly one full turn.
	 */
	private static final float tableScale = 651.8986f;
	
	private static float[] sinTable = new float[tableSize];
	
	private static float[] cosTable = new float[tableSize];
	
	private static final Random random;
	
    public static float sign(float n) {
        if (n == 0) {
            return 0;
        } else if (n > 0) {
            return 1;
        } else {
            return -1;
        }
    }
	
    static {
    	
		random = new Random(System.currentTimeMillis());
		
		for (int i = 0; i < tableSize; i++) {
			float t = (float) i * (1f / tableScale);
			sinTable[i] = (float) Math.sin(t);
			cosTable[i] = (float) Math.cos(t);
		}
	}

    public static float toRadians(float degrees) {
		return degrees * 0.017453292f;
	}
    
	public static float fastSin(float n) {

		// The cast truncates toward zero, and adding 512 whole turns leaves the slot unchanged
		// after masking with 4095; e.g. n = -0.01 gives slot -6, which the offset and mask turn
		// into 4090, the same angle one turn on.
		int i = (int) (n * tableScale) + tableSize * 512;
		return sinTable[i & tableSize - 1];
	}
	
	public static float fastCos(float n) {
		
		int i = (int) (n * tableScale) + tableSize * 512;
		return cosTable[i & tableSize - 1];
	}
    
	public static float acos(float value) {
		
		float f;
		
		if ((f = asin(value)) == Float.NaN) {
			
			return f;
		}
		
		return (float) (Math.PI / 2) - f;
	}
	
	public static float asin(float value) {
		
		float x = value;
		
		if ((x < -1) || (x > 1)) {
			
			return Float.NaN;
		}
		// Answered directly because the division below would divide by zero at |x| = 1.
		if (x == -1) {
			
			return (float) (-Math.PI / 2);
		}
		if (x == 1) {
			
			return (float) (Math.PI / 2);
		}
		
		// asin(x) = atan(x / sqrt(1 - x^2))
		x /= (float) Math.sqrt(1 - (x * x));
		
		boolean isNegative = false, reciprocal = false;
		
		int atanCount = 0;
		
		if (x < 0) {
			
			x = -x;
			isNegative = true;
		}
		// Uses atan(x) = π/2 - atan(1/x); the reciprocal flag undoes this at the end.
		if (x > 1) {
			
			x = 1 / x;
			reciprocal = true;
		}
		
		// reduce the argument in steps of pi/6 until it is small enough for the approximation
		while (x > 0.2617994f) {
			
			// Applies atan(x) = π/6 + atan((x√3 - 1)/(x + √3)); e.g. asin(0.5): x = 0.57735
			// reduces to about 0 in one step, and adding π/6 below gives 0.5236.
			x = (x * (float) Math.sqrt(3) - 1) * (1 / (x + (float) Math.sqrt(3)));
			
			atanCount++;
		}
			
		float x2;
		
		x2 = x * x;
		
		x = (0.55913709f / (x2 + 1.4087812f) + 0.60310579f - x2 * 0.05160454f) * x;
		
		while (atanCount > 0) {
			
			x += 0.5235988f;
			
			atanCount--;
		}
			
		if (reciprocal) {
			
			x = (float) (Math.PI / 2) - x;
		}
			
		if (isNegative) {
			
			x = -x;
		}
			
		return x;
	}
	
	public static int clamp(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
	
	public static float clamp(float value, float min, float max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		return value;
	}
	
	/**
	 * Not modular: anything above max becomes 0 and anything below 0 becomes max; e.g. max 9,
	 * value 12 gives 0.
	 */
	public static int wrap(int value, int min, int max) {
		if (value > max) {
			value = 0;
		} else if (value < 0) {
			value = max;
		}
		return value;
	}
	
	/**
	 * Returns the exponent of whichever power of two lies nearest n, comparing the smallest one at
	 * or above n with its half; ties go down, so 6 gives 2 and 7 gives 3.
	 */
	public static int nearestLog2(int n) {
		int powerOf2 = 1;
		int i = 0;
		
		while (powerOf2 < n) {
			powerOf2 <<= 1;
			i++;
		}
		
		if (Math.abs(powerOf2 - n) < Math.abs((powerOf2 >> 1) - n)) {
			return i;
		} else {
			return i - 1;
		}
	}
	
	/**
	 * Decrementing first keeps exact powers fixed: 16 becomes 15, the shifts set every lower bit,
	 * and adding 1 restores 16, while 17 gives 32. Inputs above 2^30 overflow.
	 */
	public static int nextPowerOfTwo(int n) {
		n--;
	    n |= n >> 1;
	    n |= n >> 2;
	    n |= n >> 4;
	    n |= n >> 8;
	    n |= n >> 16;
	    n++;
	    return n;
	}
	
	public static int randomInt(int min, int max) {
		// Both bounds are inclusive; nextInt needs a positive bound, so max must be at least min.
		return min + random.nextInt((max - min) + 1);
	}
    
	public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }
	
	// fills by repeatedly copying the already filled part, doubling it each step
	public static final void fill(Object[] array, int from, int len, Object value) {
		if (len == 0) return;
		len--;
		int j = 1;
		int to = from + 1;
		array[from] = value;
		// E.g. len 5: after slot from is set, copies of 1 and 2 slots fill 4, and the last slot is
		// copied after the loop; each copy reads from the filled prefix, so source and destination
		// never overlap.
		while (j < len) {
			System.arraycopy(array, from, array, to, j);
			len = len - j;
			to = to + j;
			j = j << 1;
		}
		if (len != 0) System.arraycopy(array, from, array, to, len);
	}
	
	public static final void fill(int[] array, int from, int len, int value) {
		if (len == 0) return;
		len--;
		int j = 1;
		int to = from + 1;
		array[from] = value;
		while (j < len) {
			System.arraycopy(array, from, array, to, j);
			len = len - j;
			to = to + j;
			j = j << 1;
		}
		if (len != 0) System.arraycopy(array, from, array, to, len);
	}
	
	/**
	 * Destination comes first, the reverse of System.arraycopy's argument order.
	 */
	public static final void copy(int dst[], int dstoffset, int src[], int srcoffset, int len) {
		System.arraycopy(src, srcoffset, dst, dstoffset, len);
	}
	
	/**
	 * Moves each 8-bit channel of c0 toward c1 by alpha/256; e.g. 0 toward 255 with alpha 128
	 * gives 127.
	 */
	private static final int blendArgb(int c0, int c1, int alpha) {
		if (alpha == 0) return c0;
		final int a0 = c0 >>> 24;
		final int r0 = (c0 >> 16) & 0xff;
		final int g0 = (c0 >> 8) & 0xff;
		final int b0 = c0 & 0xff;
		return (a0 + ((alpha * ((c1 >>> 24) - a0)) >> 8)) << 24 | (r0 + ((alpha * (((c1 >> 16) & 0xff) - r0)) >> 8)) << 16 | (g0 + ((alpha * (((c1 >> 8) & 0xff) - g0)) >> 8)) << 8
		        | (b0 + ((alpha * ((c1 & 0xff) - b0)) >> 8));
	}
	
	public static final void resample(int dst[], int dstoffset, int dstwidth, int dstheight, int src[], int srcoffset, int srcwidth, int srcheight) {
		resample(dst, dstoffset, dstwidth, dstheight, src, srcoffset, srcwidth, srcheight, false);
	}
	
	/**
	 * Nearest-neighbour scaling with 8.8 fixed-point steps; with filter, each pixel blends toward
	 * its right neighbour unless in the first or last column, toward the one below unless in the
	 * first or last row, and diagonally when neither, weighted by the fractional position.
	 */
	public static final void resample(int dst[], int dstoffset, int dstwidth, int dstheight, int src[], int srcoffset, final int srcwidth, final int srcheight, boolean filter) {
		if ((dstwidth == srcwidth) && (dstheight == srcheight)) {
			copy(dst, dstoffset, src, srcoffset, dstwidth * dstheight);
			return;
		}
		// Source pixels per output pixel, times 256; e.g. 100 columns into 200 gives 128, so the
		// source column advances every second output pixel.
		final int x_ratio = (srcwidth << 8) / dstwidth;
		final int y_ratio = (srcheight << 8) / dstheight;
		int dx, dy;
		int xacc, yacc;
		int xa, ya;
		dy = dstoffset; // offset of the current line in dst array
		yacc = 0;
		final int srclen = srcwidth * srcheight;
		int syoff = -1; // src offset of the last rendered line, -1 so the first line is rendered
		for (int y = 0; y < dstheight; y++) {
			// Unfiltered, a row mapping to the same source row as the one before is copied from
			// the previous output row; filtering always recomputes, since the blend depends on
			// yacc.
			if (filter || (syoff != srcoffset)) {
				int sxoff = srcoffset; // x offset into src array
				dx = dy;
				xacc = 0;
				for (int x = 0; x < dstwidth; x++) {
					int c00 = src[sxoff];
					if (filter) {
						// left or right edge
						xa = (x == 0 || x == (dstwidth - 1)) ? 1 : 0;
						// top or bottom edge
						ya = (y == 0 || y == (dstheight - 1)) ? 1 : 0;
						if ((xa == 0) && (sxoff + 1 < srclen)) {
							c00 = blendArgb(c00, src[sxoff + 1], xacc);// horizontal
						}
						if ((ya == 0) && (sxoff + srcwidth < srclen)) {
							c00 = blendArgb(c00, src[sxoff + srcwidth], yacc);// vertical
						}
						if ((xa == 0) && (ya == 0) && (sxoff + srcwidth + 1 < srclen)) {
							c00 = blendArgb(c00, src[sxoff + srcwidth + 1], (xacc * yacc) >> 8);// diagonal
						}
					}
					dst[dx++] = c00;
					xacc += x_ratio;
					while (xacc >= 0x100) {
						xacc -= 0x100;
						sxoff++;
					}
				}
				syoff = srcoffset;
			} else {
				// same row (source y didn't change as very next destination
				// line) => system.arraycopy
				System.arraycopy(dst, dy - dstwidth, dst, dy, dstwidth);
			}
			yacc += y_ratio;
			while (yacc >= 0x100) {
				yacc -= 0x100;
				srcoffset += srcwidth;
			}
			dy += dstwidth;
		}
	}
	
	/**
	 * Squares repeatedly up to the largest power of two not above index, then recurses on what is
	 * left; a negative index gives the reciprocal of the positive power.
	 */
	public static float pow(float base, int index) {
		if (index == 0) {
			return 1f;
		} else if (index < 0) {
			return 1f / pow(base, -index);
		} else if (index == 1) {
			return base;
		} else {
			// E.g. index 5: squaring stops at shift 4 with fix = base^4, and the recursive call
			// supplies base^1.
			float fix = base;
			int shift = 1;
			while ((shift << 1) <= index) {
				fix = fix * fix;
				shift = shift << 1;
			}
			return fix * pow(base, index - shift);
		}
	}
	
	// digit-by-digit integer square root
	public static int fixedSqrtInt(int xi) {
		// y holds twice the partial root; each step subtracts the next bit's contribution if it
		// fits in xi. For 16 only the 0x0004 test passes, leaving y = 8 and returning 4; a
		// negative input passes no test and gives 0.
		int y = 0;
		if (xi >= 0x40000000) {
			xi -= 0x40000000;
			y |= 0x10000;
		}
		if (xi >= ((y + 0x4000) << 14)) {
			xi -= (y + 0x4000) << 14;
			y |= 0x8000;
		}
		if (xi >= ((y + 0x2000) << 13)) {
			xi -= (y + 0x2000) << 13;
			y |= 0x4000;
		}
		if (xi >= ((y + 0x1000) << 12)) {
			xi -= (y + 0x1000) << 12;
			y |= 0x2000;
		}
		if (xi >= ((y + 0x0800) << 11)) {
			xi -= (y + 0x0800) << 11;
			y |= 0x1000;
		}
		if (xi >= ((y + 0x0400) << 10)) {
			xi -= (y + 0x0400) << 10;
			y |= 0x0800;
		}
		if (xi >= ((y + 0x0200) << 9)) {
			xi -= (y + 0x0200) << 9;
			y |= 0x0400;
		}
		if (xi >= ((y + 0x0100) << 8)) {
			xi -= (y + 0x0100) << 8;
			y |= 0x0200;
		}
		if (xi >= ((y + 0x0080) << 7)) {
			xi -= (y + 0x0080) << 7;
			y |= 0x0100;
		}
		if (xi >= ((y + 0x0040) << 6)) {
			xi -= (y + 0x0040) << 6;
			y |= 0x0080;
		}
		if (xi >= ((y + 0x0020) << 5)) {
			xi -= (y + 0x0020) << 5;
			y |= 0x0040;
		}
		if (xi >= ((y + 0x0010) << 4)) {
			xi -= (y + 0x0010) << 4;
			y |= 0x0020;
		}
		if (xi >= ((y + 0x0008) << 3)) {
			xi -= (y + 0x0008) << 3;
			y |= 0x0010;
		}
		if (xi >= ((y + 0x0004) << 2)) {
			xi -= (y + 0x0004) << 2;
			y |= 0x0008;
		}
		if (xi >= ((y + 0x0002) << 1)) {
			xi -= (y + 0x0002) << 1;
			y |= 0x0004;
		}
		if (xi >= (y + 0x0001)) {
			y |= 0x0002;
		}
		return y >> 1;
    }
	
	public static float fixedSqrt(float x, int frac) {
		// Scaling x by 2^30 scales the root by 2^15, which is divided back out; e.g. 0.25 gives
		// 2^28, root 2^14, result 0.5. From 2 upward the int conversion saturates, capping the
		// result near √2.
		return fixedSqrtInt((int)(x * (float)(1 << 30))) / (float)(1 << 15);
	}
}
