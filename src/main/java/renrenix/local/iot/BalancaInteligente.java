/*
 * Connects a serial scale to a webcam and uploads photos of each new weight to a configured
 * server. threadFoto keeps a short, oldest-first list of recent frames in imgs. The main loop in
 * run() reads the scale, and whenever a stable weight moves by more than the minimum it picks the
 * frames that differ enough from each other and writes them as JPEG files. The name of each file
 * encodes its weighing and photo data. threadUpload scans the folder and posts each file. upload()
 * parses the name back into query parameters and deletes the file once the server answers "OK".
 * imgs is guarded by its own monitor and file writes and deletes by a shared static lock; run()
 * must fill imgs before starting either thread.
 */
package renrenix.local.iot;

import renrenix.local.Parametro;
import renrenix.local.Servico;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Str;
import softlenz.util.Util;
import softlenz.web.ToInterfaceException;


public class BalancaInteligente extends Servico implements Visualizador.ImageSupplier {

	/**
	 * Keys read through getParametro/getParametroInt; each matches an entry in PARAMETROS below.
	 */
	private static final String PASTA = "pasta";
	private static final String PERCENTUAL_DIFERENCA = "percentual-diferenca";
	private static final String NOME_WEBCAM = "nome-webcam";
	private static final String NUMERO_IMAGENS = "numero-imagens";
	private static final String UPLOAD_ENTRY_POINT = "upload-entry-point";
	private static final String PORTA_BALANCA = "porta-balanca";
	private static final String SERVER_TOKEN = "server-token";
	private static final String BAL = "bal";
	private static final String MINIMO_PESO = "peso-minimo";

		// tempos de sleep, em milisegundos: 
		private static final int SLEEP_UPLOAD=1000, SLEEP_CAMERA=750, SLEEP_BALANCA=500;
	
	
	
