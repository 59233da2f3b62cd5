/*
 * Starts a Servidor, writes its dados/zap.json with the account phone and three seeded chats,
 * points the renrenix.zap.url and renrenix.zap.ping properties at that server, and gives
 * SeleniumBot a fresh working folder before handing the server back.
 */
package renrenix.whatsapp;

import java.io.File;
import java.nio.file.Files;

import renrenix.local.Servico;
import renrenix.local.Servidor;
import renrenix.local.bot.SeleniumBot;

/** The WhatsApp Web and chat-server stand-ins (the server stand-in), seeded with three chats. */
class Zap {
	static Servidor inicia() throws Exception {
		Servidor servidor = Servidor.inicia();
		// Kept under the server's own dir; mkdirs creates the dados folder when it is not there
		// yet.
		File dados = new File(servidor.dir, "dados/zap.json");
		dados.getParentFile().mkdirs();
		Files.writeString(dados.toPath(), "{\"fone\":\"559999999999\",\"chats\":["
				+ "{\"fone\":\"5585999990001\",\"nome\":\"Maria\",\"msgs\":[{\"in\":true,\"texto\":\"Oi, tem pizza?\"}]},"
				+ "{\"fone\":\"5585999990002\",\"nome\":\"Joao\",\"msgs\":[{\"in\":false,\"texto\":\"Bom dia\"},{\"in\":true,\"texto\":\"Quero um lanche\"}]},"
				// the default avatar: a row without an image
				+ "{\"fone\":\"5585999990003\",\"nome\":\"Ana\",\"semFoto\":true,\"msgs\":[{\"in\":false,\"texto\":\"Obrigado\"}]}]}");
		System.setProperty("renrenix.zap.url", "http://127.0.0.1:" + servidor.porta + "/sites/zap/");
		System.setProperty("renrenix.zap.ping", "http://127.0.0.1:" + servidor.porta + "/renrenix/rest/gulahub.ZapCmd/ping?emp=433&numero=559999999999");
		// a new browser profile, so the page seeds its chats again
		SeleniumBot.WORKING_DIR = new File(Servico.curDir(), "zap-" + System.nanoTime()).getPath() + File.separator;
		return servidor;
	}
}
