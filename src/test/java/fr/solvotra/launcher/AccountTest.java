/*
 * Checks that Account.Store keeps the active account first, replaces an entry with the same uuid,
 * and persists every change. Persistence is checked by opening fresh stores on the same directory,
 * and a corrupt file is checked to yield an empty store.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountTest {
    @TempDir File dir;

    /**
     * Builds an account whose token stays valid for one minute.
     */
    static Account account(String name, String uuid) {
        Account a = new Account();
        a.name = name; a.uuid = uuid; a.mcToken = "t"; a.msRefresh = "r";
        a.mcExpires = System.currentTimeMillis() + 60000;
        return a;
    }

    @Test void storeKeepsActiveFirstAcrossRestarts() {
        Account.Store s = new Account.Store(dir);
        assertNull(s.active());
        s.put(account("Alice", "a"));
        s.put(account("Bob", "b"));
        Account renewed = account("Alice2", "a");
        s.put(renewed); // même uuid : remplace et rend actif
        assertSame(renewed, s.active());
        // Two accounts remain because the second "a" replaced the first.
        assertEquals(2, s.accounts.size());

        // A new store reads only what the earlier put calls wrote to comptes.json.
        Account.Store again = new Account.Store(dir);
        assertEquals("Alice2", again.active().name);
        // Selecting the second entry moves Bob first; a third store confirms that the move was
        // saved.
        again.select(again.accounts.get(1));
        assertEquals("Bob", new Account.Store(dir).active().name);
        // Removing the active Bob leaves Alice2 as the only and active account.
        again.remove(again.active());
        Account.Store last = new Account.Store(dir);
        assertEquals(1, last.accounts.size());
        assertEquals("Alice2", last.active().name);
    }

    @Test void corruptedFileMeansNoAccount() throws Exception {
        File f = new File(dir, "launcher/comptes.json");
        f.getParentFile().mkdirs();
        // "[{" is not valid JSON; the constructor swallows the parse error and starts empty.
        Files.write(f.toPath(), "[{".getBytes("UTF-8"));
        assertNull(new Account.Store(dir).active());
    }
}
