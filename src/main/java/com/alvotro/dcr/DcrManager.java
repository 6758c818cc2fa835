package com.alvotro.dcr;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the settings file and the stored auto config: AES (CBC, key from the SHA-256 of the
 * given key, random IV in front) over the UTF-8 text, the bytes then carried as a Latin-1 string
 * through the converter. deserialize is the exact inverse of serialize.
 */
public class DcrManager {
    public interface IConverter {
        String convertTo(String stringToConvert);

        String convertFrom(String stringFromConvert);
    }

    private static final int IV_SIZE = 16;

    private final SecretKeySpec key;
    private final IConverter converter;
    /**
     * When true the text skips the cipher and only goes through the converter.
     */
    private final boolean plain;

    public DcrManager(String key, IConverter converter, boolean plain) {
        this.converter = converter;
        this.plain = plain;
        SecretKeySpec spec = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            spec = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        this.key = spec;
    }

    public String serialize(String text) throws GeneralSecurityException {
        if (plain) return converter.convertTo(text);
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_SIZE + body.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(body, 0, out, IV_SIZE, body.length);
        return converter.convertTo(new String(out, StandardCharsets.ISO_8859_1));
    }

    public String deserialize(String encoded) throws GeneralSecurityException {
        if (plain) return converter.convertFrom(encoded);
        byte[] data = converter.convertFrom(encoded).getBytes(StandardCharsets.ISO_8859_1);
        if (data.length <= IV_SIZE) throw new GeneralSecurityException("Encoded data is too short");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_SIZE));
        return new String(cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE), StandardCharsets.UTF_8);
    }
}
