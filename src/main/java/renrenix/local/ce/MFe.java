/*
 * Processes one request file per instance: the constructor starts a thread whose run parses the
 * file's Integrador XML, reads the identifier, the method name and its ordered parameters, and
 * calls the same-named method of the library interface by reflection. The result, or the error
 * message, is written as an Integrador response XML into the output directory, and progress and
 * errors are published through LocalMQTT. A marker file named after the identifier is written
 * before the call and removed by writeOutput. After a call the input file is deleted, and it is
 * renamed with an .erro tag when a step outside the call fails. main is a separate command-line
 * entry that loads the native library and calls one function from its arguments.
 */
package renrenix.local.ce;

import com.sun.jna.Native;

import renrenix.local.LocalMQTT;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;
import softlenz.web.ToInterfaceException;

/**
 * Implements Runnable so each instance handles its file on its own thread, and LocalMQTT.Listener
 * so it can be passed as this to LocalMQTT.pub and pubErro.
 */
public class MFe implements Runnable, LocalMQTT.Listener {

	public MFe(File inputFile, String outputDir, MFeDLL dll) {
		f = inputFile;
		this.outputDir = outputDir;
		this.dll = dll;
		// The thread starts only after the three fields are set, so run sees them; constructing
		// the object alone triggers the whole processing of the file.
		new Thread(this).start();
	}

	/**
	 * The request file; run deletes it after a call or renames it on failure, and its name is
	 * reused in output file names and messages.
	 */
	private File f;
	private String outputDir;
	private MFeDLL dll;
	/**
	 * These start empty rather than null, so the failure message and the rename target in run
	 * contain empty parts when parsing fails before they are assigned.
	 */
	private String metodo = "";
	private String identificador = "";

