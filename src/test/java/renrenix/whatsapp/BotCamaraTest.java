/*
 * Starts the WhatsApp Web page server with Zap.inicia, then runs BotCamara.main through
 * Balancas.saida until its output shows "E.E.E." or 60 passes. It checks that the output names the
 * chat element the bot found.
 */
package renrenix.whatsapp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import renrenix.local.Balancas;

/** BotCamara opens the WhatsApp Web stand-in, finds its chats and waits for its server (its hooks are empty). */
class BotCamaraTest {

	@Test
	void opensWhatsAppAndWaitsForItsServer() throws Exception {
		Zap.inicia();
		String s = Balancas.saida(() -> BotCamara.main(new String[0]), "E.E.E.", 60);
		assertTrue(s.contains("ELEMENTO_SIDE_CHAT:div - chat _ak8l x9f619"), s);
		assertTrue(s.contains("E.E.E."), s);
	}
}
