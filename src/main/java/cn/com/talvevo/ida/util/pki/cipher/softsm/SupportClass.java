package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * Unsigned (logical) right shifts, as the digest code spells them.
 */
public class SupportClass {

    public static int URShift(int number, int bits) {
        return number >>> bits;
    }

    public static long URShift(long number, int bits) {
        return number >>> bits;
    }
}
