package co.valvilio.core.security;

/**
 * Encrypts and decrypts texts and bytes.
 */
public interface ISecureUtility {

    String encrypt(String text);

    String decrypt(String text);

    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
}
