/*
 * Runs a local service that moves fiscal XML documents between a server reached over HTTP and
 * local folders, and hands some documents straight to a native library loaded through JNA. run
 * starts three worker threads. Uploader watches the configured output folder and posts each file
 * it finds. Downloader polls the server and writes each received document into the input folder or
 * into a direct-processing folder. Ping periodically writes a ConsultarSAT request and passes it
 * to MFe. Files in transit are staged through subfolders of the working folder, which
 * enviaStatusProServidor reports. The workers share the static DLL handle, the inherited stop
 * flag, ultimoDownload and the polling delay field, and the constructor also starts a one-off
 * CleanUp thread.
 */
package renrenix.local.ce;

import com.sun.jna.Native;

import renrenix.entities.Integracao;
import renrenix.local.Command;
import renrenix.local.LocalMQTT;
import renrenix.local.Parametro;
import renrenix.local.Servico;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.print.PrintException;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.common.util.URIParserUtil;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import softlenz.json.JSONWrapper;
import softlenz.json.Json;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.Logger;
import softlenz.util.Str;
import softlenz.util.Tools;



/**
 * Service that shuttles fiscal XML between the RenreNix server and the local Integrador and MFe
 * folders. Uploader sends what appears in the output folder, Downloader pulls documents into the
 * input folder, and Ping keeps sending ConsultarSAT requests.
 */
public class IntegradorFiscal extends Servico implements LocalMQTT.Listener{
	
	/**
	 * Names of subfolders under the working folder. Uploads move output files through the a-enviar
	 * folder to enviados or erro. Downloads are written to input-a-enviar and then moved to
	 * input-enviados. input-a-processar-direto holds documents that are handed straight to MFe.
	 */
	private static final String OUTPUT_ENVIADOS = "output-enviados-para-renrenix";
	private static final String OUTPUT_ERRO_NO_ENVIO = "output-erro-no-envio-para-renrenix";
	private static final String OUTPUT_A_ENVIAR = "output-a-enviar-para-renrenix";
	private static final String INPUT_ENVIADOS = "input-enviados-para-integrador";
	private static final String INPUT_A_ENVIAR = "input-a-enviar-para-integrador";
	private static final String INPUT_A_PROCESSAR_DIRETO = "input-a-processar-direto-com-mfe";
	
	/**
	 * Query-parameter names and values shared with the server. addFolderInfoToUrl appends the
	 * folder keys and suffixes, and addEmpTokenToUrl uses TOKEN for the token parameter.
	 */
	public static class CeCMDP {
		public static final String INPUT_FOLDER = "inputFolder";
		public static final String OUTPUT_FOLDER = "outputFolder";
		public static final String WORKING_FOLDER = "workingFolder";
		public static final String ENVIADOS_FOLDER = "enviadosFolder";
		public static final String ERRO_FOLDER = "erroFolder";
		
		public static final String NAO_EXISTENTE = "nao_existente";
		public static final String VAZIO = "vazio";
		public static final String ANTIGO = "_antigo";
		public static final String NOVO = "_novo";
		public static final String TAMANHO = "_tamanho";
		public static final String ARQUIVOS = "_arquivos";
		public static final String TOKEN = "_token";

		
		public static final String EMITIDO_COM_SUCESSO = "Emitido com sucesso";
		
	}

	private static final Logger LOGGER = Logger.getLogger(); 
	
	/**
	 * Keys of the configuration entries in PARAMETROS, which are read back through getParametro.
	 */
	public static class P{
		private static final String DLL_MFE="dll-mfe";
		private static final String INPUT_FOLDER="input-folder"; 
		private static final String OUTPUT_FOLDER="output-folder";
		private static final String WORKING_FOLDER="working-folder";

		private static final String UPLOAD_ENTRY_POINT="upload-entry-point";
		private static final String DOWNLOAD_ENTRY_POINT="download-entry-point";
		private static final String COMMIT_ENTRY_POINT="commit-entry-point";
		private static final String STATUS_ENTRY_POINT="status-entry-point";
		private static final String TROUBLE_ENTRY_POINT="trouble-entry-point";
		private static final String PING_TIMER_SECONDS="ping-timer-seconds";
		private static final String TIMER_PARA_TESTES = "timer-para-testes";
	}
	/**
	 * Configuration entries with their defaults. The library and integration folders default to
	 * Windows paths, the working folder defaults to a ce folder under curDir(), the ping interval
	 * defaults to 10 seconds and the test timer defaults to 0.
	 */
	private final Parametro[] PARAMETROS= {
			new Parametro(P.DLL_MFE,"DLL do MFE","text","C:\\RenreNix\\AgenteLocal\\mfe.dll",true),
			
			new Parametro(P.INPUT_FOLDER,"Pasta INPUT do Integrador","text","c:\\Integrador\\Input",true),
			new Parametro(P.OUTPUT_FOLDER,"Pasta OUTPUT do Integrador","text","c:\\Integrador\\Output",true),
			new Parametro(P.WORKING_FOLDER,"Pasta de Trabalho","text",curDir()+"\\ce\\",true),
			
		
			new Parametro(P.DOWNLOAD_ENTRY_POINT,"Download - Entry-point no Servidor","text","http://servidor.example/rest/renrenix.cmds.CeCmd/download",true),
			new Parametro(P.COMMIT_ENTRY_POINT,"Download/Commit - Entry-point no Servidor","text","http://servidor.example/rest/renrenix.cmds.CeCmd/downloadCommit",true),
			new Parametro(P.UPLOAD_ENTRY_POINT,"Upload - Entry-point no Servidor","text","http://servidor.example/rest/renrenix.cmds.CeCmd/upload",true),
			new Parametro(P.STATUS_ENTRY_POINT,"Upload - Entry-point no Servidor","text","http://servidor.example/rest/renrenix.cmds.CeCmd/status",true),
			new Parametro(P.TROUBLE_ENTRY_POINT,"Ping - Entry-point no Servidor","text","http://servidor.example/rest/renrenix.cmds.CeCmd/trouble",true),

			new Parametro(P.PING_TIMER_SECONDS,"Ping - Timer (seg)","number",10,true),
			
			new Parametro("server-token","Token no Servidor","text","defina-no-servidor",true),
			new Parametro("emp","Código da Empresa","number",999,true),
			
			new Parametro(P.TIMER_PARA_TESTES,"Timer para Testes","number","0",true),

	};
	
	
	/**
	 * Seconds that doTimer pauses before each traced step. run sets it from timer-para-testes; 0
	 * turns the pauses off and values above 100 are reset to 0.
	 */
	private int timer;
	/**
	 * Native library handle shared by every instance and thread. It stays null until Native.load
	 * succeeds, and while it is null the Uploader only sleeps and reports an error.
	 */
	private static MFeDLL DLL=null;
	
