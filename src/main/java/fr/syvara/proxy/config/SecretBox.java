/*
 * Seals and opens the proxy credentials stored in the config. On Windows it uses DPAPI, bound to
 * the user's account. Elsewhere it uses AES-GCM with a random 256-bit key kept in the key file,
 * created on first use. A sealed value is Base64; for AES it holds the 12-byte IV followed by the
 * ciphertext and tag. open throws for a wrong scheme, a damaged value or a wrong key.
 */
package fr.syvara.proxy.config;

import com.sun.jna.platform.win32.Crypt32Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Credential sealing: DPAPI on Windows, AES-GCM with a key file elsewhere. */
public final class SecretBox {

    private static final String AES = "aes-gcm";
    private static final String DPAPI = "dpapi";
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path keyFile;
    private SecretKeySpec key;

    public SecretBox(Path keyFile) {
        this.keyFile = keyFile;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** The scheme seal uses on this machine, stored beside each sealed value. */
    public String scheme() {
        return isWindows() ? DPAPI : AES;
    }

    public String seal(String plain) throws GeneralSecurityException, IOException {
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        if (isWindows()) {
            return Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(data));
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
    }

    public String open(String scheme, String sealed) throws GeneralSecurityException, IOException {
        byte[] data = Base64.getDecoder().decode(sealed);
        if (DPAPI.equals(scheme)) {
            // Only the Windows account that sealed it can open it.
            if (!isWindows()) throw new GeneralSecurityException("DPAPI secret outside Windows");
            return new String(Crypt32Util.cryptUnprotectData(data), StandardCharsets.UTF_8);
        }
        if (!AES.equals(scheme)) throw new GeneralSecurityException("unknown scheme " + scheme);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_BYTES));
        return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    /** The AES key, read from the key file, or generated and written there on first use. */
    private synchronized SecretKeySpec key() throws IOException {
        if (key == null) {
            byte[] raw;
            if (Files.isRegularFile(keyFile)) {
                raw = Files.readAllBytes(keyFile);
            } else {
                raw = new byte[32];
                RANDOM.nextBytes(raw);
                Files.createDirectories(keyFile.toAbsolutePath().getParent());
                Files.write(keyFile, raw);
            }
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
