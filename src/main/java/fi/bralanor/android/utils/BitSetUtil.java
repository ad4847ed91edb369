/*
 * Copies bits between an int and a BitSet, keeping each bit at the same position.
 */
package fi.bralanor.android.utils;

import java.util.BitSet;

public class BitSetUtil {
	/**
	 * Sets bits from start up to but excluding len, never clearing any; e.g. start 2, len 5,
	 * source 20 (10100) sets bits 2 and 4.
	 */
	public static BitSet intToBitSet(BitSet bitSet, int start, int len, int source) {
		int sourceBits = source >>> start;
		for (int i=start; i<len; i++){
			if ((sourceBits & 1l) == 1l) {
				bitSet.set(i);
			}
			sourceBits = sourceBits >>> 1;
		}
		return bitSet ;
	}
	
	/**
	 * Only bits 0 to 31 are read; bit 31 makes the result negative.
	 */
	public static int bitsetToInt(BitSet bitSet){
		int result = 0;
		for (int i=0; i<32; i++){
			if (bitSet.get(i)){
				result  = (int)(result | (1l << i));
			}
		}
		return result ;
	}
}