	public IntegradorFiscal(){
		
		this.parametros=PARAMETROS;
		// CleanUp starts on every construction, including the instance main builds only to write
		// the properties file.
		new	Thread(new CleanUp()).start();

		// DLL is static, so later instances reuse the handle loaded by the first one.
		if(DLL==null)
			instanciaDLL(getParametro(P.DLL_MFE));
	}
	
	/**
	 * Deletes files older than 15 days from input-enviados-para-integrador and then
	 * output-enviados-para-renrenix. It runs once per construction on its own thread.
	 */
	public class CleanUp implements Runnable{

		
		@Override
		public void run() {
			Tools.sleep(5000);

			Thread.currentThread().setName("CleanUp");
			Datetime.setThreadTimezone(TimeZone.getDefault());
			// Cut-off for deletion. For a run on day D, files last modified before D minus 15 days
			// are removed; for example, a run on the 20th deletes anything last changed before the
			// 5th.
			final Date dia15 = Datetime.sumDays(new Date(), -15);


			final String workDir=getParametro(P.WORKING_FOLDER);
			String dirInputEnviados = workDir+File.separatorChar+INPUT_ENVIADOS;
			String dirOutputEnviados = workDir+File.separatorChar +OUTPUT_ENVIADOS;

			LOGGER.info("Inicializando Cleanup");
			File dir = new File(dirInputEnviados);
			// Two passes over dir. The switch to the output-enviados folder happens inside the
			// exists branch, so it follows only a pass that found its folder.
			for(int i=0;i<2;i++){
				if(dir.exists()){
					
					// The filter counts the files it accepts and stops accepting once its count
					// exceeds 1000, which bounds one pass. Files whose lastModified is 0 are kept;
					// File returns 0 when the time cannot be read.
					FileFilter filter = new FileFilter() {
						int c=0;
							@Override
							public boolean accept(final File f) {
								if(this.c>1000)
									return false;
								
								final Date d = new Date(f.lastModified());
								if(f.lastModified()!=0 && d.before(dia15)){
									this.c++;
									return true;
								}else
									return false;
							}
						};
						
					LOGGER.info(dir.getAbsolutePath());
					
					File[] ff = dir.listFiles(filter);
					// The message tells a listing that reached the filter's limit apart from a
					// normal one, so the remaining files are known to wait for a later run.
					if( ff.length==1000){
						LOGGER.info(dir.getName()+" - excluindo somente 1000 arquivos");
						LocalMQTT.pub(IntegradorFiscal.this,"Cleanup - Excluindo somente 1000 arquivos "+dir.getName());
					} else{
						LOGGER.info(dir.getName()+" - excluindo "+ff.length+" arquivos");
						LocalMQTT.pub(IntegradorFiscal.this,"Cleanup - Excluindo "+ff.length+" arquivos "+dir.getName());
					}
					
					for( File f : ff){
						try{
							final Date d = new Date(f.lastModified());
							LOGGER.info(f.getName()+" - excluindo "+Datetime.toStr_YYYY_MM_DD(d));
							f.delete();
						} catch( Exception e){
							LOGGER.info(f.getName()+" - "+e.getMessage());
						}
					}
					
					dir = new File(dirOutputEnviados);
				}else{
					LOGGER.info( dir.getAbsolutePath()+" inexistente");
				}
			}
			LOGGER.info("Fim do Cleanup");
			LocalMQTT.pub(IntegradorFiscal.this,"Cleanup - FIM");
		}
		
	}

	private void instanciaDLL(final String dll) {
		// Prints the JVM data model (32 or 64) because a native library loads only into a JVM of
		// matching bitness.
		System.out.println("---------------- JVM:"+System.getProperty("sun.arch.data.model"));
		System.out.println("Instanciando DLL:"+dll);
		try{
			// Native.load maps the library's exported functions onto the MFeDLL interface methods.
			// A load failure throws an Error such as UnsatisfiedLinkError, which is why Throwable
			// is caught.
			DLL=Native.load(dll, MFeDLL.class);
			LocalMQTT.pub(this,"MFE - DLL instanciada");
			System.out.println("+++++++++++++++++++++ Sucesso na DLL:"+dll);
			
			// Makes a first ConsultarSAT call right after loading, so a library that loads but
			// cannot be called shows up here.
			System.out.println("********************* ConsultarSAT:"+DLL.ConsultarSAT(1000));
		}catch(final Throwable e){
			e.printStackTrace();
			LocalMQTT.pubException(this,"MFE - DLL não instanciada",e);
		}
	}

	/**
	 * If integrador-ce.properties exists, runs the configured command as a daemon. Otherwise it
	 * builds an instance only to write the default parameters to that file, then asks the user to
	 * edit it and restart.
	 */
	public static void main(final String[] args ) throws Exception {

		final File f=new File("integrador-ce.properties");
		if ( f.exists()){
			final Command cmd=getCommand("integrador-ce");
			cmd.runAsDaemon();
		} else {
			final IntegradorFiscal sa=new IntegradorFiscal();
			save(f,sa.parametros,sa);
			LOGGER.error("Altere o PROPERTIES e reinicialize");
		}
	}
	
	
	/**
	 * Static lists that go returns under the keys log and erros. They are shared by all instances.
	 */
	private static List<String> log = new ArrayList<String>();

	private static List<String> erros = new ArrayList<String>();
	
	private static final int LOG_MAX=50;
	
