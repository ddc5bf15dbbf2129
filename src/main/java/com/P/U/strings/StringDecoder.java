/*
 * Decrypts strings in two stages with DES/CBC and a zero IV. At class load, the static block turns
 * a key from KeyProvider into a DES key, cuts embedded text into length-prefixed chunks and
 * decrypts each chunk into an encryptedStrings slot. decode packs three caller numbers into a
 * 64-bit seed XORed with decryptKey, and each supported index adds its own constant and key.
 * decryptString then uses that seed to find a slot, decrypts that slot again with a key built from
 * the seed, and caches the result. Each thread id gets its own cipher objects in cipherByThread.
 */
package com.P.U.strings;

import com.app.core.crypto.keys.KeyProvider;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Decrypts DES-encrypted strings, keeping a Cipher instance per thread
 * and caching every decrypted string.
 */
public class StringDecoder {
    /**
     * Computed once at class load; the static block XORs it with a constant, and decode XORs it
     * into the seed.
     */
    private static final long decryptKey = KeyProvider.create(-5625602865260868040L, -7016681421854931787L, null).derive(229709558594842L);
    private static final String[] encryptedStrings = new String[10];
    private static final String[] decryptedCache = new String[10];
    /**
     * Each value holds a Cipher, a SecretKeyFactory and an IvParameterSpec, in that array order,
     * which decryptString's casts rely on.
     */
    private static final Map<Long, Object[]> cipherByThread;

