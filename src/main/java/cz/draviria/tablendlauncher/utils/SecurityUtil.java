/*
 * Builds lowercase hex digests: an auth hash of the Wi-Fi MAC joined to a security key under a
 * chosen algorithm, and a SHA-256 hash of the separator-free MAC joined to the current time in
 * milliseconds.
 */
package cz.draviria.tablendlauncher.utils;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil
{
    // WIFI MAC + SECURITY KEY
    public static String getAuthHash(String wifiMAC, String securityKey, String hashFunction)
    {
        return bin2hex(getHash(wifiMAC + securityKey, hashFunction)).toLowerCase();
    }

    // WIFI MAC + CURRENT TIMESTAMP
    public static String getUniqueHash(Context context)
    {
        String mac = SystemInfo.getWifiMAC(context, true);
        String time = String.valueOf(System.currentTimeMillis());

        return bin2hex(getHash(mac + time, "SHA-256")).toLowerCase();
    }

    private static byte[] getHash(String text, String hashFunction)
    {
        MessageDigest digest = null;

        // With an unknown algorithm name, digest stays null and the reset call below throws
        // NullPointerException.
        try {
            digest = MessageDigest.getInstance(hashFunction);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        digest.reset();
        // getBytes encodes with the platform default charset.
        return digest.digest(text.getBytes());
    }

    private static String bin2hex(byte[] data) {
        // The width of two digits per byte keeps leading zero bytes, e.g. bytes 0x00 0x0F give
        // width 4 and "000F".
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }
}
