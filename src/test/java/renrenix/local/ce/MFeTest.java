/*
 * Loads the mfe library through JNA as MFeDLL, then drives MFe in two ways. The first is by file:
 * a request XML goes into a fresh folder, MFe is constructed on it, and the test waits for the
 * file to leave. The second is the MFe command line, whose standard output is captured.
 * getMethodParameters is also called directly, to check how named XML parameters become the
 * library function's arguments.
 */
package renrenix.local.ce;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import com.sun.jna.Native;

import renrenix.local.Servico;

/** MF-e requests and the MFe command line, through the library stand-in (target/native/libmfe.so). */
class MFeTest {
	/**
	 * JNA resolves the name "mfe" to libmfe.so on the library path, and the loaded instance is
	 * shared by all tests.
	 */
	static MFeDLL dll = Native.load("mfe", MFeDLL.class);

	/**
	 * nomeValor holds name, value pairs in order; an odd count runs past the array end. For
	 * example, ("numeroSessao", "1") gives one Parametro. The Identificador is always 55.
	 */
	static String pedido(String metodo, String... nomeValor) {
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < nomeValor.length; i += 2)
			p.append("<Parametro><Nome>" + nomeValor[i] + "</Nome><Valor>" + nomeValor[i + 1] + "</Valor></Parametro>\n");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Integrador>\n<Identificador><Valor>55</Valor></Identificador>\n"
				+ "<Componente Nome=\"MF-e\"><Metodo Nome=\"" + metodo + "\"><Parametros>\n" + p
				+ "</Parametros></Metodo></Componente>\n</Integrador>";
	}

	/**
	 * Uses a new folder per call. The MFe constructor does the processing, and the loop waits up
	 * to 50 × 100 ms for the request file to vanish. The extra 200 ms covers writing the answer.
	 * Returns {folder, output folder}.
	 */
	static File[] processa(String nome, String xml) throws Exception {
		File dir = new File(Servico.curDir(), "mfe-" + System.nanoTime());
		File saida = new File(dir, "saida");
		saida.mkdirs();
		File f = new File(dir, nome);
		Files.writeString(f.toPath(), xml);
		new MFe(f, saida.getPath(), dll);
		for (int i = 0; i < 50 && f.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		return new File[] { dir, saida };
	}

	@Test
	void requestFileGivesTheResponseXml() throws Exception {
		File[] d = processa("venda.xml", pedido("EnviarDadosVenda", "numeroSessao", "321", "codigoDeAtivacao", "12345678",
				"dadosVenda", "<![CDATA[<CFe>x</CFe>]]>"));
		assertFalse(new File(d[0], "venda.xml").exists());
		File[] r = d[1].listFiles();
		assertEquals(1, r.length);
		// The answer's name starts with the request's Identificador and method.
		assertTrue(r[0].getName().startsWith("55.EnviarDadosVenda."));
		String xml = Files.readString(r[0].toPath());
		assertTrue(xml.contains("<Codigo>AP</Codigo>"));
		// the CF-e the library returns is the sale it received, in Base64 (PENGZT54PC9DRmU+ = <CFe>x</CFe>)
		assertTrue(xml.contains("<retorno>321|06000|0000|Emitido com sucesso + conteúdo notas.|||PENGZT54PC9DRmU+|"), xml);
	}

	@Test
	void unknownMethodAndMalformedFileAreLeftAsTheCodeLeavesThem() throws Exception {
		// The request file never vanishes here, so processa waits its full 5 s.
		File[] d = processa("x.xml", pedido("FuncaoInexistente", "numeroSessao", "1"));
		assertTrue(new File(d[0], "x.xml").exists(), "no function of that name: the request stays");
		assertEquals(0, d[1].list().length);

		File[] e = processa("y.xml", "<Integrador><Identificador>");
		assertFalse(new File(e[0], "y.xml").exists());
		// The folder holds the renamed file and saida in either order, so both entries are
		// checked.
		assertTrue(e[0].list()[0].startsWith("y.xml.erro.") || e[0].list()[1].startsWith("y.xml.erro."));
	}

	@Test
	void parametersAreMappedByPositionAndPrimitivesAreInts() throws Exception {
		// The file does not need to exist; the instance is only used for getMethodParameters.
		MFe m = new MFe(new File("nada.xml"), Servico.curDir(), dll);
		Method consultar = MFeDLL.class.getMethod("ConsultarNumeroSessao", int.class, String.class, int.class);
		LinkedHashMap<String, String> p = new LinkedHashMap<>();
		p.put("numeroSessao", "12");
		p.put("codigoDeAtivacao", "abc");
		p.put("cNumeroDeSessao", "5");
		p.put("sobra", "9");
		// Values bind by position to (int, String, int): "12" becomes 12 and "5" becomes 5, and
		// the fourth entry has no slot and is dropped.
		assertArrayEquals(new Object[] { 12, "abc", 5 }, m.getMethodParameters(p, consultar));
		p.clear();
		p.put("numeroSessao", "12");
		// Missing positions are null, even for the int slots.
		assertArrayEquals(new Object[] { 12, null, null }, m.getMethodParameters(p, consultar));
		p.put("numeroSessao", "x");
		assertThrows(NumberFormatException.class, () -> m.getMethodParameters(p, consultar));
	}

	@Test
	void mainListsAndCallsTheLibraryFunctions() throws Exception {
		assertTrue(main().contains("ConsultarStatusOperacional"));
		// With no arguments, main lists the functions; otherwise the first argument names the
		// function and the rest are its arguments. For EnviarDadosVenda the last argument is a
		// file whose content is sent.
		assertTrue(main("ConsultarSAT", "123").matches("(?s).*\n\\d+\\|08000\\|MFE em operação\\|\\|\n.*"));
		assertTrue(main("ConsultarStatusOperacional", "12345678").contains("|10000|Resposta com Sucesso."));
		assertTrue(main("ConsultarStatusOperacional", "errado").contains("|10001|Código de ativação inválido"));
		File cfe = new File(Servico.curDir(), "cfe.xml");
		Files.writeString(cfe.toPath(), "<CFe>y</CFe>");
		assertTrue(main("EnviarDadosVenda", "12345678", cfe.getPath()).contains("|06000|0000|"));
		assertTrue(main("EnviarDadosVenda", "12345678", "nao-existe.xml").contains("Arquivo nao-existe.xml inexistente"));
	}

	/**
	 * Captures MFe.main output as UTF-8 and restores System.out in finally, even if main throws.
	 */
	static String main(String... args) throws Exception {
		PrintStream antes = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true, "UTF-8"));
		try {
			MFe.main(args);
		} finally {
			System.setOut(antes);
		}
		return b.toString("UTF-8");
	}
}
