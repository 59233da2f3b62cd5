/*
 * Sends diagnostic files from this machine to a remote endpoint. Creating the object schedules
 * four one-shot tasks with staggered delays of 10000, 30000, 40000 and 120000. uploadProperties()
 * posts every properties-named file in the working directory. uploadImpressoras() writes a printer
 * report to printers.txt and posts it. Both go through upload(), which builds the query string
 * from WebServer's emp, token and IPs and counts only an "OK" reply as success.
 */
package renrenix.local;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.print.PrintService;
import javax.print.attribute.Attribute;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import softlenz.print.EscPos;
import softlenz.util.Exceptions;
import softlenz.util.FileUtil;
import softlenz.util.Tools;

public class LogUploader extends Servico {

	private File currentLogFile;

	public LogUploader(File currentLogFile) {

		this.currentLogFile = currentLogFile;

		// Each task is passed to Tools.runOnce separately, so the tasks run independently of one
		// another.
		Tools.runOnce(new Runnable() {
			public void run() {
				uploadLog();
			}
		}, 10000,null);
		Tools.runOnce(new Runnable() {
			public void run() {
				uploadProperties();
			}
		}, 30000,null);

		Tools.runOnce(new Runnable() {
			public void run() {
				uploadImpressoras();
			}
		}, 40000,null);

		Tools.runOnce(new Runnable() {
			public void run() {
				checkVersion();
			}
		}, 120000,null);
	}
	protected void checkVersion() {
		
	}
	protected void uploadLog() {
	}
	protected void uploadProperties() {
		File dir = new File(".");
		System.out.println("\n\nProperties uploader: " + dir.getAbsolutePath());
		// The scan uses the process working directory and does not descend into subfolders.
		// Matching is case-insensitive on "properties" anywhere in the name.
		for (File f:dir.listFiles()) {
			if (f.getName().toLowerCase().contains("properties")) {
				if (!f.canRead()) {
					System.out.println("Não pode ler: " + f.getPath());
				}else{
					try {
						if (upload(f,"Properties")) {
							System.out.println("Fez upload: " + f.getPath());
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	protected void uploadImpressoras() {
		StringBuffer sb	= new StringBuffer();
		System.out.print("\n\nImpressoras instaladas:");
		String[] printers = EscPos.getAvailablePrinters();
		// The report first lists every installed printer name. After the dashes come the attribute
		// details of the printers that pass the name filter.
		for (String name : printers) {
			System.out.print("   [" + name + "]");
			sb.append("   [" + name + "]");
		}
		sb.append("\n---------");
		for (String name : printers) {
			// Skips printers whose names contain "microsoft" or "onenote", and the one named
			// exactly "Fax".
			if (!name.toLowerCase().contains("microsoft") && !name.equalsIgnoreCase("Fax") && !name.toLowerCase().contains("onenote")) {
				try {
					PrintService p = EscPos.getPrinter(name);
					sb.append("\n" + name + ":");
					for (Attribute a : p.getAttributes().toArray()) {
						sb.append("\n   " + a.getName() + " = [" + a.toString() + "]");
					}
				}
				catch(Exception e) { sb.append("\n" + Exceptions.getMessageAndTrace(e, 10)); }
			}
		}
		try {
			// The report is saved in the working directory before upload(), which reads the file
			// back.
			File f = new File("printers.txt");
			FileUtil.saveTextFile(f.getAbsolutePath(), sb.toString());
			if (upload(f,"Printers")) {
				System.out.println("Fez upload: " + f.getPath());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when the server's reply body starts with "OK". Network and I/O errors
	 * propagate to the caller.
	 */
	private boolean upload(File f, String tipo) throws Exception {
		long bytes = Files.size(f.toPath());
		String url	= System.getProperty("renrenix.upload.url", "http://app.example/rest/renrenix.cmds.LocalAgentCmd/upload") + "?"
					+ "emp" + "=" + (WebServer.emp == 0 ? 1 : WebServer.emp)
					+ "&"
					+ "itg_filename" + "=" + URLEncoder.encode(f.getName(), "UTF8")
					+ "&"
					+ "itg_tipo" + "=" + tipo
					+ "&"
					+ "itg_valor" + "=" + bytes;
		if (WebServer.token != null)
			url += "&_token=" + WebServer.token;

		String s	= "";
		// Joins all addresses with commas. For example ["a","b"] gives "a,b", and an empty list
		// gives an empty itg_id.
		for(String ip : WebServer.getIPs()) {
			s += (s.isEmpty() ? "" : ",");
			s += ip;
		}
			
		url += "&itg_id=" + s;

		// URL sem o token, para não expor o segredo no log
		String urlLog	= WebServer.token != null ? url.replace("&_token=" + WebServer.token, "&_token=***") : url;

		CloseableHttpClient	client	= Servico.getHttpClient(15);
		HttpPost			post	= new HttpPost(url);
		String				conteudo	= FileUtil.loadTextFile(f);
		post.setHeader("charset", "UTF-8");

		// The body is the file's text re-encoded as UTF-8 bytes.
		HttpEntity entity = new ByteArrayEntity(conteudo.getBytes("UTF-8"));
		post.setEntity(entity);
		CloseableHttpResponse	response	= client.execute(post);
		entity	= response.getEntity();
		String responseBody	= EntityUtils.toString(entity);
		if (!responseBody.startsWith("OK")) {
			System.out.println("Não conseguiu postar o arquivo em " + urlLog + "\n\n   Resposta: " + responseBody);
			return false;
		}
		else {
			System.out.println("Postou o arquivo em " + urlLog);
			return true;
		}
	}
}
