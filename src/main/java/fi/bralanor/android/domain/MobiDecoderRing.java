/*
 * Decodes a 10-character activation code into a MAC value and an entropy value. Each character is
 * looked up in a 32-symbol alphabet, giving 5 bits, and the ten results are packed into 50 bits.
 * Those bits are reordered through bitOrder and checked with a 5-bit CRC held in the low bits. The
 * results are readable through getMac and getEntropy. decodeKey reports its outcome as a status
 * code: 0 for success, -1 for wrong length, -2 for a pattern mismatch and -3 for a CRC mismatch.
 */
package fi.bralanor.android.domain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobiDecoderRing {
    static char[] bitOrder = {};

    boolean hasDecoded = false;

    String activationCode;

    long entropy;

    String mac;

    /**
     * Has 32 symbols, so each character's index fits exactly in 5 bits.
     */
    String alphabet;

    public MobiDecoderRing() {
        super();
        this.alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    }

    /**
     * Fields are written only on success. After a failed call, mac and entropy keep the values
     * from the last successful decode.
     */
    public int decodeKey(String activationCode) {
        int status = 0;
        long uintVal;
        long encData = 0;
        this.activationCode = activationCode;
        if (activationCode.length() != 10) {
            status = -1;
        } else {
            String regex = "";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(activationCode);
            boolean matches = matcher.matches();
            if (matches) {
                char[] keyArray = activationCode.toCharArray();
                for (int i = 0; i < 10; i++) {
                    // Shifts before ORing in each index, so the first character ends up in the top
                    // 5 of the 50 bits.
                    encData <<= 5;
                    encData |= this.alphabet.indexOf(keyArray[i]);
                }
                // calculate the permutation of bits in sequence per the bit
                // shuffle
                long resArr = 0;
                // Bit n of resArr takes the value of encData's bit at position bitOrder[n].
                for (int n = 0; n < bitOrder.length; n++) {
                    if (((encData >>> bitOrder[n]) & 1) == 1) {
                        resArr |= ((long) 1 << n);
                    }
                }
                // 5-bit CRC over bits 5..49, poly 0x15, initial value 0x1f
                int message = 31;
                // The five CRC bits themselves (bits 0 to 4) are excluded from the loop and are
                // compared against the computed value afterwards.
                for (int bitloop = 5; bitloop < 50; bitloop++) {
                    message = (message ^ ((int) ((resArr >>> bitloop) & 1) << 4)) & 0xff;
                    message <<= 1;
                    if ((message & 0x20) > 0) {
                        message = (message ^ 0x15) & 0xff;
                    }
                }
                // if this doesn't match, it's not valid.
                if ((message & 31) != (resArr & 31)) {
                    status = -3;
                } else {
                    // Entropy is the 21 bits just above the CRC (bits 5 to 25). uintVal takes the
                    // 24 bits from bit 26 upward.
                    entropy = (resArr >>> 5) & 0x1fffff;
                    uintVal = resArr >>> 26;
                    // Splits uintVal into three bytes, high first. For example, 0x0A0B0C gives
                    // 0x0A, 0x0B and 0x0C as the format arguments.
                    this.mac = String.format("", (int) ((uintVal >> 16) & 0xff),
                            (int) ((uintVal >> 8) & 0xff), (int) ((uintVal) & 0xff));
                }

            } else {
                status = -2;
            }
        }
        return status;
    }

    /**
     * Null until decodeKey first succeeds.
     */
    public String getMac() {
        return mac;
    }

    /**
     * 0 until decodeKey first succeeds.
     */
    public long getEntropy() {
        return entropy;
    }
}
