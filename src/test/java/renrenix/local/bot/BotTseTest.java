/*
 * Runs BotTSE once before all tests, against the local server page named by the renrenix.tse.url
 * system property, with a sessions CSV of four sections. The tests then check the pages it saved,
 * and run BotTSE2 to turn two of those pages into SQL files. Setup removes pages left by earlier
 * runs, so the existence checks only see this run's output. Each bot owns a browser driver, which
 * the test quits after run returns.
 */
package renrenix.local.bot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import renrenix.local.Servico;
import renrenix.local.Servidor;

/**
 * BotTSE against the results-site stand-in, then BotTSE2 over the pages it saved, in Chromium
 * (DISPLAY). The data paths are the code's Windows literals, names in the working folder.
 */
class BotTseTest {
	/**
	 * arquivo joins PASTA to the working folder as one child name. Where the backslash is not a
	 * path separator, every "folder" in PASTA therefore stays inside a single flat file name.
	 */
	static final String PASTA = "C:\\_\\O\\Eleicoes 2022\\";
	static File dir = new File(Servico.curDir());

	static File arquivo(String nome) {
		return new File(dir, PASTA + nome);
	}

	@BeforeAll
	static void baixaAsSecoes() throws Exception {
		Servidor servidor = Servidor.inicia();
		System.setProperty("renrenix.tse.url", "http://127.0.0.1:" + servidor.porta + "/sites/tse/index.html");
		// Clears saved pages and erro- pages whose names start with PASTA + "htmls", so the
		// assertFalse on section 0 cannot be met by an old file. Only files are removed, so the
		// htmls directory made by the other test survives.
		for (File f : dir.listFiles((d, n) -> n.startsWith(PASTA + "htmls")))
			if (f.isFile()) f.delete();
		// Header, then one row per section. The codigo, municipio, zona and secao columns become
		// the saved page name codigo-municipio-zona-secao.html. The row with secao 0 is expected
		// to yield only an erro- page.
		Files.writeString(arquivo("sessoes.csv").toPath(), "a;b;c;d;codigo;municipio;zona;secao\n"
				+ "CE;x;x;x;13013;ABAIARA;26;1\nCE;x;x;x;13013;ABAIARA;26;2\nCE;x;x;x;13030;ACARAPE;7;15\n"
				+ "CE;x;x;x;13030;ACARAPE;7;0\n");
		BotTSE bot = new BotTSE();
		bot.run();
		bot.driver.quit();
	}

	@Test
	void botTseSavesEachSectionPage() throws Exception {
		String p1 = Files.readString(arquivo("htmls\\13013-ABAIARA-26-1.html").toPath());
		String p2 = Files.readString(arquivo("htmls\\13013-ABAIARA-26-2.html").toPath());
		assertTrue(p1.contains("cargo-fixo") && p1.contains("<div>Seção</div><div>1</div>"));
		assertTrue(p2.contains("<div>Seção</div><div>2</div>"));
		assertTrue(arquivo("htmls\\13030-ACARAPE-7-15.html").exists());
		assertFalse(arquivo("htmls\\13030-ACARAPE-7-0.html").exists());
		assertTrue(Files.readString(arquivo("htmls\\erro-13030-ACARAPE-7-0.html").toPath()).contains("se=0000"));
	}

	@Test
	void botTse2TurnsEachPageIntoSql() throws Exception {
		// Here arquivo("htmls") and arquivo("sqls") are directories. The loop copies the two pages
		// from the names BotTSE wrote into the htmls directory, and REPLACE_EXISTING lets repeated
		// runs overwrite them.
		File htmls = arquivo("htmls"), sqls = arquivo("sqls");
		htmls.mkdirs();
		sqls.mkdirs();
		for (String s : new String[] { "13013-ABAIARA-26-1.html", "13030-ACARAPE-7-15.html" })
			Files.copy(arquivo("htmls\\" + s).toPath(), new File(htmls, s).toPath(), StandardCopyOption.REPLACE_EXISTING);
		BotTSE2 bot = new BotTSE2();
		bot.run();
		bot.driver.quit();
		// votes = (zona + secao * 3 + k * 7) % 50 + 1 on the stand-in; zona 26, secao 1
		String sql = Files.readString(new File(sqls, "13013-ABAIARA-26-1.sql").toPath());
		assertTrue(sql.contains("update EleicaoSecao set mun=13013, loc=1001, aptos=301, comparecimento=271, faltosos=30, habilitados=0 where zona=26 and secao=1;"), sql);
		assertTrue(sql.contains("delete from EleicaoVoto where zona=26 and secao=1;"));
		// Trace for k 213: (26 + 1 * 3 + 213 * 7) % 50 + 1 = 1520 % 50 + 1 = 21.
		assertTrue(sql.contains("values ('G',26,1,13,'13',13013,21);")); // k = 213
		assertTrue(sql.contains("values ('G',26,1,22,'22',13013,34);")); // k = 222
		assertTrue(sql.contains("values ('G',26,1,0,'brancos',13013,37);")); // k = 201
		assertTrue(sql.contains("values ('G',26,1,0,'nulos',13013,44);")); // k = 202
		// apurado is the sum of the four counts above: 21 + 34 + 37 + 44 = 136.
		assertTrue(sql.contains("values ('G',26,1,0,'apurado',13013,136);"));
		assertTrue(sql.contains("values ('F',26,1,13,'1301',13013,28);")); // k = 114
		assertTrue(sql.contains("values ('F',26,1,13,'legenda',13013,21);")); // k = 113
		// Only the prefix is checked, so the value of the total row is not fixed here.
		assertTrue(sql.contains("values ('F',26,1,22,'total',13013,"));
		assertTrue(new File(sqls, "13030-ACARAPE-7-15.sql").exists());
	}
}
