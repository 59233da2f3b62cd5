/*
 * Turns saved election-result pages for polling sections into SQL scripts, one HTML file at a time
 * from a fixed folder. run opens a Chrome driver and hands over to votosPorSessao, which loads
 * each file in that driver. For each file it reads the identification figures and, for each
 * office, the vote counts per candidate, party and summary. It prints semicolon-separated lines to
 * standard output and saves the statements next to the page, in the matching sqls path. sessoes, a
 * separate static routine, prints the rows of a semicolon-separated CSV of sections.
 */
package renrenix.local.bot;

import renrenix.local.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeOptions;

import softlenz.util.FileUtil;
import softlenz.util.Logger;
import softlenz.util.RegexMatch;
import softlenz.util.Str;
import softlenz.util.Tools;

public class BotTSE2 extends SeleniumBot {
	
	/**
	 * Used only by sessoes to decode the CSV file.
	 */
	public static Charset charset = Charset.forName("ISO-8859-1");
	
	public static Logger LOGGER = Logger.getLogger();
	
	public static void main(String[] args) throws Exception	{
	    Command cmd = new BotTSE2();
	    cmd.runAsDaemon();
	}
	
	@Override
	public void run()
	{
		try {
			ChromeOptions options = getOptions(false);
			// The start page given here is replaced as soon as the first file in the folder is
			// loaded.
			initDriver(options, "file:///C:/_/O/Eleicoes%202022/htmls/13013-ABAIARA-26-1.html");
			votosPorSessao();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void votosPorSessao() throws IOException {
		File d = new File("C:\\_\\O\\Eleicoes 2022\\htmls");
		// Every entry the folder lists is passed on, in whatever order File.listFiles returns
		// them.
		for (File f : d.listFiles()) {
			votosPorSessao(f);
		}
	}

	private void votosPorSessao(File f) throws IOException {

		String filename = f.getName();
		String sql = "";
		// Tokens come out in group order, so the start page's name 13013-ABAIARA-26-1.html gives
		// mun 13013, municipio ABAIARA, zona 26, sessao 1; the page's identification block may
		// override all of these except municipio.
		RegexMatch r = new RegexMatch(filename, "(\\d+)\\-(.*)\\-(\\d+)\\-(\\d+).*html");
		int mun = r.getIntToken();
		String municipio = r.getToken();
		int zona = r.getIntToken();
		int sessao = r.getIntToken();
		int local = 0;
		int aptos = 0;
		int comparecimento = 0;
		int faltosos = 0;
		int habilitados = 0;

		// Carrega a sessão
		driver.get("about:blank");
		Tools.sleep(100);
		driver.get(f.toURI().toString());

		// Descobre a cidade, a zona e a seção
		if (waitFor(By.className("cargo-fixo"), 10) != null) {
			List<WebElement> ww = driver.findElements(By.tagName("h1"));
			for (WebElement wSessao : ww) {
				// Only the first heading with this text is used; its parent holds the entries with
				// the class mb-2.
				if (wSessao.getText().equalsIgnoreCase("Identificação")) {
					wSessao = wSessao.findElement(By.xpath("./.."));

					ww = getList(wSessao, By.className("mb-2"));
					for (WebElement wInfo : ww) {
						String s = wInfo.getText();
						
						// Each entry reads label, newline, number; for example "Zona\n26" gives
						// label Zona and n 26, and the first test that matches wins while unknown
						// labels are ignored.
						int n = Str.strToInt(Str.rightOf(s, "\n"));
						s = Str.trimTudo(Str.leftOf(s, "\n"));
						
						if (s.startsWith("Município"))
							mun = n;
						else
							if (s.startsWith("Zona"))
								zona = n;
							else
								if (s.startsWith("Seção"))
									sessao = n;
								else
									if (s.startsWith("Local"))
										local = n;
									else
										if (s.contains("aptos"))
											aptos = n;
										else
											if (s.contains("Comparecimento"))
												comparecimento = n;
											else
												if (s.contains("faltosos"))
													faltosos = n;
												else
													if (s.contains("Habilitados"))
														habilitados = n;
					}
					break;
				}
			}
			System.out.println("mun;" +mun + 
					";" + municipio + 
					";zona;" + zona + 
					";sessao;" +sessao + 
					";local;" + local + 
					";aptos;" + aptos + 
					";comparecimento;" + comparecimento + 
					";faltosos;" + faltosos + 
					";habilitados;" + habilitados);
			// The delete comes before the inserts, so running a section's script again replaces
			// its earlier vote rows instead of adding to them.
			sql += "\n# ------------------ "+
					"\nupdate EleicaoSecao set mun="+mun+", loc="+local+", aptos="+aptos + 
					", comparecimento="+comparecimento + ", faltosos="+faltosos+", habilitados="+habilitados+" where zona="+zona+" and secao="+sessao+";";
			sql += "\ndelete from EleicaoVoto where zona="+zona+" and secao="+sessao+";\n\n";

			List<WebElement> ww2 = driver.findElements(By.className("cargo-fixo"));
			for (WebElement w : ww2) {
				String cargo = w.getText();
				boolean temLegenda = false;

				// Unknown office names keep their full text. Only the two deputy offices set
				// temLegenda, which makes the party blocks partido-fixo the groups and takes the
				// party number from their digits.
				switch (cargo) {
				case "Governador": cargo = "G"; break;
				case "Deputado Estadual": cargo = "E"; temLegenda = true; break;
				case "Prefeito": cargo = "T"; break;
				case "Vereador": cargo = "V"; break;
				case "Presidente": cargo = "P"; break;
				case "Senador": cargo = "S"; break;
				case "Deputado Federal": cargo = "F"; temLegenda = true; break;
				default: break;
				}

				w = w.findElement(By.xpath("./.."));

				// Without party blocks, every direct child of the office's parent is treated as a
				// group and part stays 0.
				List<WebElement> partidos = temLegenda ? getList(w, By.className("partido-fixo")) : getList(w, By.xpath("./*"));
				for (WebElement wPartido : partidos) {
					
					int part = temLegenda ? Str.strToInt(Str.onlyDigits(wPartido.getText())) : 0;
					
					System.out.println("cargo;"+cargo+";mun;"+mun+";" + municipio + ";zona;" + zona + ";sessao;"+sessao+";part;" + part);

					// With party blocks, the candidate rows sit under the party label's parent, so
					// the search climbs one level.
					wPartido = temLegenda ? wPartido.findElement(By.xpath("./..")) : wPartido ;
					List<WebElement> www = getList(wPartido, By.className("row"));
					for (WebElement wCandidato : www) {
						WebElement wNumero = getFirst(wCandidato, By.tagName("p"));
						if (wNumero != null) {
							int cand = Str.strToInt(wNumero.getText());
							WebElement wVotos = getFirst(wCandidato,By.className("text-roxo"));
							if (wVotos != null) {
								int votos = Str.strToInt(wVotos.getText());
								System.out.println("cargo;"+cargo+";mun;"+mun+";" + municipio + ";zona;" + zona + ";sessao;"+sessao+";part;" + part+";cand;" + cand+";votos;" + votos);

								// When part is 0, the party comes from the first two digits of the
								// candidate number, so cand 1234 gives part 12; cand is quoted
								// because the same column also takes 'legenda', 'total' and other
								// labels.
								sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + "," + (part == 0 ? Str.strToInt(Str.left(cand + "", 2)) : part) + ",'"+ cand + "'," + mun + "," + votos + ")" + ";\n";

							}
						}
					}

					// Legend lines read label, colon, number. A line containing legenda becomes a
					// party-vote row, and one starting with Total becomes the party's total row;
					// the legenda test runs first and other lines are skipped.
					WebElement wLegenda = getFirst(wPartido, By.className("legenda"));
					if (wLegenda != null) {
						List<WebElement> linhas = getList(wLegenda, By.tagName("p"));
						for (WebElement wLinha : linhas) {
							String s = wLinha.getText();
							int votos =Str.strToInt(Str.rightOf(s, ":"));
							
							if (s.contains("legenda")) {
								System.out.println("cargo;"+cargo+";mun;"+mun+";" + municipio + ";zona;" + zona + ";sessao;"+sessao+";part;" + part+";legenda;-9;votos;" + votos);
								sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + "," + part + ",'legenda',"+ mun + "," + votos + ")" + ";\n";
							} else 
								if (s.startsWith("Total")) {
									System.out.println("cargo;"+cargo+";mun;"+mun+";" + municipio + ";zona;" + zona + ";sessao;"+sessao+";part;" + part+";total;0;votos;" + votos);
									sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + "," + part + ",'total',"+ mun + "," + votos + ")" + ";\n";
								}
						}
					}

				}

				// The summary block is searched in each office's parent. Blank, null, nominal and
				// counted rows are always inserted with part 0, as 0 when their label is missing,
				// but the legend total only when it is positive.
				WebElement wBrancosNulos = getFirst(w, By.className("identificacao"));
				if (wBrancosNulos != null) {
					
					ww2 = getList(wBrancosNulos, By.className("mb-2"));
					
					int brancos = 0, nulos = 0, nominal = 0, apurado = 0, legenda = 0;
					
					for (WebElement wInfo : ww2) {
						String s = wInfo.getText();
						
						int n = Str.strToInt(Str.rightOf(s, "\n"));
						// Lowercasing here, unlike in the identification block, lets these labels
						// match in any case.
						s = Str.trimTudo(Str.leftOf(s, "\n")).toLowerCase();
						
						if (s.contains("branco"))
							brancos = n;
						else
							if (s.contains("nulo"))
								nulos = n;
							else
								if (s.contains("legenda"))
									legenda = n;
								else
									if (s.contains("apurado"))
										apurado = n;
									else
										if (s.contains("nominais"))
											nominal = n;
					}
					
					sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + ",0,'brancos',"+ mun + "," + brancos + ")" + ";\n";
					sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + ",0,'nulos',"+ mun + "," + nulos + ")" + ";\n";
					sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + ",0,'nominal',"+ mun + "," + nominal + ")" + ";\n";
					sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + ",0,'apurado',"+ mun + "," + apurado + ")" + ";\n";
					if (legenda > 0)
						sql += "\ninsert into EleicaoVoto (cargo,zona,secao,part,cand,mun,votos) values ('" + cargo + "'," + zona + "," + sessao + ",0,'legenda',"+ mun + "," + legenda + ")" + ";\n";
				}
			}
		}

		// replaceAll takes regular expressions, so htmls is replaced anywhere in the absolute
		// path, while the escaped dot matches only a literal .html.
		filename = f.getAbsolutePath();
		filename = filename.replaceAll("htmls", "sqls");
		filename = filename.replaceAll("\\.html", ".sql");
		
		System.out.println("\n\nSalvando " + filename + "\n");
		FileUtil.saveTextFile(filename, sql);
	}

	/**
	 * Prints municipality, zone, section, district, postal code, location, voter count and address
	 * for each data row of the sections CSV.
	 */
	private static void sessoes() throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\_\\O\\Eleicoes 2022\\tre-ce-secoes-eleitorais-e-eleitores-aptos-por-municipio-e-zona.csv"), charset));

		// The line read here is never split, because each pass reads the next line before
		// processing it.
		String l = br.readLine();
		while (l != null) {
			l = br.readLine();
			// Rows marked with both # and TOTAL are section totals and are skipped. Data rows are
			// expected to carry at least eight fields in the order read below.
			if (Str.isEmptyOrNull(l) || l.contains("#")&&l.contains("TOTAL") || !l.contains(";")) continue;
			String ss[] = l.split(";");
			String municipio = ss[0].trim();
			String zona = ss[1].trim();
			String sessao = ss[2].trim();
			String eleitores = ss[3].trim();
			String local = ss[4].trim();
			String endereco = ss[5].trim();
			String bairro = ss[6].trim();
			String cep = ss[7].trim();

			System.out.print("municipio;"+municipio);
			System.out.print(";zona;" + zona);
			System.out.print(";sessao;" + sessao);
			System.out.print(";bairro;" + bairro);
			System.out.print(";cep;" + cep);
			System.out.print(";local;" + local);
			System.out.print(";eleitores;" + eleitores);
			System.out.print(";endereco;" + endereco);
			System.out.println();
		}
		br.close();
	}

}
