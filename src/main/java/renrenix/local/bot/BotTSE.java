/*
 * Downloads the results page of each polling section from the election results site, saving one
 * HTML file per section. run opens Chrome on a local page, then baixaSessoesDoTSE reads a
 * semicolon-separated list of sections, builds each section's address and calls baixaSessaoDoTSE.
 * That method loads the page, waits for it to render and saves the page source. Sections whose
 * file already exists are skipped, so an interrupted run can be resumed.
 */
package renrenix.local.bot;

import renrenix.local.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.util.FileUtil;
import softlenz.util.Logger;
import softlenz.util.Str;
import softlenz.util.Tools;

public class BotTSE extends SeleniumBot {

	public static Charset charset=Charset.forName("ISO-8859-1");
	
	public static Logger LOGGER=Logger.getLogger();
		
	public static void main(String[] args) throws Exception {
		Command cmd=new BotTSE();
		cmd.runAsDaemon();
	}
	
	
	public void run() {
		try { 
			
			ChromeOptions options=getOptions(false);
	
			initDriver(options, "file:///C:/_/O/Eleicoes%202022/htmls/13013-ABAIARA-26-1.html");

			baixaSessoesDoTSE();
		
		} catch (IOException e) {

			e.printStackTrace();
		} 
	}

	private void baixaSessoesDoTSE() throws IOException {
		
		BufferedReader br=new BufferedReader(
				new InputStreamReader(new FileInputStream("C:\\_\\O\\Eleicoes 2022\\sessoes.csv"))
			);
		
		// The first line is a header and is only printed; the null read at the end is skipped by
		// the empty check, and then the loop ends.
		String l=br.readLine();

		System.out.println();
		System.out.println(l);
		
		while (l!=null) { 
			
			l=br.readLine();

			if (Str.isEmptyOrNull(l)) continue;
			
			String[] ss=l.split(";");
			
			// ss[7] precisa existir
			if (ss.length<8) {
				System.out.println("\n\nSEM COLUNAS SUFICIENTES");
				System.out.println(l);
				System.out.println("\n\n");
				continue;
			}
			
			String codigo=ss[4];
			String municipio=ss[5];
			String zona=ss[6];
			String sessao=ss[7];

			// The base address can be overridden with the renrenix.tse.url system property; code,
			// zone and section go into the hash route, with zone and section passed through
			// Str.str0 at width 4.
			String url=System.getProperty("renrenix.tse.url", "https://resultados.tse.jus.br/oficial/app/index.html")+"#/eleicao;e=e544;uf=ce;ufbu=ce;mubu="+
					codigo+";zn="+Str.str0(zona, 4)+";se="+Str.str0(sessao, 4)+"/dados-de-urna/boletim-de-urna";
			
			try { 
				String f="C:\\_\\O\\Eleicoes 2022\\htmls\\"+codigo+"-"+municipio+"-"+zona+"-"+sessao+".html";
				
				if (!new File(f).exists()) {
					baixaSessaoDoTSE(url, codigo, municipio, zona, sessao, f);
				}
			
			} catch (Exception e) {
				
				System.out.println("\n\n");
				e.printStackTrace();
				System.out.println("\n\n");
				
				// A failed section leaves an error file holding the address and the exception, and
				// the loop goes on to the next line; only the normal file name is checked for
				// existence, so a failed section is tried again on the next run.
				String f="C:\\_\\O\\Eleicoes 2022\\htmls\\erro-"+codigo+"-"+municipio+"-"+zona+"-"+sessao+".html";
				
				FileUtil.saveTextFile(f, url+"\n\n"+e.toString());
			}
				
		}
		
		br.close();
	}

	private void baixaSessaoDoTSE(
			String url, 
			String codigo, 
			String municipio, 
			String zona, 
			String sessao, 
			String f) throws IOException {
		
		System.out.println(url);
			
		// Loading a blank page first makes each address a fresh load rather than a change to the
		// current page's fragment.
		driver.get("about:blank");
		Tools.sleep(100);
		driver.get(url);
		Tools.sleep(1000);
		
		// If the results element does not appear in time, the page is reloaded once with a longer
		// pause; a second failure reaches the caller, which writes the error file.
		try {
			waitFor(By.className("cargo-fixo"), 10);		
		} catch (Exception e) {
			System.out.println("\n\nTentando de novo!\n\n");
			System.out.println(url);
			driver.get("about:blank");
			Tools.sleep(1000);
			driver.get(url);
			Tools.sleep(10000);
			waitFor(By.className("cargo-fixo"), 10);		
		}

		System.out.println(f);

		FileUtil.saveTextFile(f, driver.getPageSource());

	}

}