	@Override
	public Json go(final HttpServletRequest request) {
		final Json result=new Json();
		
		result.set("log",log);
		result.set("erros",erros);
		return result;
	}

	@Override
	public Parametro[] getParametros() {
		
		return PARAMETROS;
	}
	
	@Override
	public void run() {
		// The constructor runs before the properties are set, so the configured library is loaded
		// here when the default one was not.
		if(DLL==null)
			this.instanciaDLL(this.getParametro(P.DLL_MFE));
		// Registers this service as a LocalMQTT listener before the workers start.
		LocalMQTT.addListener(this);
		
		// Str.strToInt parses the test timer. Values over 100 fall back to 0, so no step pauses
		// for more than 100 s.
		this.timer=Str.strToInt(this.getParametro(P.TIMER_PARA_TESTES));
		if(this.timer>100) {LOGGER.warn("Timer muito alto. Deve ser no máximo 100 segundos");this.timer=0;}
		
		// In test mode this delays startup by timer seconds before any worker starts.
		this.doTimer("Executando em modo de testes com timer");
		
		// The three workers run independently and share only static state and this instance's
		// fields.
		new Thread(new Uploader()).start();
		new Thread(new Downloader()).start();
		new Thread(new Ping()).start();
		try {
			Thread.sleep(10);
			// Sends a first folder status after a 10 ms pause. Any failure is only printed, so run
			// returns normally even when the server is unreachable.
			enviaStatusProServidor();
		} catch ( final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sleeps timer seconds, one second at a time, printing :t: on each tick, and returns at once
	 * when timer is 0. Interrupts are swallowed, so an interrupt cuts short only the current
	 * second.
	 */
	private void doTimer(final String s) {
		if ( this.timer==0){
			return;
		}
		LOGGER.info(s+"... "+this.timer+"s");
		for ( int i=0;i<this.timer;i++)
			try {
				Thread.sleep(1000);
				System.out.print(":t:");
			} catch (final InterruptedException e) {
			}
	}

	/**
	 * Each pass uploads every regular file in the output folder, then waits on a WatchService for
	 * the next pass. The loop ends only when stop is set.
	 */
	public class Uploader implements Runnable{
		@Override
		public void run() {
			Thread.currentThread().setName("Uploader");
			final String folder = getParametro(P.OUTPUT_FOLDER);
			LOGGER.info("Inicializando Upload de arquivos a partir da pasta: "+folder);
			final File f = new File(folder);
			
			// A missing path or a path that is not a folder is only reported here. The loop below
			// keeps checking, and meanwhile it reports folder status every 60 s.
			if ( ! f.exists()){
				LOGGER.error("Pasta inexistente: "+f.getAbsolutePath());
				LocalMQTT.pubErro(this,"Pasta inexistente: "+f.getAbsolutePath());
			} else if ( ! f.isDirectory()){
				LOGGER.error("Não é uma pasta:"+f.getAbsolutePath());
				LocalMQTT.pubErro(this,"Não é uma pasta:"+f.getAbsolutePath());
			}
			
			while ( ! stop ){
				// Without the native library nothing is uploaded, and the check repeats every 5
				// minutes.
				if(DLL==null){
					Tools.sleepMinutes(5);
					LocalMQTT.pubErro(IntegradorFiscal.this,"MFE - Não iniciou DLL");
					continue;
				}
				try{
					if ( f.exists() && f.isDirectory()){
						// listFiles returns null on an I/O error; the pass then goes straight to
						// waiting.
						final File[] fff= f.listFiles();
						if ( fff != null){
							int c=0;
							for( final File ff : fff){
								if ( ! ff.isDirectory()){
									upload(ff);
									// A file still present after upload was refused before its
									// move: it was unreadable, over the size limit, blocked by a
									// staging folder that could not be created, or could not be
									// moved.
									if ( ! ff.exists()) c++;
								}
							}
							// After any file left the folder, rescan at once instead of waiting, so a
							// backlog empties without 30 s gaps. A file left in place (over 200K) is
							// not counted, or the loop would spin on it.
							if ( c!=0) {
								continue;
							}
						}
					}
				}catch(final Exception e){
					e.printStackTrace();
				}
				
				try{
				if ( f.isDirectory() && f.exists()){
					try {
						// A new WatchService is opened and closed on every pass, so events between
						// passes are not queued. The next scan still finds those files.
						final WatchService watcher = FileSystems.getDefault().newWatchService();
						final Path dir = Paths.get(f.getAbsolutePath());
						dir.register(watcher,StandardWatchEventKinds.ENTRY_CREATE,StandardWatchEventKinds.ENTRY_MODIFY);
						
						LocalMQTT.pub(IntegradorFiscal.this,"MFE - Em espera");
						System.out.print(".w.");
						// waits up to 30s for a new or changed file in the output folder
						WatchKey x = watcher.poll(30, TimeUnit.SECONDS);
						if (x != null) {
						    // The key serves only as a wake-up signal; its events are never read.
						    x.reset();
						    x.cancel();
						}
						watcher.close();

						
						
					} catch (final IOException e) {
						e.printStackTrace();
						// After a watcher failure the loop pauses 3 s, so it does not spin.
						Thread.sleep(3000);
						LocalMQTT.pubErro(IntegradorFiscal.this,"Erro1:"+e.getMessage());
					}
				} else{
					// With no folder to watch, each pass reports folder status to the server and
					// then sleeps 60 s.
					enviaStatusProServidor();
					LOGGER.debug("Pooling sem watcher 60seg - pasta inexistente: "+f.getAbsolutePath());
					LocalMQTT.pubErro(IntegradorFiscal.this,"Pasta inexistente: "+f.getAbsolutePath());
					Thread.sleep(60000);
				}
				} catch ( final Exception e){
					LOGGER.error(e);
				}
			}
		}
	}
	

	
	/**
	 * Time of the last successful save in salvaDownload. Ping skips its check within 10 s of it.
	 */
	public static Date ultimoDownload = new Date();
	
	private static final int SEGUNDOS_A_DORMIR_10s=10;
	private static final int SEGUNDOS_A_DORMIR_3s=3;
	private static final int SEGUNDOS_A_DORMIR_120s=120;
	/**
	 * Delay between server polls when a poll returns false. It is 3 s after an empty reply or a
	 * saved document, 10 s after an exception, and 120 s after a FECHADO reply or a non-200
	 * status. download sets it and the Downloader sleeps on it.
	 */
	private int segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
	/**
	 * Calls download in a loop. Each true result counts toward a burst. After a false result or an
	 * exception it sleeps for the current polling delay and resets the burst counters.
	 */
	public class Downloader implements Runnable{
		@Override
		public void run() {
			Thread.currentThread().setName("Downloader");
			final String folder = getParametro(P.INPUT_FOLDER);
			LOGGER.info("Inicializando Download de arquivos na pasta: "+folder);
			
		
			int quantosDeUmaVez=0;
			int limiteDeUmaVez=10;
			while ( true ){
				try{
					// Burst throttle: after more than limiteDeUmaVez downloads in a row it sleeps
					// 10 s and raises the limit by 10. The count keeps growing, so pauses come
					// after the 11th, 21st and 31st consecutive success.
					if ( quantosDeUmaVez>limiteDeUmaVez){
						LOGGER.info("Fez download de "+quantosDeUmaVez+" de uma vez... Aguarda 10s");
						try { System.out.print(" +10s ");Thread.sleep(10000); limiteDeUmaVez+=10;} catch (InterruptedException e) { e.printStackTrace(); }

					}
					
					// stop is checked on every pass, so the thread ends at most one poll plus one
					// sleep after stop is set.
					if ( stop ) return;
					
					
					if ( download() ){
						quantosDeUmaVez++;
					} else {
						try { Thread.sleep(1000*segundosADormirNoPullingDoServidor); System.out.print(" +"+segundosADormirNoPullingDoServidor+"S ");quantosDeUmaVez=0;limiteDeUmaVez=10; } catch (InterruptedException e) { e.printStackTrace(); }
					}
				}catch(final Exception e){
					e.printStackTrace();
					try { Thread.sleep(1000*segundosADormirNoPullingDoServidor); System.out.print(" +"+segundosADormirNoPullingDoServidor+"S ");quantosDeUmaVez=0;limiteDeUmaVez=10; } catch (InterruptedException af) { af.printStackTrace(); }
				}
			}
		}
		
	}
	
	/**
	 * Moves one output file through output-a-enviar-para-renrenix, posts it, then files it under
	 * enviados or erro. A true result means the file was taken in hand, not that the server
	 * accepted it.
	 */
	private boolean upload(File f) throws ClientProtocolException, IOException {
		if ( ! f.canRead()){
			LOGGER.error("Não pode ler "+f.getAbsolutePath());
			return false;
		}
		// Files over 204800 bytes stay in the output folder and are skipped on every pass.
		if ( f.length()> 200*1024 ){
			LOGGER.error("Arquivo com tamanho maior que 200K:"+f.getAbsolutePath());
			return false;
		}
		System.out.println();
		LOGGER.debug("Processando arquivo com "+f.length()+ " bytes: "+f.getAbsolutePath());
		// A zero-length file may still be being written. The 200 ms wait only gives the writer a
		// moment and the length is logged again; processing continues either way.
		if ( f.length()==0 ){
			try {
				Thread.sleep(200);
				LOGGER.debug("Processando arquivo com "+f.length()+ " bytes: "+f.getAbsolutePath());
			} catch ( final InterruptedException e) {}
		}
		doTimer("Esperando");

		final String workDir=getParametro(P.WORKING_FOLDER);
		String dirAEnviar = workDir+File.separatorChar+OUTPUT_A_ENVIAR;
		String dirEnviados = workDir+File.separatorChar +OUTPUT_ENVIADOS;
		String dirErro = workDir+File.separatorChar +OUTPUT_ERRO_NO_ENVIO;
		final File dir1_Enviados = new File(dirEnviados);
		final File dir2_Erro = new File(dirErro);
		final File dir3_AEnviar = new File(dirAEnviar);
		
		// All three staging folders must exist before the file is moved; otherwise it is left
		// untouched in the output folder.
		if(!criaDirSeNaoExiste(dir1_Enviados) )
			return false;
		if( !criaDirSeNaoExiste(dir2_Erro))
			return false;
		if( !criaDirSeNaoExiste(dir3_AEnviar))
			return false;

		final File f2 = new File(dirAEnviar+File.separatorChar +f.getName());
		
		// If a staged file with the same name already exists, that staged copy is processed now.
		// The new output file stays where it is for a later pass.
		if (f2.exists()){
			LOGGER.error("Processando primeiro arquivo existente:"+f2.getAbsolutePath());
		}else{
			try {
				doTimer("Movendo "+f.getPath()+" p/ "+f2.toPath());
				// ATOMIC_MOVE makes the claim all-or-nothing. It throws when source and target are
				// on different file stores, and the file then stays in the output folder.
				Files.move(f.toPath(),f2.toPath(),StandardCopyOption.ATOMIC_MOVE);
				LOGGER.debug("Moveu para "+f2.getAbsolutePath());
			} catch ( final Exception e) {
				LOGGER.debug("Não conseguiu mover para "+f2.getAbsolutePath());
				LOGGER.error(e);
				try {Thread.sleep(200);} catch (final InterruptedException e1) {}
				return false;
			}
		}
		f = f2;
				
		String conteudo="";
		try{
			conteudo = FileUtil.loadTextFileUTF8(f);
			// A short prefix before the XML declaration, at most 3 characters such as a byte order
			// mark, is dropped. A declaration found further in is left as is.
			final int i = conteudo.indexOf("<?xml");
			if ( i < 4 && i != -1 ){
				conteudo = conteudo.substring(i);
			}
			
		}catch(final IOException e1){
			LOGGER.error("Falha ao ler conteúdo:"+f.getAbsolutePath());
		}
		// An empty or unreadable file raises a RuntimeException. The staged file stays in
		// output-a-enviar-para-renrenix, and the Uploader loop catches the exception.
		if ( conteudo.isEmpty()){
			throw new RuntimeException("Contudo vazio");
		}
		
		// Up to three posting attempts run back to back with no delay, each sending the same
		// content.
		boolean fezUpload=false;
		try {
			fezUpload =upload(conteudo,f.getAbsolutePath());
		} catch ( final Exception e) {
			LOGGER.error("Não conseguiu enviar "+f.getAbsolutePath(), e);
		}
		
		if ( ! fezUpload ) try {
			LOGGER.debug("Retentativa 1");
			fezUpload=upload(conteudo,f.getAbsolutePath());
		} catch ( final Exception e) {
			LOGGER.error("Não conseguiu enviar "+f.getAbsolutePath());
		}
		if ( ! fezUpload ) try {
			LOGGER.debug("Retentativa 2");
			fezUpload=upload(conteudo,f.getAbsolutePath());
		} catch ( final Exception e) {
			LOGGER.error("Não conseguiu enviar "+f.getAbsolutePath());
		}
		
		
		boolean moveu = false;
		
		// The destination depends only on whether a post succeeded. Names get a timestamp prefix
		// with colons replaced, so nota.xml becomes <timestamp>-nota.xml and repeated names do not
		// collide.
		final File dir = fezUpload?dir1_Enviados:dir2_Erro;
		if ( dir.exists() && dir.isDirectory()){
			File f1 = new File(dir.getAbsolutePath()+File.separatorChar +Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(":", "_")+"-"+f.getName());
			
			// status responses overwrite a single file per status instead of piling up
			if (conteudo.contains("<Valor>99")){
				if(conteudo.contains("MFE em operação"))
					f1 = new File(dir.getAbsolutePath()+File.separatorChar +"Status - MFE em operacao.xml");
				else if(conteudo.contains("MFE não encontrado Verifique se está com a versão"))
					f1 = new File(dir.getAbsolutePath()+File.separatorChar +"Status - MFE nao encontrado.xml");
				else if(conteudo.contains("Erro desconhecido"))
					f1 = new File(dir.getAbsolutePath()+File.separatorChar +"Status - Erro desconhecido.xml");
			}
			try{
				doTimer("Movendo "+f.getPath()+" p/ "+f1.toPath());
				Files.move(f.toPath(),f1.toPath(),StandardCopyOption.REPLACE_EXISTING);
				LOGGER.debug("Moveu para "+f1.getAbsolutePath());
				moveu=true;
			} catch ( final Exception e) {
				LOGGER.error("Não conseguiu mover para "+f.getAbsolutePath(),e);
			}
		}
			
		// If the move failed but a post succeeded, the staged file is deleted anyway. If both
		// failed, it stays in output-a-enviar-para-renrenix.
		if ( f.exists()){
			try{
				if(f.isDirectory()){
					LOGGER.warn("Arquivo é pasta "+f.getAbsolutePath());					
				}
				else if ( moveu || fezUpload){
					doTimer("Excluindo "+f.getPath());
					Files.delete(f.toPath());
				}
				
			} catch( final Exception e) {
				LOGGER.error("Não conseguiu excluir "+f.getAbsolutePath(),e);
			}
		}
		
		return true;
	}

	/**
	 * Posts the content as form field itg_dados to the upload entry point, with token, emp and the
	 * bare file name in the query string. It returns true only when the response body starts with
	 * OK.
	 */
	private boolean upload(String conteudo, final String filename) throws ClientProtocolException, IOException{
		// Drops up to 4 leading characters before a <? declaration, so the body sent starts at the
		// declaration.
		final int i = conteudo.indexOf("<?");
		if ( i!=-1 && i<5){
			conteudo = conteudo.substring(i);
		}
		LOGGER.debug(Str.left(conteudo, 10));
		
		String url = addEmpTokenToUrl(getParametro(P.UPLOAD_ENTRY_POINT));
		url+=url.contains("?")?"&":"?";
		// Only the part after the last separator is sent, with spaces turned into +. For example,
		// C:\x\a b.xml gives itg_filename=a+b.xml.
		url+="itg_filename="+filename.substring(filename.lastIndexOf(File.separatorChar )+1).replace(' ', '+');
		
		final CloseableHttpClient client = getHttpClient(15);
		final HttpPost post = new HttpPost(url);
		
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("itg_dados",conteudo));

		HttpEntity entity = new UrlEncodedFormEntity(parameters);

		post.setEntity(entity);
		post.setHeader("charset", "UTF-8");
		
		final CloseableHttpResponse response = client.execute(post);
		entity = response.getEntity();
		final String responseBody = EntityUtils.toString(entity);
		

		// Success is judged by the OK prefix of the body, not by the HTTP status code.
		if ( ! responseBody.startsWith("OK")){
			LOGGER.error("Não conseguiu postar o arquivo em "+url+"\n\n   Resposta: "+responseBody);
			return false;
		}else{
			LOGGER.debug("Postou o arquivo em "+url);
			return true;
		}
	}
	
	/**
	 * Returns true for an existing folder and false when a regular file holds the name. Otherwise
	 * it creates the folder with its parents, after the test delay.
	 */
	private boolean criaDirSeNaoExiste(final File dir1) {
		if ( dir1.isDirectory()){
			return true;
		} else if ( dir1.isFile()){
			LOGGER.error("Pasta não pode ser criada porque existe um arquivo com o mesmo nome:"+dir1.getAbsolutePath());
			return false;
		}
		try{
			doTimer("Criando "+dir1.getPath());
			dir1.mkdirs();
			LOGGER.info("Pasta criada:"+dir1.getAbsolutePath());
			return true;
		} catch ( final Exception e) {
			LOGGER.error("Pasta não pode ser criada:"+dir1.getAbsolutePath() , e);
			return false;
		}
	}



	
	
	
	/**
	 * Asks the server for one pending document and returns true once a reply starting with OK and
	 * a line break has been handled. It also sets the polling delay that the Downloader sleeps on
	 * when false is returned.
	 */
	private boolean download() throws ClientProtocolException, IOException, PrintException {
		String url = addEmpTokenToUrl(getParametro(P.DOWNLOAD_ENTRY_POINT));
		
		final CloseableHttpClient client = getHttpClient(40);
		final HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8");
		try{
		final CloseableHttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		final String responseBody = EntityUtils.toString(entity);
		final int statusCode = response.getStatusLine().getStatusCode();
		
		// VAZIO means nothing is pending. The 120 s message is logged on the first empty reply
		// after a slowdown, and that reply resets the delay to 3 s.
		if ( responseBody.startsWith("VAZIO")){
			if ( segundosADormirNoPullingDoServidor==SEGUNDOS_A_DORMIR_120s){
				LOGGER.debug("Pulling em "+segundosADormirNoPullingDoServidor+" segundos");
			}else{
				System.out.print(".d.");
			}
			
			segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
			return false;
		}
		
		if ( responseBody.startsWith("FECHADO")){
			segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_120s;
			LOGGER.debug("Turno FECHADO - pulling em "+segundosADormirNoPullingDoServidor+" segundos");
			return false;
		}
		
		
		// This check comes after the VAZIO and FECHADO checks, so those bodies are honoured
		// whatever the status code.
		if ( statusCode != 200 ){
			segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_120s;
			LOGGER.error("Problemas na url: "+url+"\n\n   Resposta: "+statusCode+" "+responseBody);
			return false;
		}
		
		if ( ! responseBody.startsWith("OK\n")){
			LOGGER.error("Problemas na url: "+url+"\n\n   Resposta: "+responseBody);
			return false;
		}

		// The body becomes an Integracao, which carries the data, file name, id, type and itg
		// values used below.
		final Integracao i = new Integracao().fromProperties(responseBody);
		
		// Only a saved document is confirmed. true is returned even when salvaDownload declines,
		// so the Downloader polls again without sleeping.
		if(salvaDownload(i))
			commit(i);
		
		segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
		return true;
		}catch(final Exception e){
			// Any exception, including one from salvaDownload or commit, sets a 10 s delay and
			// tries to send a status report. If that report fails, its exception propagates out of
			// download.
			segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_10s;
			LOGGER.error("Exception na url: "+url,e);
			enviaStatusProServidor();
			return false;
		}
	}

	private String addEmpTokenToUrl(final String url) {
		String delim=url.contains("?")?"&":"?";
		String p="";
		
		final String token = getParametro("server-token");
		if ( token!=null && ! token .isEmpty()){
			p+=delim+CeCMDP.TOKEN+"="+token;
			delim="&";
		}
		
		final String emp = getParametro("emp");
		if ( emp!=null && ! emp .isEmpty()){
			p+=delim+"emp"+"="+emp;
			delim="&";
		}
		return url+p;
	}
	

	/**
	 * Places one downloaded document in its target folder and returns true once it is there. false
	 * means it was not placed and must not be committed.
	 */
	private boolean salvaDownload(final Integracao i)throws IOException, InterruptedException {
		
		String conteudo = i.getDados();
				
		
		// Documents for the MF-e component go to the direct-processing folder under the working
		// folder and are handed to MFe here. All others go to the configured input folder.
		final boolean comunicacaoDireta = conteudo.contains("<Componente Nome=\"MF-e\">");
		
		String inputDir = comunicacaoDireta  ? (getParametro(P.WORKING_FOLDER)+File.separator +INPUT_A_PROCESSAR_DIRETO) : getParametro(P.INPUT_FOLDER);
		final File d = new File(inputDir);
		if ( !d.exists()){
			d.mkdirs();
		}
		if ( ! d.isDirectory()){
			throw new RuntimeException("Não existe a pasta "+d.getPath());
		}
		// The target folder must be empty. A file still present after 2 s blocks the download, and
		// the first file listed is passed to MFe with the output folder.
		File[] ff = d.listFiles();
		if ( ff != null && ff.length > 0 ){
			Thread.sleep(2000);
			ff = d.listFiles();
			if ( ff != null && ff.length > 0 ){
				LOGGER.debug("Não fez o download porque há um arquivo em "+ff[0].getAbsolutePath());
				LocalMQTT.pub(this,"Não fez o download porque há um arquivo em "+ff[0].getAbsolutePath());
				String outputDir = getParametro(P.OUTPUT_FOLDER);
				new MFe(ff[0], outputDir,DLL);
				return false;
			}
		}
		
		
		// The name falls back from file name to id to tipo-itg; with an empty name and id, tipo
		// NFE and itg 42 give NFE-42. CR and LF are stripped only from a supplied file name.
		String filename = i.getFilename();
		if ( filename.isEmpty()){
			filename = i.getId();
			if ( filename.isEmpty()){
				filename = i.getTipo()+"-"+i.getItg();
			}
		} else{
			filename=filename.replaceAll("\\n","");
			filename=filename.replaceAll("\\r","");
		}
		
		String filepath = inputDir + File.separator + filename;

		final String dirAEnviar = getParametro(P.WORKING_FOLDER)+File.separator +INPUT_A_ENVIAR;
		if (!criaDirSeNaoExiste(new File(dirAEnviar)))
			throw new RuntimeException("Não foi possível criar a pasta "+dirAEnviar);
		
	
		final String dirEnviados = getParametro(P.WORKING_FOLDER)+File.separator +INPUT_ENVIADOS;
		if (!criaDirSeNaoExiste(new File(dirEnviados)))
			throw new RuntimeException("Não foi possível criar a pasta "+dirEnviados);

		
		// f0 and f2 come from separate now calls, so their timestamp prefixes can differ by a few
		// milliseconds.
		final File f0 = new File(dirAEnviar+File.separator +Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(":", "_")+"-"+filename);
			
		final File f2 = new File(dirEnviados+File.separator +Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS().replace(":", "_")+"-"+filename);
		final File f1 = new File(filepath);
		
		// Each target must resolve, after normalisation, to a path strictly inside its folder. A
		// name whose .. segments climb out, or one that resolves to the folder itself, is refused.
		if ( !dentroDaPasta(inputDir, f1) || !dentroDaPasta(dirAEnviar, f0) || !dentroDaPasta(dirEnviados, f2)){
			throw new RuntimeException("Nome de arquivo inválido: "+filename);
		}
		
		doTimer("Salvando "+f0.getPath());
		// The content is first written as UTF-8 to the staging folder, so the input folder
		// receives a copy of a file that is already complete.
		final OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(f0),StandardCharsets.UTF_8);
		fos.write(conteudo);
		fos.close();
			

		try{
	
			doTimer("Copiando "+f0.getPath()+" p/ "+f1.getPath());
			// Files.copy without options throws if the target exists, so a same-named file stops
			// the download and the staged file stays in input-a-enviar.
			Files.copy(f0.toPath(),f1.toPath());
			doTimer("Movendo "+f0.getPath()+" p/ "+f2.getPath());
			Files.move(f0.toPath(),f2.toPath(),StandardCopyOption.ATOMIC_MOVE);
			
			// The timestamp is set only after both the copy and the move succeed.
			ultimoDownload = new Date();
		} catch ( final Exception e){
			
			LOGGER.debug("Não conseguiu mover "+f0.getAbsolutePath()+" para "+f1.getAbsolutePath(),e);
			return false;
		}
		
		
		LOGGER.info("Salvou "+f1.getAbsolutePath()+" com "+f1.length()+" bytes");
		// MFe is given the saved file, the output folder and the library handle.
		if ( comunicacaoDireta){
			String outputDir = getParametro(P.OUTPUT_FOLDER);
			new MFe(f1, outputDir,DLL);
		}
		return true;
	}

