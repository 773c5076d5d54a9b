/*
 * Thin static wrappers that pass each address string to Bouncy Castle's IPAddress checks and
 * return their verdict unchanged.
 */
package cn.com.talvevo.ida.util.pki.util;

import org.bouncycastle.util.IPAddress;

/**
 * Checks of textual IPv4/IPv6 addresses, bare or with a "/mask" suffix.
 */
public class IPAddressUtil {

    public static boolean isValidIPv4(String address) {
        return IPAddress.isValidIPv4(address);
    }

    /**
     * The part after the slash may be a prefix length or a dotted mask, as Bouncy Castle accepts
     * both.
     */
    public static boolean isValidIPv4WithNetmask(String address) {
        return IPAddress.isValidIPv4WithNetmask(address);
    }

    public static boolean isValidIPv6(String address) {
        return IPAddress.isValidIPv6(address);
    }

    public static boolean isValidIPv6WithNetmask(String address) {
        return IPAddress.isValidIPv6WithNetmask(address);
    }
}
