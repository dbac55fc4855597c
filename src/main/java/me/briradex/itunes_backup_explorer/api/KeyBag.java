package me.briradex.itunes_backup_explorer.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backup keybag: a run of entries of a 4-character tag, a 4-byte big-endian length and the
 * value. The entries before the second UUID describe the keybag (SALT, ITER, DPSL, DPIC); each
 * UUID after that starts a class key with its CLAS, WRAP and WPKY.
 */
public class KeyBag {
    private final Map<String, byte[]> attributes = new HashMap<>();
    private final List<Map<String, byte[]>> classKeys = new ArrayList<>();
    /**
     * The unwrapped class keys by protection class; null until unlock succeeds.
     */
    private Map<Integer, byte[]> unlockedKeys;

    public KeyBag(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Map<String, byte[]> current = attributes;
        while (buffer.remaining() >= 8) {
            byte[] tag = new byte[4];
            buffer.get(tag);
            byte[] value = new byte[buffer.getInt()];
            buffer.get(value);
            String name = new String(tag, StandardCharsets.US_ASCII);
            if (name.equals("UUID") && current.containsKey("UUID")) {
                current = new HashMap<>();
                classKeys.add(current);
            }
            current.put(name, value);
        }
    }

    /**
     * Derives the passcode key from the password and unwraps every class key with it. A wrong
     * password fails the key wrap's integrity check with InvalidKeyException, and the keybag stays
     * locked.
     */
    public void unlock(String password) throws InvalidKeyException, UnsupportedCryptoException {
        byte[] secret = password.getBytes(StandardCharsets.UTF_8);
        if (attributes.containsKey("DPSL")) {
            secret = pbkdf2("HmacSHA256", secret, attributes.get("DPSL"), intValue(attributes.get("DPIC")));
        }
        byte[] passcodeKey = pbkdf2("HmacSHA1", secret, attributes.get("SALT"), intValue(attributes.get("ITER")));
        Map<Integer, byte[]> keys = new HashMap<>();
        for (Map<String, byte[]> classKey : classKeys) {
            if ((intValue(classKey.get("WRAP")) & 2) != 0) {
                keys.put(intValue(classKey.get("CLAS")), unwrap(passcodeKey, classKey.get("WPKY")));
            }
        }
        unlockedKeys = keys;
    }

    public boolean isUnlocked() {
        return unlockedKeys != null;
    }

    /**
     * Writes the source decrypted into the destination: the file key is unwrapped with the class
     * key of its protection class, then the file is decrypted with AES-256-CBC and a zero IV, and
     * its padding removed.
     */
    public void decryptFile(int protectionClass, byte[] encryptionKey, File source, File destination)
            throws IOException, InvalidKeyException, UnsupportedCryptoException {
        byte[] fileKey = unwrap(unlockedKeys.get(protectionClass), encryptionKey);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(new byte[16]));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptoException("AES-CBC is not available", e);
        }
        try (InputStream in = new CipherInputStream(new FileInputStream(source), cipher)) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static byte[] unwrap(byte[] keyEncryptionKey, byte[] wrappedKey) throws InvalidKeyException, UnsupportedCryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(keyEncryptionKey, "AES"));
            return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptoException("AES key wrap is not available", e);
        }
    }

    /**
     * PBKDF2 of a 32-byte key, written over Mac because the second derivation takes the binary
     * output of the first as its password, which PBEKeySpec's char[] cannot carry.
     */
    private static byte[] pbkdf2(String algorithm, byte[] password, byte[] salt, int iterations)
            throws InvalidKeyException, UnsupportedCryptoException {
        Mac mac;
        try {
            mac = Mac.getInstance(algorithm);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedCryptoException(algorithm + " is not available", e);
        }
        mac.init(new SecretKeySpec(password, algorithm));
        byte[] key = new byte[32];
        for (int block = 1, offset = 0; offset < key.length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(ByteBuffer.allocate(4).putInt(block).array());
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            int length = Math.min(t.length, key.length - offset);
            System.arraycopy(t, 0, key, offset, length);
            offset += length;
        }
        return key;
    }

    private static int intValue(byte[] value) {
        return ByteBuffer.wrap(value).getInt();
    }
}