	/**
	 * Compares normalised absolute paths element by element, so /a/bc is not inside /a/b. Symbolic
	 * links are not resolved.
	 */
	private static boolean dentroDaPasta(final String base, final File f) {
		final Path b = Paths.get(base).toAbsolutePath().normalize();
		final Path p = f.toPath().toAbsolutePath().normalize();
		return p.startsWith(b) && !p.equals(b);
	}

	/**
	 * Confirms a saved download by sending its itg number to the commit entry point. A reply not
	 * starting with OK is only logged; an I/O failure propagates to download's catch.
	 */
	private void commit(final Integracao i) throws ClientProtocolException, IOException {
		doTimer("Fazendo COMMIT do Download ITG="+i.getItg());
		String url = addEmpTokenToUrl(getParametro(P.COMMIT_ENTRY_POINT));
		url+=(url.contains("?")?"&":"?")+"itg"+"="+i.getItg();
		
		final CloseableHttpClient client = getHttpClient(15);
		final HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8");
		
		final CloseableHttpResponse response = client.execute(get);
		final HttpEntity entity = response.getEntity();
		final String responseBody = EntityUtils.toString(entity);

		if ( ! responseBody.startsWith("OK")){
			LOGGER.error("Problemas na confirmação de download: "+url+"\n\n   Resposta: "+responseBody);
		}
	}
	
