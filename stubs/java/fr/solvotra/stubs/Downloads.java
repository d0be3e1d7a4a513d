/*
 * Stand-in (stubs/) for the project's download server, downloads.example: launcher.json (client
 * id, server, versions, message, the managed mod and the news), the mod Solvotra.jar and the
 * taskbar icon icone.ico, all built when the stand-ins start.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

final class Downloads {
    static final String BASE = "https://downloads.example/launcher/";
    /** The game server launcher.json announces; DnsOverHttps holds its SRV record. */
    static final String SERVER = "jeu.solvotra.example";
    static final String CLIENT_ID = "solvotra-remplacant";
    static final String MOD_VERSION = "2.1.0";

    Downloads(StubServer s) throws IOException {
        byte[] mod = jar("mcmod.info", utf8("[{\"modid\":\"solvotra\",\"name\":\"Solvotra\",\"version\":"
                + q(MOD_VERSION) + ",\"mcversion\":\"1.8.9\"}]"));
        s.put(BASE + "Solvotra.jar", mod);
        s.put(BASE + "icone.ico", icon());
        s.put(BASE + "launcher.json", utf8("{\"clientId\":" + q(CLIENT_ID) + ",\"server\":" + q(SERVER)
                + ",\"modVersion\":" + q(MOD_VERSION) + ",\"launcherVersion\":\"1.4.3\","
                + "\"message\":\"Serveur de test local\","
                + "\"mods\":[{\"file\":\"Solvotra.jar\"," + download(BASE + "Solvotra.jar", mod) + "}],"
                + "\"news\":["
                + "{\"title\":\"Moissons dorées\",\"date\":\"12 déc.\",\"text\":\"Le blé doré pousse plus vite.\",\"tag\":\"farm\"},"
                + "{\"title\":\"Pioche ascendante\",\"date\":\"5 déc.\",\"text\":\"Nouveau palier de minage.\",\"tag\":\"mine\"},"
                + "{\"title\":\"Quête de la carotte\",\"date\":\"28 nov.\",\"text\":\"Une carotte de cristal à trouver.\",\"tag\":\"quete\"},"
                + "{\"title\":\"Graines du vide\",\"date\":\"20 nov.\",\"tag\":\"monde\"}]}"));
    }

    /** An .ico file holding one 32×32 PNG image, drawn here. */
    static byte[] icon() throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8B440));
        g.fillOval(2, 2, 28, 28);
        g.setColor(new Color(0x3A2606));
        g.fillRect(11, 9, 10, 14);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ByteBuffer ico = ByteBuffer.allocate(22 + png.size()).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) 1); // en-tête : icône, une image
        ico.put((byte) 32).put((byte) 32).put((byte) 0).put((byte) 0)
                .putShort((short) 1).putShort((short) 32).putInt(png.size()).putInt(22);
        ico.put(png.toByteArray());
        return ico.array();
    }
}
