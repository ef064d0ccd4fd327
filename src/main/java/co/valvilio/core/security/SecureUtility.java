package co.valvilio.core.security;

import android.util.Base64;

import co.valvilio.core.Exceptions.SecureUtilityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under a key made from the given secret (its SHA-256); each result starts with its random IV.
 * Texts are encrypted as UTF-8 and given back in Base64.
 */
public class SecureUtility implements ISecureUtility {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public SecureUtility(final String secureKey) {
        try {
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public String encrypt(final String text) {
        return Base64.encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Override
    public String decrypt(final String text) {
        return new String(decrypt(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encrypt(final byte[] bytes) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(bytes);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public byte[] decrypt(final byte[] bytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        }
    }
}
