/*
 * Keeps up to 20 saved logins as a single AES-GCM encrypted JSON array in one SharedPreferences
 * string, with the key held in the Android Keystore under a fixed alias. The three operations are
 * synchronized and each reads and decrypts the whole list. save() and remove() then change it and
 * write() encrypts it again, or deletes the preference when the list is empty. Entries count as
 * the same account by central, address and case-insensitive user. Decryption, parsing and storage
 * failures are thrown to the caller.
 */
package lat.halocol.panel;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class SavedAccounts {
    /**
     * KEY is the Keystore alias; SLOT is the preference name holding the encrypted list.
     */
    private static final String KEY = "lat.halocol.panel.saved_accounts";
    private static final String SLOT = "saved_accounts_v1";
    private static final String STORE = "AndroidKeyStore";
    private final SharedPreferences preferences;

    record Profile(
            String central,
            String address,
            String location,
            String user,
            String password) {
    }

    SavedAccounts(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Exact, case-sensitive match on central, in stored order, which puts the most recently saved
     * first. With nothing stored it returns an empty list without touching the Keystore.
     */
    synchronized List<Profile> forCentral(String central) throws Exception {
        return read().stream()
                .filter(profile -> profile.central().equals(central))
                .collect(Collectors.toList());
    }

    /**
     * Removing the old match and then inserting at index 0 moves a re-saved account to the front
     * with its new location and password. The cap drops the last, oldest entry: with 20 distinct
     * entries, saving a new one makes 21 and the 21st goes, while re-saving an existing one stays
     * at 20.
     */
    synchronized void save(Profile entry) throws Exception {
        List<Profile> values = read();
        values.removeIf(item -> sameAccount(item, entry));
        values.add(0, entry);
        if (values.size() > 20) values.remove(values.size() - 1);
        write(values);
    }

    /**
     * Removing the last entry makes write() delete the preference rather than store an encrypted
     * empty array.
     */
    synchronized void remove(Profile entry) throws Exception {
        List<Profile> values = read();
        values.removeIf(item -> sameAccount(item, entry));
        write(values);
    }

    /**
     * Location and password are not compared, so a changed password replaces the old entry rather
     * than adding a second one. "Admin" and "admin" count as the same user.
     */
    private static boolean sameAccount(Profile first, Profile second) {
        return first.central().equals(second.central())
                && first.address().equals(second.address())
                && first.user().equalsIgnoreCase(second.user());
    }

    // Stored as "<base64 IV>.<base64 AES-GCM ciphertext>".
    private List<Profile> read() throws Exception {
        List<Profile> values = new ArrayList<>();
        String encoded = preferences.getString(SLOT, "");
        // Returning before key(false) means an empty store works even when no key has been created
        // yet.
        if (encoded.isEmpty()) return values;
        // With a limit of -1, trailing empty strings are kept, so "abc." still splits into two
        // parts; only a value with exactly one dot passes the check.
        String[] parts = encoded.split("\\.", -1);
        if (parts.length != 2) throw new IOException("Formato de cuentas no válido.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        // GCM authenticates the data, so a wrong key or altered bytes make doFinal throw instead
        // of returning garbled JSON.
        byte[] clear = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        JSONArray array = new JSONArray(new String(clear, StandardCharsets.UTF_8));
        for (int index = 0; index < array.length(); index++) {
            // getString throws on a missing field, so one malformed entry fails the whole read.
            JSONObject value = array.getJSONObject(index);
            values.add(new Profile(
                    value.getString("central"),
                    value.getString("address"),
                    value.getString("location"),
                    value.getString("user"),
                    value.getString("password")));
        }
        return values;
    }

    private void write(List<Profile> values) throws Exception {
        // commit() writes synchronously and reports success, and a false result becomes an
        // IOException, so callers learn when nothing was stored.
        if (values.isEmpty()) {
            if (!preferences.edit().remove(SLOT).commit()) {
                throw new IOException("No se guardó la eliminación.");
            }
            return;
        }
        JSONArray array = new JSONArray();
        for (Profile value : values) {
            array.put(Json.object("central", value.central(), "address", value.address(),
                    "location", value.location(), "user", value.user(),
                    "password", value.password()));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher makes a fresh one for each write; getIV() reads it back
        // so it can be stored before the dot.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] encrypted = cipher.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        if (!preferences.edit().putString(SLOT, encoded).commit()) {
            throw new IOException("No se guardó la cuenta.");
        }
    }

    /**
     * Reads pass create=false and fail when the alias is missing. Writes create a 256-bit AES key
     * for GCM without padding on first use and reuse it afterwards.
     */
    private static SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore encryptedStore = KeyStore.getInstance(STORE);
        // The AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        encryptedStore.load(null);
        Key existing = encryptedStore.getKey(KEY, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (!create) throw new GeneralSecurityException("No se encontró la clave para abrir las cuentas.");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
