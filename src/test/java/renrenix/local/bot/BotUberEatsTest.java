/*
 * Writes bot-uber.properties to point at the local server and the takePedido entry, builds the bot
 * through Servico.getCommand and starts it as a daemon. The test then waits for the login button,
 * clicks it and adds orders by calling novoPedido in the page. It checks that the server receives
 * each order, with its type and formatted total, exactly once.
 */
package renrenix.local.bot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

import renrenix.local.Servico;
import renrenix.local.Servidor;

/**
 * BotUberEats from bot-uber.properties against the restaurant-screen stand-in (Chromium, DISPLAY);
 * the test plays the person who logs in and the customers who order.
 */
class BotUberEatsTest {

	@Test
	void acceptsNewOrdersAndPostsEachOnce() throws Exception {
		Servidor servidor = Servidor.inicia();
		Files.writeString(new File(Servico.curDir(), "bot-uber.properties").toPath(), "classe=renrenix.local.bot.BotUberEats\n"
				+ "uber-url=http://127.0.0.1:" + servidor.porta + "/sites/uber/index.html\n"
				+ "server-entry-point=" + servidor.url("UberCmd/takePedido?emp=7") + "\n");
		BotUberEats bot = (BotUberEats) Servico.getCommand("bot-uber");
		bot.runAsDaemon();
		// The daemon starts asynchronously, so driver is checked for null before the element
		// lookup. This polls at most 100 × 200 ms, about 20 s.
		for (int i = 0; i < 100 && (bot.driver == null || bot.getFirst(By.id("entrar")) == null); i++)
			Thread.sleep(200);
		Thread.sleep(2000);
		bot.driver.findElement(By.id("entrar")).click();
		bot.js.executeScript("novoPedido('PED1', 45.5)");
		JSONObject p1 = servidor.espera(Servidor.req("UberCmd/takePedido", "itg_id", "PED1"), 40);
		assertNotNull(p1);
		assertEquals("UberEats", p1.getJSONObject("params").getString("itg_tipo"));
		// The order total 45.5 must come through formatted as "R$ 45,50" in the posted body.
		assertTrue(p1.getString("body").contains(">Total<") && p1.getString("body").contains("R$ 45,50"));
		bot.js.executeScript("novoPedido('PED2', 20)");
		assertNotNull(servidor.espera(Servidor.req("UberCmd/takePedido", "itg_id", "PED2"), 40));
		// The 8 s pause gives the bot repeated cycles in which it could post PED1 again, so a
		// count of 1 shows that sent orders are remembered.
		Thread.sleep(8000);
		long vezes = servidor.requisicoes().toList().stream().filter(r -> r.toString().contains("itg_id=PED1")).count();
		assertEquals(1, vezes, "an order already sent is not posted again");
		bot.driver.quit();
	}
}
