package fr.solvotra.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Un compte Microsoft connecté : profil Minecraft, jeton du jeu et jeton de renouvellement.
 */
public class Account {
    public String name;
    public String uuid;
    public String mcToken;
    /** Fin de validité du jeton Minecraft (ms depuis 1970). */
    public long mcExpires;
    public String msRefresh;
    public String skinUrl;

    public boolean expired() {
        return System.currentTimeMillis() >= mcExpires;
    }

    /**
     * Les comptes enregistrés dans launcher/comptes.json, le compte actif en tête de liste.
     * Chaque changement est écrit aussitôt.
     */
    public static class Store {
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private static final Charset UTF8 = Charset.forName("UTF-8");

        public final List<Account> accounts = new ArrayList<Account>();
        private final File file;

        public Store(File dir) {
            file = new File(dir, "launcher/comptes.json");
            try {
                if (file.isFile()) {
                    List<Account> saved = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), UTF8),
                            new TypeToken<List<Account>>() {}.getType());
                    if (saved != null) accounts.addAll(saved);
                }
            } catch (Exception e) { /* fichier corrompu : aucun compte */ }
        }

        /** Le compte actif, ou null s'il n'y en a aucun. */
        public synchronized Account active() {
            return accounts.isEmpty() ? null : accounts.get(0);
        }

        /** Ajoute ou remplace (même uuid) le compte, et le rend actif. */
        public synchronized void put(Account a) {
            for (int i = accounts.size() - 1; i >= 0; i--) {
                if (accounts.get(i).uuid.equals(a.uuid)) accounts.remove(i);
            }
            accounts.add(0, a);
            save();
        }

        public synchronized void select(Account a) {
            if (accounts.remove(a)) accounts.add(0, a);
            save();
        }

        public synchronized void remove(Account a) {
            accounts.remove(a);
            save();
        }

        private void save() {
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), GSON.toJson(accounts).getBytes(UTF8));
            } catch (Exception e) { /* non sauvegardé : pas grave */ }
        }
    }
}
