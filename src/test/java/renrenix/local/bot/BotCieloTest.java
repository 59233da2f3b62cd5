/*
 * Writes a bot-cielo.properties in Servico.curDir for each login, gets the BotCielo through
 * Servico.getCommand, and runs it against pages served by the local Servidor. The first run must
 * export the expected sales and receivables CSV files; a second run with an unknown login must
 * fail at the password step.
 */
package renrenix.local.bot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import renrenix.local.Servico;
import renrenix.local.Servidor;

/** BotCielo from bot-cielo.properties, as its main starts it, against the portal stand-in (Chromium, DISPLAY). */
class BotCieloTest {

	static BotCielo bot(Servidor servidor, String credenciais) throws Exception {
		// credenciais holds three fields separated by "|"; the first one appears in the exported
		// file names.
		Files.writeString(new File(Servico.curDir(), "bot-cielo.properties").toPath(), "classe=renrenix.local.bot.BotCielo\n"
				+ "credenciais=" + credenciais + "\ncielo-url=http://127.0.0.1:" + servidor.porta + "/sites/cielo/index.html\n");
		return (BotCielo) Servico.getCommand("bot-cielo");
	}

	@Test
	void logsInAndExportsSalesAndReceivables() throws Exception {
		Servidor servidor = Servidor.inicia();
		File vendas = new File(Servico.curDir(), "vendas-1020304050.csv"), recebiveis = new File(Servico.curDir(), "recebiveis-1020304050.csv");
		// Old exports are deleted, so the comparisons below only see this run's files.
		vendas.delete();
		recebiveis.delete();
		BotCielo bot = bot(servidor, "1020304050|joao|segredo");
		bot.run();
		// quit ends the browser session, so the browser does not outlive the run.
		bot.driver.quit();
		assertNull(bot.ultimaException);
		assertEquals("data;tipo;valor;status\n2026-12-14;Crédito;120,50;Aprovada\n2026-12-14;Débito;35,00;Aprovada\n2026-12-15;Pix;18,90;Aprovada\n",
				Files.readString(vendas.toPath()));
		assertEquals("data;tipo;valor\n2026-12-16;Crédito;117,89\n2026-12-15;Débito;34,53\n", Files.readString(recebiveis.toPath()));

		// The properties file is overwritten before this second getCommand.
		BotCielo outro = bot(servidor, "999|maria|x");
		outro.run();
		outro.driver.quit();
		// The failure is kept in ultimaException rather than thrown out of run.
		assertEquals("Não achou 'loginPassword'", outro.ultimaException.getMessage());
	}
}
