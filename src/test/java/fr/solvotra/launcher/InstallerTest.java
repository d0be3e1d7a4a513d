/*
 * Checks two static helpers of Installer. allowed decides whether a library applies to an OS from
 * its "rules" array, and mavenPath turns a Maven coordinate into a relative repository path.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class InstallerTest {
    static JsonObject lib(String json) { return JsonParser.parseString(json).getAsJsonObject(); }

    @Test void rulesAllowLibrariesByOs() {
        // A library without rules is allowed on every OS.
        assertTrue(Installer.allowed(lib("{}"), "linux"));
        // Tout sauf osx : la dernière règle qui correspond l'emporte.
        JsonObject notMac = lib("{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]}");
        assertTrue(Installer.allowed(notMac, "linux"));
        assertFalse(Installer.allowed(notMac, "osx"));
        // With a single allow for osx, every other OS is refused, so when rules are present
        // nothing is allowed unless a rule allows it.
        JsonObject macOnly = lib("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]}");
        assertFalse(Installer.allowed(macOnly, "windows"));
        assertTrue(Installer.allowed(macOnly, "osx"));
    }

    @Test void mavenPathWithAndWithoutClassifier() {
        // Dots in the group become directories, followed by the artifact and version directories
        // and "artifact-version[-classifier].jar".
        assertEquals("net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar",
                Installer.mavenPath("net.minecraft:launchwrapper:1.12"));
        assertEquals("org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-linux.jar",
                Installer.mavenPath("org.lwjgl.lwjgl:lwjgl-platform:2.9.4:natives-linux"));
    }
}