		/**
		 * Each entry gives key, label, input type, default value and a flag; the constructor hands
		 * this array to the inherited parametros field.
		 */
		private final Parametro[] PARAMETROS = new Parametro[]{
			new Parametro(NOME_WEBCAM, "Nome da WebCam no Windows", "text", "GENERAL WEBCAM 2", true),
			new Parametro(PERCENTUAL_DIFERENCA, "Percentual de diferenca entre uma foto e outra", "text", "3%", true),
			new Parametro(PASTA, "Pasta das fotos", "text", "C:\\ContaHUB\\x\\", true),
			new Parametro(NUMERO_IMAGENS, "Numero de fotos", "number", 6, true),
			new Parametro(MINIMO_PESO, "Resolucao mínima em gramas", "number", 3, true),
			new Parametro(PORTA_BALANCA, "Porta da Balanca", "text", "COM3", true),
			new Parametro(UPLOAD_ENTRY_POINT, "Upload - Entry-point no Servidor", "text", "http://upload.example/rest/renrenix.cmds.LocalAgentCmd/takePicture?emp=433", true),
			new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true),
			new Parametro(BAL, "Código da Balanca", "text", "0", true),
			
		};
	
	
	public BalancaInteligente() {
		this.parametros = PARAMETROS;
	}

	
	/**
	 * Appends File.separator when missing so callers can concatenate a bare file name, e.g. a
	 * setting of "fotos" becomes "fotos" plus the separator.
	 */
	public String getPasta() {
		String result = getParametro(PASTA);
		if ( !result.endsWith(File.separator)) {
			result+=File.separator;
		}
		return result;
	}
	
	/**
	 * One captured frame with its capture time; delete marks it for removal from imgs after a
	 * save, and diff holds its difference from the next newer kept frame, later written into the
	 * file name.
	 */
	public static class DadosImagem {
		public BufferedImage img;
		public Date hora;
		public boolean delete;
		public double diff;
		
		public DadosImagem(BufferedImage img, Date hrImg) {
			this.img = img;
			this.hora = hrImg;
		}
	}
	
	/**
	 * Rolling frame buffer, oldest first, created in run(); every access synchronizes on the list
	 * itself, so it must not be replaced once the threads run.
	 */
	List<DadosImagem> imgs = null;
	
	/**
	 * Appends a frame and then drops the oldest, so the list never holds more than numeroImagens
	 * frames after a pass; a non-positive setting falls back to 6. takePictureNow is cleared right
	 * after capture so a request made during capture is not lost.
	 */
	private Thread threadFoto = new Thread(new Runnable() { public void run() {
		int numeroImagens = getParametroInt(NUMERO_IMAGENS);
		numeroImagens=(numeroImagens<=0)?6:numeroImagens;
		while (true) {
			BufferedImage img = cam.getImage();
			takePictureNow=false;
			Date hrImg=new Date();
			synchronized(imgs) {
				imgs.add(new DadosImagem(img, hrImg));
				if (imgs.size() > numeroImagens) {
					imgs.remove(0);
				}
			}
			
			try {
				// Waits up to SLEEP_CAMERA in ten 75 ms slices and leaves early when run() sets
				// takePictureNow, so a fresh frame follows a weight change within about 75 ms plus
				// capture time.
				for (int i=0; i<10 && takePictureNow==false; i++) {
					Thread.sleep(SLEEP_CAMERA/10);
				}
			} catch (InterruptedException ex) {
				return;
			}
		}
	}});
					
	/**
	 * Orders by the integer between "-n-" and the next "-": "-n-2-" vs "-n-10-" gives 2-10 = -8,
	 * so n=2 comes first; names lacking the marker compare equal to everything.
	 */
	static Comparator<File> comparadorN = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			String s1 = f1.getName();
			String s2 = f2.getName();
			if ( s1.contains("-n-") && s2.contains("-n-") ) {
				s1 = Str.leftOf(Str.rightOf(s1, "-n-"),"-");
				s2 = Str.leftOf(Str.rightOf(s2, "-n-"),"-");
				return Str.strToInt(s1)-Str.strToInt(s2);
			} else {
				return 0;
			}
		}
	};
	
	/**
	 * Files whose names start with "_" are never uploaded. A ToInterfaceException or an interrupt
	 * ends this thread.
	 */
	private Thread threadUpload = new Thread(new Runnable() {
		public void run() {
			while ( true ) {
					// Verificando existencia da pasta -------------------------
				File dir = new File(getPasta());
				if ( !dir.exists() ) {
					try {
						FileUtil.ensureDir(dir.getAbsolutePath());
					} catch (Exception e) {
						throw new ToInterfaceException("Não foi possível criar pasta ["+getPasta()+"]", e);
					}
				}
				if (!dir.isDirectory())
					throw new ToInterfaceException("Arquivo não é pasta ["+getPasta()+"]");

				
					// Upload das fotos ----------------------------------------
				File[] ff = dir.listFiles( new FilenameFilter(){ 
					@Override
					public boolean accept(File dir, String name) {
						return !name.startsWith("_");
					}
				});
					// Ordenando por n; se a primeira foto não tiver n=1, nada é enviado nesta volta
				if (ff.length>0) {
					Arrays.sort(ff, comparadorN);
					System.out.print("\n"+ff.length+"xU");
					// The match includes the trailing dash, so n=10 or n=11 do not pass; when no
					// n=1 file remains, ff is emptied and nothing is uploaded this round.
					if (!ff[0].getName().contains("-n-1-") ) {
						ff = new File[0];
					}
				}
				
				// Holds only the result of the last file; after a successful last upload the sleep
				// is skipped and the folder is rescanned at once, while an empty folder always
				// sleeps.
				boolean subiu=false;
				for (File f : ff) {
					try {
						subiu = upload(f);
						if (!subiu) {
							System.out.print("[~]");
						}
					} catch (ParseException | IOException ex) {
						System.out.println("Erro no upload:"+f.getName());
						ex.printStackTrace();
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}

					// Fazendo um sleep de 1 segundo... --------------------------------------------------------
				if (!subiu) {
					try {
						Thread.sleep(SLEEP_UPLOAD);
					} catch (InterruptedException ex) {
						return;
					}
				}
			} 
		}
	});
	
	
	private DadosImagem ultimoUpload=null;
	

	/**
	 * Reads the file under the file lock, builds the URL from segments of its name, posts the raw
	 * bytes and deletes the file only on an "OK" reply. The name must follow getFilename's
	 * pattern; a missing marker makes a substring call throw.
	 */
	protected boolean upload(File f) throws ParseException, IOException {
		String filename = f.getName();
		byte[] bytes;
		synchronized (semaphoroSalvandoOuDeletandoArquivoDeFoto) {
			// 3600000 ms is one hour; any file older than that is deleted without upload.
			// Underscore files are deleted after 3600000/12 = 300000 ms, five minutes, and
			// otherwise left alone.
			if (f.lastModified() < new Date().getTime()-3600000) { // 1 hora
				f.delete();
				return false;
			} 
			if (filename.startsWith("_")) {
				if (f.lastModified() < new Date().getTime()-3600000/12) {	// 5 minutos
					f.delete();
					return false;
				} else {
					return false;
				}
				
			}
			bytes = FileUtil.loadBinFile(f);		
		}

			// Montando a URL com os dados extraidos do nome do arquivo
		String url = getParametro(UPLOAD_ENTRY_POINT);
		url+=(url.contains("?")?"&":"?");
		url+="fot_id="+filename.replace(' ', '+');
		String x=filename.substring(filename.lastIndexOf("."));
		url+="&fot_type="+x;
		
		x=filename.substring(filename.indexOf("HrPeso-")+"HrPeso-".length());
		x=x.substring(0, x.indexOf("-HrFoto"));
		url+="&fot_hrpeso="+x;
		
		x=filename.substring(filename.indexOf("HrFoto-")+"HrFoto-".length());
		x=x.substring(0,x.indexOf("-n-"));
		url+="&fot_hrfoto="+x;
		x=filename.substring(filename.indexOf("peso-")+"peso-".length());
		x=x.substring(0, x.indexOf("-bal-"));
		url+="&fot_kg="+(Str.strToDouble(x)/1000d);

		x=filename.substring(filename.indexOf("bal-")+"bal-".length());
		x=x.substring(0, x.indexOf("-"));
		url+="&bal="+x;

		x=filename.substring(filename.indexOf("dif-")+"dif-".length());
		x=x.substring(0, x.indexOf("."));
		url+="&fot_dif="+x;

			// Server token ------------------------------------------------------------
	    String token = getParametro(SERVER_TOKEN);
	    // Kept so the failure message below logs the URL without the token.
	    String urlSemToken = url;
	    if (token!=null && !token.isEmpty())
	    	url+="&_token="+token;

		
			// Postando no HTTP ---------------------------------------------------------
		CloseableHttpClient client = getHttpClient(15);
		HttpPost post = new HttpPost(url);
		post.setHeader("charset", "UTF-8");
		
		HttpEntity entity = new ByteArrayEntity(bytes);
		post.setEntity(entity);
		CloseableHttpResponse response = client.execute(post);
		entity = response.getEntity();

		// Recebendo o resultado -------------------------------------------------------
		String responseBody = EntityUtils.toString(entity);

		// Any reply not starting with "OK" leaves the file in place, so it is retried on later
		// passes until the one-hour rule removes it.
		if ( !responseBody.startsWith("OK") ) {
			System.out.println("\nNão conseguiu postar o arquivo em "+urlSemToken);
			System.out.println("   Resposta: "+responseBody);
			return false;
		} else {
		    System.out.print(" u ");
			synchronized (semaphoroSalvandoOuDeletandoArquivoDeFoto) {
				f.delete();
			}
			return true;
		}
	}
	

	private Cam cam;
	/**
	 * Written by the main loop and read by threadFoto; volatile makes the change visible across
	 * the two threads.
	 */
	private volatile boolean takePictureNow;

	/**
	 * Static, so one lock is shared by all instances; ImageIO.write in run() and the read and
	 * deletes in upload() all hold it, keeping upload from loading a file while it is being
	 * written.
	 */
	private static String semaphoroSalvandoOuDeletandoArquivoDeFoto = "";
	/**
	 * Capture time of the newest photo already saved; frames taken before it are not saved again.
	 */
	private Date hrUltimaFotoUpload = new Date();

	@Override
	public void run() {
		try {
			String nomeWebcam = getParametro(NOME_WEBCAM);
			String portaBalanca = getParametro(PORTA_BALANCA);
			int bal = getParametroInt(BAL);
			int perc = getParametroInt(PERCENTUAL_DIFERENCA);
			int minimo = getParametroInt(MINIMO_PESO);
			int numeroImagens = getParametroInt(NUMERO_IMAGENS);
			numeroImagens=(numeroImagens<=0)?6:numeroImagens;
			System.out.println("\n\nInicializando webcam..."+nomeWebcam);
			this.cam  = Cam.getInstance(nomeWebcam);
			File file = new File(getPasta()+"_teste "+Datetime.nowHH_MM_SS().replace(':', '-').replace(' ', '+')+".jpg");
			BufferedImage img = cam.getImage();
			DadosImagem i = new DadosImagem(img, new Date());
			
			// Capacity numeroImagens+1 because threadFoto adds a frame before trimming the oldest.
			imgs = new ArrayList<>(numeroImagens+1);
			imgs.add(i);
			
			System.out.println("\n\nInicializando visualizador");
			new Visualizador(this);

				
			System.out.println("Inicializando balança inteligente..."+numeroImagens);
			SerialRxTx balanca = SerialRxTx.getInstance(portaBalanca);
			System.out.println("BaudRate:"+balanca.baudRate);
			System.out.println("DataBits:"+balanca.dataBits);
			System.out.println("Parity:"+balanca.parity);
			System.out.println("StopBits:"+balanca.stopBits);
			System.out.print("\n  ****** Peso Atual: "+balanca.leBalanca(2));
			threadFoto.start();
			threadUpload.start();
			Date hrPeso = null;
			// -99999 means "no reference weight": it suppresses printing a 0 reading at start and
			// guarantees that the next weight above the minimum triggers photos.
			int pesoAnterior= -99999;
			Date hrPesoAnterior = Datetime.sumHours(new Date(), -1);
			int countInstavel=0;
			int countZero=0;
			while ( true ) {
				String s = balanca.leBalanca(1);
				hrPeso = new Date();
				s = s.trim();
				// Readings containing "IIIII" count as unstable and are re-read every 250 ms; the
				// tenth consecutive one falls through, is parsed like any reading, and the counter
				// restarts.
				if ( s.contains("IIIII") ) {
					countInstavel++;
					if ( countInstavel < 10 ) {
						if ( countInstavel==5) {
							System.out.print("I");
						}
						Thread.sleep(250);
						continue; // verificando a baltança novamente
					}
				}
				countInstavel=0;
				// Keeps only the text before the first space, e.g. "1250 g" becomes "1250".
				if ( s.contains(" ") ) {
					s = s.substring(0,s.indexOf(' '));
				}
				int peso = Str.strToInt(s);
				if ( peso != pesoAnterior && (peso!=0 || pesoAnterior!=-99999) ) {
					System.out.print(" "+peso+"g ");
				}
				
				// After two consecutive low readings, the reference weight is cleared if the last
				// saved weighing is older than numeroImagens seconds, so the next item triggers
				// photos even at the same weight. A reading equal to minimo matches neither branch
				// and changes no counter.
				if ( peso < minimo ) {
					countZero++;
					if ( countZero > 1 ) { // peso abaixo do minimo por mais de uma leitura:
						// reinicia o peso anterior se a ultima pesagem ja for antiga
						if ( pesoAnterior!=-99999 && hrPesoAnterior.before( Datetime.sumSeconds(hrPeso, -numeroImagens) ) ) {
							System.out.print("{*}");	// caixinha vazia
							pesoAnterior=-99999;
						}
					} 
				} else if ( peso > minimo && imgs.size()>0 ) {
					countZero=0;
					// With minimo 3 and a reference of 1250, a reading of 1252 takes no photos
					// while 1260 does.
					if ( Math.abs(peso-pesoAnterior) > minimo ) {
						// Asks threadFoto for an early capture and then waits 750/8 = 93 ms so the
						// new frame can reach imgs.
						takePictureNow=true;
						Thread.sleep(SLEEP_CAMERA/8);
							// Sincronizando para mexer nas fotos -------------------------------
						synchronized (imgs) {
							ArrayList<DadosImagem> toSave = new ArrayList<>();
							// The newest frame is always saved first and becomes n=1 in its file
							// name.
							toSave.add(imgs.get(imgs.size()-1));		// a ultima sempre salva
							int iAComparar=imgs.size()-1;

								// tempo minimo das fotos -----------------------
							hrUltimaFotoUpload = new Date(hrUltimaFotoUpload.getTime()+1);
										
								
							// Walks from newest to oldest; frames older than the last saved photo
							// are marked, and the others are compared with the last kept frame.
							// With perc 3, diffs of 1.2 and 5.0 drop the first and keep the
							// second, which becomes the new comparison base.
							for ( int i0=imgs.size()-2; i0>=0; i0--) {
								DadosImagem f0 = imgs.get(i0);
								if ( f0.delete ) {
									System.out.print("D");
								} else if ( f0.hora.before(hrUltimaFotoUpload) ) {
									f0.delete=true;
								} else {
									BufferedImage imgAComparar = imgs.get(iAComparar).img;
									f0.diff = Cam.getImageDifference(f0.img, imgAComparar);
									if ( f0.diff < perc ) {
										f0.delete = true;
									} else {
										iAComparar = i0;
										toSave.add(f0);
									}
								}
							}
							
								// Salvando as fotos ------------------------------------------
							synchronized (semaphoroSalvandoOuDeletandoArquivoDeFoto) {
								System.out.print("+"+toSave.size());
								for ( int i0=0; i0<toSave.size(); i0++) {
									BufferedImage img0 = toSave.get(i0).img;
									Date hrFoto = toSave.get(i0).hora;
									// All files of one weighing share hrPeso and peso; n rises
									// from the newest frame to the oldest.
									File f0 = new File(getFilename(bal, hrPeso, peso, i0, toSave.get(i0).diff, hrFoto));
									ImageIO.write(img0, "JPG", f0);
									// Advances the marker to the newest saved capture time.
									hrUltimaFotoUpload =  hrUltimaFotoUpload.before(hrFoto)?hrFoto:hrUltimaFotoUpload;
									if ( i0 > 0 ) {
										// todas menos a primeira (a mais nova) sao marcadas para apagar
										toSave.get(i0).delete=true;
									}
								}
							}
								// Apagando as fotos marcadas ------------
							synchronized (imgs) {
								// Removes from the end so indices of entries not yet visited do
								// not shift.
								for (int i0=imgs.size()-1; i0>=0; i0--) {
									DadosImagem im = imgs.get(i0);
									if (im.delete)
										imgs.remove(i0);
								}
							}
							// The reference weight and time change only when photos are taken.
							hrPesoAnterior = hrPeso;
					        pesoAnterior = peso;
						}
					} else if ( Math.random() < 0.1 ) { // peso nao mudou
					 	System.out.print("=");
					}
				}
				
				Thread.sleep(SLEEP_BALANCA);
			}

		} catch (InterruptedException e) {
			System.out.println("Finalizando");
		} catch (Exception e) {
			System.out.println("Problemas na inicializacao da balanca inteligente");
			e.printStackTrace();
		} finally {
			if (threadFoto.isAlive()) {
				threadFoto.interrupt();
			}
			threadUpload.interrupt();
		}
	}

	
	
	
	
	/**
	 * Builds "HrPeso-…-HrFoto-…-n-…-peso-…-bal-…-dif-….jpg" with ':' turned into '-' and spaces
	 * into '+'; upload() parses exactly these markers back, and the photo time carries
	 * milliseconds while the weighing time does not.
	 */
	public String getFilename(int bal, Date hrPeso, int peso, int i, double diff, Date hrFoto) {
		return getPasta()
				+"HrPeso-"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(hrPeso).replace(':', '-').replace(' ', '+')
				+"-HrFoto-"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(hrFoto).replace(':', '-').replace(' ', '+')
				+"-n-"+(i+1)
				+"-peso-"+peso
				+"-bal-"+bal
				+"-dif-"+Util.round1(diff)
				+".jpg";
	}
	
	
	public static void main(String[] args) throws Exception {
		// Starts the service through the inherited runAsDaemon.
		new BalancaInteligente().runAsDaemon();
	}


	/**
	 * Supplies the viewer with the newest frame, or null while the list is empty.
	 */
	@Override
	public BufferedImage getImage() {
		synchronized (imgs) {
			if (imgs.size()==0) {
				return null;
			} else {
				DadosImagem i = imgs.get(imgs.size()-1);
				return i.img;
			}
		}
	}
}