    static {

        cipherByThread = new HashMap<>(13);

        try {
            long decryptionKey = decryptKey ^ 0x00000077f2744b55d2L;

            // initialise the decryption cipher.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Packs the long big-endian into 8 bytes: shifting left by i*8 and then unsigned right
            // by 56 isolates byte i, so 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((decryptionKey << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // the first chunk is 16 chars long, every following chunk is prefixed by its length.
            String encrypted;
            // i is not reset between the two loops, so the second block's strings fill the slots
            // after the first block's.
            int i = 0;
            // Starting at -1 works with the pre-increment in substring: the first chunk is
            // substring(0, 16), chunk then becomes 16, the length is read from charAt(16), and the
            // next ++chunk skips that length char to start at 17.
            int chunk = -1;
            int chunkLength = 16;
            encrypted = "";
            int limit = encrypted.length();
            while (true) {
                // ISO-8859-1 maps each char 0 to 255 back to exactly one byte, recovering the
                // ciphertext bytes.
                encryptedStrings[i++] = decodeUtf8(cipher.doFinal(encrypted.substring(++chunk, chunk + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((chunk += chunkLength) >= limit) break;
                chunkLength = encrypted.charAt(chunk);
            }
            chunk = -1;
            chunkLength = 16;
            encrypted = "";
            limit = encrypted.length();
            while (true) {
                encryptedStrings[i++] = decodeUtf8(cipher.doFinal(encrypted.substring(++chunk, chunk + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((chunk += chunkLength) >= limit) break;
                chunkLength = encrypted.charAt(chunk);
            }
        } catch (Throwable t) {
            // rethrow gets checked cipher exceptions past the compiler without wrapping them.
            throw rethrow(t);
        }
    }

    /**
     * Bytes below 0xC0 map to one char each, 0xC0 to 0xDF start a two-byte sequence, and higher
     * bytes start a three-byte one, so 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte utf8[]) {
        int dst=0;

        // Sized for the worst case of one char per byte; dst counts the chars actually written.
        char unicode[] = new char[utf8.length];
        for(int i=0, length=utf8.length; i < length; ++i) {
            int byt;
            if((byt = 0xFF & utf8[i]) < 0xc0) {
                unicode[dst++] = (char)byt;
            }
            else if(byt < 0xe0) {
                unicode[dst++] = (char)(((byt & 0x1f) << 6) | (utf8[++i] & 0x3f));
            }
            else if(i < length - 2) {
                unicode[dst++] = (char) (((byt & 0xf) << 12) | ((utf8[++i] & 0x3f) << 6) | (utf8[++i] & 0x3f));
            }
        }

        return new String(unicode, 0, dst);
    }

    private static String decryptString(int key, long seed) {
        try {
            // The slot depends on both key and the low 15 bits of seed, so with those bits zero,
            // idx is key ^ 30807.
            int idx = key ^ ((int)seed & 0x7fff) ^ 30807;

            if (decryptedCache[idx] == null) {
                Object[] cipherAndCo;
                try {
                    // A Cipher holds state from init to doFinal, so each thread id lazily gets its
                    // own triple.
                    Long threadId = Thread.currentThread().getId();
                    cipherAndCo = cipherByThread.get(threadId);
                    if (cipherAndCo == null) {
                        cipherAndCo = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])};
                        cipherByThread.put(threadId, cipherAndCo);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Uses the same big-endian packing as the static block, but from the per-call
                // seed.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherAndCo[1]).generateSecret(keySpec);

                ((Cipher) cipherAndCo[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherAndCo[2]);
                byte[] encrypted = encryptedStrings[idx].getBytes("ISO-8859-1");
                decryptedCache[idx] = decodeUtf8(((Cipher) cipherAndCo[0]).doFinal(encrypted));
            }

            return decryptedCache[idx];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static String decode(byte decryptionKeyA, int index, int decryptionKeyB, int decryptionKeyC) {
        // The byte fills bits 56 to 63, decryptionKeyB fills bits 24 to 55, and the low 24 bits of
        // decryptionKeyC fill bits 0 to 23, so A=1, B=0, C=0x123 gives 0x0100000000000123 before
        // the XOR.
        long seed = (
                ((long)decryptionKeyA << 56l) |
                ((long)decryptionKeyB << 32l) >>> 8l |
                ((long)decryptionKeyC << 40l) >>> 40l
        ) ^
                decryptKey;

        try {
            // Indexes with no case fall through to the exception below.
            switch (index) {
                case 1: {
                    return decryptString(24474, (0x60C0C0C48D4AEFF6l ^ seed));
                }

                case 5: {
                    return decryptString(4022, (0xA2AD72E76713FD8l ^ seed));
                }

                case 4: {
                    return decryptString(6457, (0x53C3407F2540A95Cl) ^ seed);
                }
                case 6: {
                    return decryptString(21152, (0x691D67487E5A62CAl ^ seed));
                }
                case 7: {
                    return decryptString(1739, (0xDB6E349C2B336A3l ^ seed));
                }
                case 8: {
                    return decryptString(12674, (0x30A5BB41899481EDl ^ seed));
                }
                case 9: {
                    return decryptString(25018, (0x5D21F5FBCFF5D1DEl ^ seed));
                }
                case 10: {
                    return decryptString(7363, (0x1A2D7BFF1E6B2CA8l ^ seed));
                }
                case 11: {
                    return decryptString(23009, (0x5CA6185499A6E98Cl ^ seed));
                }
            }
        } catch (IllegalArgumentException e) {
            // unwrap returns its argument, so the same exception is rethrown.
            throw unwrap(e);
        }
        // The message prefix is itself a decoded string, with the rejected index appended.
        throw new IllegalArgumentException(decryptString(12707, (0x597828660B8901CAl) ^ seed) + index);
    }

    /**
     * Rethrows a Throwable as a RuntimeException. Does so by faking the compiler
     * and using type inference erasure.
     *
     * @param throwable The Throwable you're rethrowing.
     * @param <T> Just used at compile time to trick the compiler.
     * @return Will always throw.
     * @throws T will always throw.
     */
    @SuppressWarnings("unchecked")
    private static  <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The RuntimeException return type lets callers write throw rethrow(t); this cast erases
        // at run time, so any Throwable leaves unwrapped.
        throw (T)throwable;
    }

    /**
     * Returns the given IllegalArgumentException unchanged.
     */
    private static IllegalArgumentException unwrap(IllegalArgumentException t) {
        return t;
    }
}
