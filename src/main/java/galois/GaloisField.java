/*
 * Finite-field arithmetic over GF(size), with size a power of two, done through precomputed tables
 * of the powers of 2 and their logarithms. The constructor fills both tables once, and multiply
 * and inverse then become lookups with exponent arithmetic modulo size - 1.
 */
package galois;

/************************************************************************/
/*																		*/
/*		GaloisField	-- arithmetic over a finite field built from		*/
/*					   exponent and logarithm tables					*/
/*																		*/
/************************************************************************/

public final class GaloisField {

	public  static final GaloisField	FIELD_4096 = new GaloisField(4201, 4096, 1);
	public  static final GaloisField	FIELD_1024 = new GaloisField(1033, 1024, 1);
	public  static final GaloisField	FIELD_64 = new GaloisField(67, 64, 1);
	public  static final GaloisField	FIELD_16 = new GaloisField(19, 16, 1);
	public  static final GaloisField	FIELD_256_PLAIN  = new GaloisField(285, 256, 0);
	public  static final GaloisField	FIELD_256_QR  = new GaloisField(301, 256, 1);
	public  static final GaloisField	DEFAULT_FIELD = FIELD_256_QR;
	public  static final GaloisField	DEFAULT_FIELD_64 = FIELD_64;


	public final int[] expTable;

	public final int[] logTable;

	public final int primitive;
	public final int size;
	public final int generatorBase;


	/**
	 *		Constructor
	 *@param primitive	primitive polynomial
	 *@param size		number of field elements
	 *@param b			generator base
	 */
	public GaloisField(int primitive, int size, int b) {
		this.primitive = primitive;
		this.size = size;
		this.generatorBase = b;
		this.expTable = new int[size];
		this.logTable = new int[size];
		int x = 1;

		for(int i = 0; i < size; ++i) {
			this.expTable[i] = x;
			x <<= 1;
			if(x >= size) {
				// A doubling that reaches past the top bit is reduced by XOR with the primitive
				// polynomial and masked back into range; in FIELD_16 (primitive 19), x = 16
				// becomes 3, so expTable[4] = 3.
				x = (x ^ primitive) & size - 1;
				}
			}

		// logTable[0] stays 0 because zero has no logarithm, so multiply and inverse must handle
		// zero before any lookup.
		for(int i = 0; i < size - 1; ++i) {
			this.logTable[this.expTable[i]] = i;
			}
		}

	/**
	 *@param a	first factor
	 *@param b	second factor
	 */
	public final int multiply(int a, int b) {
		if (a != 0 && b != 0) {
			int[] logTable = this.logTable;
			// Example in FIELD_16: for 8 * 3 the logs are 3 and 4, their sum is 7, and expTable[7]
			// = 11.
			int logSum = (logTable[a] + logTable[b]) % (this.size - 1);
			return this.expTable[logSum];
			}
		return 0;
		}

	/**
	 *@param a	nonzero field element
	 */
	public final int inverse(int a) {
		if (a == 0) {
			throw new ArithmeticException();
			}
		else {
			int val = logTable[a];
			// The inverse exponent is (size - 1) - log a; in FIELD_16, inverse(8) = expTable[12] =
			// 15, and 8 * 15 = 1.
			int inv = expTable[size - val - 1];
			return inv;
			}
		}

	@Override
	public String toString() {
		// FIELD_16 prints as GF(0x13,16).
		return "GF(0x" + Integer.toHexString(this.primitive) + "," + this.size + ')';
		}
	}
