/*
 * Encrypts text with the public half of an RSA key pair held in the key store and hands out a
 * cipher that decrypts with the private half. keyStore() creates the pair on first access, so
 * encrypt and getCryptoObject may be called in either order. decrypt then runs a cipher from
 * getCryptoObject over the Base64 text that encrypt produced.
 */
package biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * An RSA key pair in the Android key store under one alias, made on first use without a
 * user-authentication requirement, so that the fingerprint and the PIN paths both decrypt with it.
 */
public final class CryptoUtils {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "credentials";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The key store must be loaded before any lookup; the Android key store takes no stream or
        // password, hence null.
        keyStore.load(null);
        // The pair is generated only when the alias is absent, so every later call uses the same
        // pair; a new pair could not decrypt text made with the old one.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            // Only PKCS#1 padding is allowed for the key, matching TRANSFORMATION; a cipher asking
            // for other padding would be refused.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    /**
     * Base64 of the text encrypted with the public key; an IllegalStateException when the key
     * store can't give the key.
     */
    public static String encrypt(String text) {
        try {
            PublicKey storedKey = keyStore().getCertificate(KEY_ALIAS).getPublicKey();
            // rebuilt outside the key store, so that any provider's cipher takes it
            PublicKey publicKey = KeyFactory.getInstance(storedKey.getAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(storedKey.getEncoded()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // NO_WRAP keeps the Base64 on one line and decrypt decodes with the same flag; PKCS#1
            // limits the input, so with the default 2048-bit key at most 256 - 11 = 245 bytes of
            // UTF-8 fit.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A cipher set up to decrypt with the private key, or null when the key store can't give one.
     */
    public static FingerprintManager.CryptoObject getCryptoObject() {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // getKey gives the private key; if it can't be used, init throws an
            // InvalidKeyException, which is a GeneralSecurityException, and the method returns
            // null.
            cipher.init(Cipher.DECRYPT_MODE, keyStore().getKey(KEY_ALIAS, null));
            return new FingerprintManager.CryptoObject(cipher);
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    public static String decrypt(String encrypted, Cipher cipher) throws GeneralSecurityException {
        // A missing value is reported as a security failure, so callers handle it in the same
        // catch as a bad key or padding.
        if (encrypted == null) {
            throw new GeneralSecurityException("Nothing to decrypt");
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 is likewise rethrown as a GeneralSecurityException, leaving callers
            // one exception type.
            throw new GeneralSecurityException(e);
        }
        // doFinal throws BadPaddingException when the bytes were not made with this key pair.
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    private CryptoUtils() {
    }
}