	@Override
	public void run() {

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the input files
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(f);

			Element integrador = doc.getDocumentElement();

			// getChildNode returns null for a missing element, so an absent Identificador,
			// Componente, Metodo or Valor, or a missing Nome attribute, ends in a
			// NullPointerException caught by the outer handler, which renames the file.
			Node nodeIdentificador = getChildNode(integrador, "Identificador");
			Node nodeComponente = getChildNode(integrador, "Componente");
			Node nodeMetodo = getChildNode(nodeComponente, "Metodo");

			identificador = getChildNode(nodeIdentificador, "Valor").getTextContent();
			NamedNodeMap attribs = nodeMetodo.getAttributes();
			metodo = attribs.getNamedItem("Nome").getTextContent();

			LinkedHashMap<String, String> parametros = getParametros(nodeMetodo);

			// Objeto externo
			Method[] methods = dll.getClass().getMethods();
			// Takes the first public method of the runtime class whose name equals metodo, so
			// overloads are not told apart; if none matches, nothing is written and the input file
			// is neither deleted nor renamed.
			for (Method m : methods) {

				if (m.getName().equals(metodo)) {

					// Conversion runs outside the inner try, so a non-numeric value for an int
					// parameter reaches the outer catch and renames the input file instead of
					// writing an EE response.
					Object[] oo = getMethodParameters(parametros, m);

					try {

						try {
							// Adicionare um arquivo de controle com seg do metodo iniciado
							File f = new File(nomeArquivo(identificador) + ".identificador");
							FileUtil.saveTextFile(f, " ");
						} catch (Exception e1) {
						}

						// The call and writeOutput share this try, so a failure while writing the
						// success file also produces an EE response.
						Object result = m.invoke(dll, oo);
						writeOutput(metodo, identificador, result);

					} catch (Exception e) {
						e.printStackTrace();
						// invoke wraps the library's own error, whose message is the one to report
						String erro = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
						// An IOException from writeOutputErro escapes this catch to the outer
						// handler, which then renames the input file and skips the deletion below.
						writeOutputErro(identificador, erro);
						LocalMQTT.pubErro(this, metodo + " - Erro:" + erro);
					}

					try {
						// This f is the input-file field again, since the marker variable was
						// local to the block above; deletion is attempted whether the call
						// succeeded or failed.
						f.delete();
					} catch (Exception e) {
						System.out.println("Nao conseguiu excluir:" + f.getPath());
						e.printStackTrace();
						LocalMQTT.pubErro(this, metodo + " - Nao conseguiu excluir:" + f.getPath());
					}

					// Stops at the first matching name, so at most one call is made per file.
					break;
				}

			}

		} catch (Exception e) {

			LocalMQTT.pubErro(this, metodo + " - " + e.getMessage() + " - " + f);

			System.out.println("Erro:" + f);
			e.printStackTrace();

			try {
				// Example: input /in/req.xml with metodo EnviarDadosVenda and identificador 12:34
				// becomes /in/req.xml.erro.EnviarDadosVenda.12_34.<timestamp with colons as
				// underscores>; when parsing failed early both parts are empty, giving
				// req.xml.erro...<timestamp>.
				f.renameTo(new File(f.getAbsolutePath() + ".erro." + nomeArquivo(metodo) + "." + nomeArquivo(identificador) + "."
						+ Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(':', '_')));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

	}

	/**
	 * Makes a value usable in a file name by turning slash, backslash and colon into underscores,
	 * e.g. a/b:c becomes a_b_c; null passes through and is later concatenated as the text null.
	 */
	private static String nomeArquivo(String s) {
		if (s == null)
			return null;
		return s.replace('/', '_').replace('\\', '_').replace(':', '_');
	}

	/**
	 * Searches only the direct children of n and returns the first whose node name equals tag, or
	 * null when none does; n is reused as the loop variable.
	 */
	private Node getChildNode(Node n, String tag) {

		NodeList nn = n.getChildNodes();
		for (int i = 0; i < nn.getLength(); i++) {

			n = nn.item(i);

			if (n.getNodeName().equals(tag))
				return n;
		}

		return null;

	}

	/**
	 * Pairs values with the method's parameters by position, not by name, relying on the map
	 * keeping XML order. Primitive parameters are parsed with Integer.parseInt and every other
	 * parameter receives the string as is. Values beyond the parameter count are dropped by the
	 * break, and missing ones leave trailing slots null. Example: values 15 and abc for
	 * ConsultarStatusOperacional(int, String) give [15, abc].
	 */
	public Object[] getMethodParameters(LinkedHashMap<String, String> parametros, Method m) {
		Parameter[] pp = m.getParameters();

		Object[] oo = new Object[pp.length];

		Collection<String> vv = parametros.values();

		int i = 0;
		String log = "";

		for (String v : vv) {

			Parameter p = pp[i];
			Class<?> type = p.getType();

			if (type.isPrimitive())
				oo[i] = Integer.parseInt(v);
			else
				oo[i] = v;

			log += "   " + i + ": " + p.getName() + " " + Str.left(v, 20);

			if (++i >= oo.length)
				break;

		}
		System.out.println("  getMethodParameters:" + log);
		return oo;
	}

	/**
	 * Collects each Parametro child of Parametros as Nome to Valor in document order; other child
	 * nodes, such as whitespace text, are skipped. A repeated Nome overwrites the earlier value
	 * but keeps its first position.
	 */
	public LinkedHashMap<String, String> getParametros(Node nodeMetodo) {
		Node nodeParametros = getChildNode(nodeMetodo, "Parametros");
		LinkedHashMap<String, String> parametros = new LinkedHashMap<>();

		NodeList nodePP = nodeParametros.getChildNodes();

		for (int i = 0; i < nodePP.getLength(); i++) {

			Node nodeP = nodePP.item(i);

			if (!"Parametro".equals(nodeP.getNodeName()))
				continue;

			Node nodeNome = getChildNode(nodeP, "Nome");
			Node nodeValor = getChildNode(nodeP, "Valor");

			String s = nodeValor.getTextContent();
			// Handles CDATA markers that arrive as literal text, e.g. the text <![CDATA[abc]]>
			// becomes abc; a real CDATA section already has its markers removed by getTextContent.
			if (s.startsWith("<![CDATA["))
				s = s.substring("<![CDATA[".length(), s.lastIndexOf("]]>"));

			parametros.put(nodeNome.getTextContent(), s);

		}
		return parametros;
	}

	// text as XML content: a null is written as the text null
	private static String xml(Object s) {
		// The ampersand is replaced first so the ampersands of the entities added next are not
		// escaped again; a<b&c becomes a&lt;b&amp;c.
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Names the EE file by timestamp plus the input file name, e.g. <timestamp>.req.xml, unlike
	 * the identifier-based name of a success file.
	 */
	private void writeOutputErro(String identificador, String result) throws IOException {

		LocalMQTT.pubErro(this, identificador + " - [" + result + "] - " + f.getName());

		// Code EE marks a failure, and result is inserted into the XML escaped.
		String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ " <Integrador>\n   <Identificador>\n     <Valor>" + xml(identificador) + "</Valor>\n"
				+ "   </Identificador>\n   <IntegradorResposta>\n" + "     <Codigo>EE</Codigo>\n"
				+ "     <Valor>Erro</Valor>\n" + "   </IntegradorResposta>\n" + "   <Resposta>\n"
				+ "     <retorno>" + xml(result) + "</retorno>\n" + "   </Resposta>\n" + " </Integrador>";

		// Colons in the timestamp become underscores because some file systems reject them in
		// names.
		String filename = outputDir + File.separator + Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(':', '_') + "." + f.getName();

		FileUtil.saveTextFile(filename, s);

	}

	/**
	 * Names the success file identifier.method.timestamp.xml after cleaning each part, e.g.
	 * identificador 12/34 and metodo EnviarDadosVenda give 12_34.EnviarDadosVenda.<timestamp>.xml.
	 */
	private void writeOutput(String metodo, String identificador, Object result) throws IOException {

		LocalMQTT.pub(this, metodo + " - retorno: " + identificador + " - " + f.getName());

		String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ " <Integrador>\n   <Identificador>\n     <Valor>" + xml(identificador) + "</Valor>\n"
				+ "   </Identificador>\n   <IntegradorResposta>\n" + "     <Codigo>AP</Codigo>\n"
				+ "     <Valor>Arquivo processado</Valor>\n" + "   </IntegradorResposta>\n" + "   <Resposta>\n"
				+ "     <retorno>" + xml(result) + "</retorno>\n" + "   </Resposta>\n" + " </Integrador>";

		String filename = outputDir + File.separator + nomeArquivo(identificador) + "." + nomeArquivo(metodo) + "."
				+ Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(':', '_') + ".xml";

		FileUtil.saveTextFile(filename, s);

		// Rebuilds the same relative marker name as run so the marker is removed once the response
		// file is saved.
		File f = new File(nomeArquivo(identificador) + ".identificador");
		try {
			f.delete();
		} catch (Exception e) {
			LocalMQTT.pubErro(this, metodo + " - Erro: " + e.getMessage() + " - " + f.getName());
		}

	}

	/**
	 * Command-line entry: x.txt in the working directory is ensured first and receives the outcome
	 * at the end; without arguments it lists the library's functions, otherwise args[0] picks the
	 * function, case-insensitively, and the rest supply the activation code, values and file
	 * paths.
	 */
	public static void main(String[] args) throws IOException {

		File f = new File("x.txt");

		if (!f.exists()) {
			FileUtil.saveTextFile("x.txt", "x");
		}

		System.out.println("Pasta corrente: " + f.getAbsolutePath());

		// JNA maps each interface method to the exported function of the same name in the native
		// library mfe.
		MFeDLL d = Native.load("mfe", MFeDLL.class);

		if (args.length == 0) {

			System.out.println("Usage: MFe funcao p1...p9");

			Method[] mm = d.getClass().getMethods();
			for (Method m : mm) {
				// Keeps only methods declared by the runtime class of d, and prints parameters
				// from the second on, since main supplies the session number itself.
				if (m.getDeclaringClass().equals(d.getClass())) {
					String sP = "";
					Parameter[] pp = m.getParameters();
					for (int i = 1; i < pp.length; i++) {
						Parameter p = pp[i];
						sP += " " + p.getName() + ":" + p.getType().getSimpleName();
					}

					System.out.println("   " + m.getName() + " " + sP);
				}
			}
			return;

		}

		Date d0 = new Date();

		// The session number is the whole seconds elapsed since the reference point from
		// Datetime.toDate, cast to int; e.g. 90,500 ms later gives 90.
		int numeroSessao = (int) ((d0.getTime() - Datetime.toDate(2022, 1, 1).getTime()) / 1000);
		System.out.println("Sessao: " + numeroSessao);

		String funcao = args[0];

		// Stays as this text when args[0] names none of the handled functions.
		String retorno = "Comando inválido";
		// Empty when only the function name is given; functions that read args[2] onward throw
		// ArrayIndexOutOfBoundsException when those are absent, and the general catch turns it
		// into retorno.
		String codigoAtivacao = args.length >= 2 ? args[1] : "";

		try {

			if (funcao.equalsIgnoreCase("ConsultarSAT")) {
				// FUNCAO(numeroSessao)

				System.out.println("Usage: MFe " + funcao);
				retorno = d.ConsultarSAT(numeroSessao);

			} else if (funcao.equalsIgnoreCase("ConsultarNumeroSessao")) {
				// FUNCAO(numeroSessao, codigo ativacao, sessao a consultar)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao sessao");
				int sessao = Str.strToInt(args[2]);
				retorno = d.ConsultarNumeroSessao(numeroSessao, codigoAtivacao, sessao);

			} else if (funcao.equalsIgnoreCase("ConsultarStatusOperacional")) {
				// FUNCAO(numeroSessao, codigo ativacao)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao");
				retorno = d.ConsultarStatusOperacional(numeroSessao, codigoAtivacao);

			} else if (funcao.equalsIgnoreCase("BloquearSAT")) {
				// FUNCAO(numeroSessao, codigo ativacao)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao");
				retorno = d.BloquearSAT(numeroSessao, codigoAtivacao);

			} else if (funcao.equalsIgnoreCase("DesbloquearSAT")) {
				// FUNCAO(numeroSessao, codigo ativacao)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao");
				retorno = d.DesbloquearSAT(numeroSessao, codigoAtivacao);

			} else if (funcao.equalsIgnoreCase("ExtrairLogs")) {
				// FUNCAO(numeroSessao, codigo ativacao)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao");
				retorno = d.ExtrairLogs(numeroSessao, codigoAtivacao);

			} else if (funcao.equalsIgnoreCase("AssociarAssinatura")) {
				// FUNCAO(numeroSessao, codigo ativacao, CNPJ, chaveAssinatura)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao cnpjContribuinte cnpjSH <arquivo>");

				String cnpjContribuinte = args[2];
				String cnpjSH = args[3];
				String arquivo = args[4];

				File f1 = new File(arquivo);

				if (!f1.exists())
					throw new ToInterfaceException("Arquivo " + f1.getPath() + " inexistente");

				String assinatura = FileUtil.loadTextFile(f1);

				assinatura = Str.trimTudo(assinatura);

				// The two CNPJ values are joined with cnpjSH first, e.g. cnpjSH 111 and
				// cnpjContribuinte 222 are sent as 111222.
				retorno = d.AssociarAssinatura(numeroSessao, codigoAtivacao, cnpjSH + cnpjContribuinte, assinatura);

			} else if (funcao.equalsIgnoreCase("TesteFimAFim")) {
				// FUNCAO(numeroSessao, codigo ativacao, dados CFE VENDA)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao <arquivo-cfe>");

				String arquivo = args[2];

				File f1 = new File(arquivo);

				if (!f1.exists())
					throw new ToInterfaceException("Arquivo " + f1.getPath() + " inexistente");

				String cfe = FileUtil.loadTextFile(f1);

				retorno = d.TesteFimAFim(numeroSessao, codigoAtivacao, cfe);

			} else if (funcao.equalsIgnoreCase("EnviarDadosVenda")) {
				// FUNCAO(numeroSessao, codigo ativacao, dados CFE VENDA)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao <arquivo-cfe>");

				String arquivo = args[2];

				File f1 = new File(arquivo);

				if (!f1.exists())
					throw new ToInterfaceException("Arquivo " + f1.getPath() + " inexistente");

				String cfe = FileUtil.loadTextFile(f1);

				retorno = d.EnviarDadosVenda(numeroSessao, codigoAtivacao, cfe);

			} else if (funcao.equalsIgnoreCase("CancelarUltimaVenda")) {
				// FUNCAO(numeroSessao, codigo ativacao, chaveRespostaVenda,
				// dadosCancelamento)

				System.out.println("Usage: MFe " + funcao + " codigoAtivacao chave <arquivo-cancelamento>");

				String chave = args[2];
				String arquivo = args[3];

				File f1 = new File(arquivo);

				if (!f1.exists())
					throw new ToInterfaceException("Arquivo " + f1.getPath() + " inexistente");

				String cfe = FileUtil.loadTextFile(f1);

				retorno = d.CancelarUltimaVenda(numeroSessao, codigoAtivacao, chave, cfe);

			}

		} catch (ToInterfaceException e) {
			retorno = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			retorno = e.getMessage();
		}

		Date d1 = new Date();

		try {
			// The outcome is saved to x.txt, the file ensured at startup, as well as printed
			// below.
			FileUtil.saveTextFile("x.txt", retorno);
		} catch (Exception e) {
			System.out.println("Nao pode salvar x.txt " + e.getMessage());
		}

		System.out.println("T: " + Datetime.dateDiffInSeconds(d1, d0) + "s");

		System.out.println("---------------");
		System.out.println(retorno);
		System.out.println("---------------");

	}

	/**
	 * Stub implementation of the library interface in which every function returns null.
	 */
	private static MFeDLL fakeDLL = new MFeDLL() {

		@Override
		public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo,
				String confNovoCodigo) {
			return null;
		}

		@Override
		public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
			return null;
		}

		@Override
		public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
			return null;
		}

		@Override
		public String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
			return null;
		}

		@Override
		public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
			return null;
		}

		@Override
		public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) {
			return null;
		}

		@Override
		public String ConsultarSAT(int numeroSessao) {
			return null;
		}

		@Override
		public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) {
			return null;
		}

		@Override
		public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) {
			return null;
		}

		@Override
		public String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) {
			return null;
		}

		@Override
		public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave,
				String dadosCancelamento) {
			return null;
		}

		@Override
		public String BloquearSAT(int numeroSessao, String codigoDeAtivacao) {
			return null;
		}

		@Override
		public String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
			return null;
		}

		@Override
		public String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String cnpj, int cUF) {
			return null;
		}

		@Override
		public String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String cnpjValue,
				String assinaturaCNPJs) {
			return null;
		}
	};

	/**
	 * Listener callbacks: getPing delegates to getJ, which returns null.
	 */
	@Override
	public JSONWrapper getPing() {
		return getJ();
	}

	@Override
	public JSONWrapper getJ() {
		return null;
	}

}