	/**
	 * Builds one GET URL describing the input folder, the output folder and six working subfolders
	 * through addFolderInfoToUrl. It sends the URL to the status entry point and logs a non-OK
	 * reply; I/O errors go to the caller.
	 */
	private void enviaStatusProServidor() throws ClientProtocolException, IOException {
		doTimer("Enviando STATUS pro servidor");
		String url = addEmpTokenToUrl(getParametro(P.STATUS_ENTRY_POINT));
		
		url = addFolderInfoToUrl(url,getParametro(P.INPUT_FOLDER),CeCMDP.INPUT_FOLDER);
		url = addFolderInfoToUrl(url,getParametro(P.OUTPUT_FOLDER),CeCMDP.OUTPUT_FOLDER);
		
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+INPUT_A_ENVIAR,INPUT_A_ENVIAR);
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+INPUT_ENVIADOS,INPUT_ENVIADOS);
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+INPUT_A_PROCESSAR_DIRETO,INPUT_A_PROCESSAR_DIRETO);
		
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+OUTPUT_A_ENVIAR,OUTPUT_A_ENVIAR);
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+OUTPUT_ERRO_NO_ENVIO,OUTPUT_ERRO_NO_ENVIO);
		url = addFolderInfoToUrl(url,getParametro(P.WORKING_FOLDER)+File.separatorChar+OUTPUT_ENVIADOS,OUTPUT_ENVIADOS);
		
		final CloseableHttpClient client = getHttpClient(15);
		final HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8");
		
		final CloseableHttpResponse response = client.execute(get);
		final HttpEntity entity = response.getEntity();
		final String responseBody = EntityUtils.toString(entity);

		if ( ! responseBody.startsWith("OK")){
			LOGGER.error("Não conseguiu postar o arquivo em "+url+"\n\n   Resposta: "+responseBody);
		}
		
	}

	/**
	 * Ping calls this when its previous ConsultarSAT request was not consumed. It publishes the
	 * outage over MQTT and notifies the trouble entry point with token and emp.
	 */
	public void integradorForaDoAr() throws ClientProtocolException, IOException {
		LOGGER.info("Integrador Fora do Ar");
		doTimer("Integrador Fora do Ar");
		LocalMQTT.pub(this,"MFE - fora do ar");
		String url = getParametro(P.TROUBLE_ENTRY_POINT);
		if ( url == null){
			LOGGER.error("trouble-entry-point não configurado");
			return;
		}
		url = addEmpTokenToUrl(url);
		
		final CloseableHttpClient client = getHttpClient(15);
		final HttpGet get = new HttpGet(url);
		get.setHeader("charset", "UTF-8");
		
		final CloseableHttpResponse response = client.execute(get);
		final HttpEntity entity = response.getEntity();
		final String responseBody = EntityUtils.toString(entity);

		if ( ! responseBody.startsWith("OK")){
			LOGGER.error("Não conseguiu postar FORA DO AR");
		}
	}

	
	/**
	 * Appends facts about a folder under the key qualDir: its escaped absolute path, then
	 * nao_existente, or _arquivos=vazio when empty, or the entry count with _antigo, _novo and
	 * _tamanho. For three files of 10, 20 and 30 bytes it adds
	 * qualDir=<path>&qualDir=3&...&qualDir_tamanho=60.
	 */
	private String addFolderInfoToUrl(String url,final String dir,final String qualDir) {
		
		String delim=url.contains("?")?"&":"?";
		
		if ( dir==null){
			url+=delim+qualDir+"=NULL";
			delim="&";
			return url;
		}
		final File d = new File(dir);
		url+=delim+qualDir+"="+URIParserUtil.escapeChars(d.getAbsolutePath());
		delim="&";
		
		
		if ( ! d.isDirectory()){
			url+=delim+qualDir+"="+CeCMDP.NAO_EXISTENTE;
			delim="&";
		}else{
			final File[] fff= d.listFiles();
			if ( fff ==null || fff.length==0){
				url+=delim+qualDir+CeCMDP.ARQUIVOS+"="+CeCMDP.VAZIO;
				delim="&";
			}else{
				url+=delim+qualDir+"="+fff.length;
				delim="&";
				
				// _antigo and _novo come from the first and last entries of listFiles, in the
				// order that listing returns them.
				url+=delim+qualDir+CeCMDP.ANTIGO+"="+URIParserUtil.escapeChars(Datetime.toStr_YYYY_MM_DD_HH_MM_SS(new Date(fff[0].lastModified())));
				url+=delim+qualDir+CeCMDP.NOVO+"="+URIParserUtil.escapeChars(Datetime.toStr_YYYY_MM_DD_HH_MM_SS(new Date(fff[fff.length-1].lastModified())));

				// Only regular files add to _tamanho. Subfolders count as entries but add no
				// bytes.
				long t=0;
				for(final File ff : fff){
					if ( ff.isFile()){
						t+=ff.length();
					}
				}
				url+=delim+qualDir+CeCMDP.TAMANHO+"="+t;
			}
		}
		return url;
	}

	
	/**
	 * Every ping-timer-seconds seconds, writes a ConsultarSAT request into the direct-processing
	 * folder and passes it to MFe. A request still there at the next tick counts as an outage.
	 */
	public class Ping implements Runnable{
		/**
		 * n starts at 9900000 plus a random multiple of 1000 from 0 to 99000. For example, a
		 * random value of 0.42 gives 9900000+42000=9942000.
		 */
		private int n= 9900000+ (int)(100*Math.random())*1000;
		
		@Override
		public void run() {
			Thread.currentThread().setName("Ping");
			final String folder = getParametro(P.WORKING_FOLDER)+File.separator+INPUT_A_PROCESSAR_DIRETO;

			final String workDir=getParametro(P.WORKING_FOLDER);
			final String dirEnviados = workDir+File.separatorChar +INPUT_ENVIADOS;
			
			
			
			final int timer = Str.strToInt(getParametro(P.PING_TIMER_SECONDS));
			LOGGER.info("Inicializando PING do Integrador: "+timer+"s");
			// A ping interval of 0 turns pinging off for the whole run.
			if ( timer==0){
				LOGGER.info("["+P.PING_TIMER_SECONDS+"] definido em ZERO.. abortando monitoramento");
				return;
			}
			while ( true ){
				try{
					Thread.sleep(1000*timer);
					// Skips this tick when salvaDownload saved a document less than 10 s ago.
					if(Datetime.untilNowInSecond(IntegradorFiscal.ultimoDownload) < 10){
						LOGGER.debug("Não verifica pois faz menos de 10seg do ultimo download");
					}else if(new File(folder+"/ConsultarSAT.xml").exists()){
						// previous ping was never consumed by the MFE
						Files.delete(new File(folder+"/ConsultarSAT.xml").toPath());
						integradorForaDoAr();
					}else{
						final String xml = getXmlConsultarSAT();
						final File d = new File(folder);
						// The direct-processing folder is created by salvaDownload. Until it
						// exists, each tick throws here and the exception is only printed.
						if ( ! d.isDirectory()){
							throw new RuntimeException("Não existe a pasta "+d.getPath());
						}
						File[] ff = d.listFiles();
						if ( ff != null && ff.length > 0 ){
							Thread.sleep(100);
							ff = d.listFiles();
							// Another file is waiting: this tick is skipped and the next one tries again.
							if ( ff != null && ff.length > 0 ){
								LOGGER.debug("Não CONSEGUIU SALVAR - tem arquivo: "+ff[0].getAbsolutePath());
								continue;
							}
						}
						final String filepath = folder+"/ConsultarSAT.xml";		
						FileUtil.saveTextFile(filepath, xml);
						// The same request is also written to input-enviados, overwritten on every
						// tick.
						FileUtil.saveTextFile(dirEnviados+"/ConsultarSAT.xml", xml);
						String outputDir = getParametro(P.OUTPUT_FOLDER);
						new MFe(new File(filepath),outputDir,DLL);
						
						System.out.print("_pg_");
					}
				}catch(final Exception e){
					e.printStackTrace();
				}
			}

		}
		
		/**
		 * Builds the request with n as the identifier and Str.right of n with 6 as numeroSessao,
		 * then increments n. After the request with n=10000000 is built, n becomes 10000001 and is
		 * reseeded from a new random base.
		 */
		private String getXmlConsultarSAT(){
			final String result = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"+
							"<Integrador>\n"+
							"  <Identificador>\n"+
							"    <Valor>"+this.n+"</Valor>\n"+
							
							"  </Identificador>\n"+
							
							"  <Componente Nome=\"MF-e\">\n"+
							"    <Metodo Nome=\"ConsultarSAT\">\n"+
							"      <Parametros>\n"+
							"        <Parametro>\n"+
							"          <Nome>numeroSessao</Nome>\n"+
							"          <Valor>"+Str.right(""+this.n, 6)+"</Valor>\n"+
							"        </Parametro>\n"+
							"      </Parametros>\n"+
							"    </Metodo>\n"+
							"  </Componente>\n"+
							"</Integrador>";
			
			this.n++;
			if ( this.n > 10000000){
				this.n=9900000+ (int)(100*Math.random())*1000;
			}
			return result;
		}
	}

	/**
	 * Adds class=MFE to the JSON description from the superclass.
	 */
	@Override
	public JSONWrapper getJ(){
		final JSONWrapper j = super.getJ();
		j.put("class","MFE"); 
		return j;
	}


	
	
}
