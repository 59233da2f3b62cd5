/*
 * Mirrors invoice files from a remote server into a local download folder, running as a daemon
 * that repeats the sync every ten minutes. run reads the configured parameters into fields, and
 * sync and getFiles depend on those fields being set first. For each date, sync fetches a JSON
 * file list through getFiles and stores it under Metadata, keeping the previous version as ".old"
 * when it changed. It then hands every list it stored to syncFilelist. syncFilelist downloads each
 * listed file that is not yet on disk, and isInside keeps each target path under the download
 * folder.
 */
package renrenix.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import softlenz.json.JSONWrapper;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;
import softlenz.util.RegexMatch;
import softlenz.util.Tools;
import softlenz.web.ToInterfaceException;

public class NFSync extends Servico {
	
   
	private static final String DOWNLOAD_FOLDER = "download-folder";
    private static final String LIST_ENTRY_POINT = "list-entry-point";
	private static final String SERVER_TOKEN = "server-token";

    public NFSync() {
    	// Field initializers run before the constructor body, so PARAMETROS is already built when
    	// it is assigned here.
    	parametros = PARAMETROS;
    }
    
    public static void main(String[] args) throws Exception  {
    	NFSync sa = new NFSync();
    	sa.runAsDaemon();
    }
    
    
    @Override
    public Parametro[] getParametros() {    	
    	return PARAMETROS;
    }

	private final Parametro[] PARAMETROS = new Parametro[] {
			new Parametro(DOWNLOAD_FOLDER, "Download - Pasta", "text", WebServer.path+"yyy", true),
			new Parametro(LIST_ENTRY_POINT, "Download - Entry-point no Servidor", "text", "http://sp.renrenix.example/rest/renrenix.cmds.NFCmd/listXML?emp=999", true),		
			new Parametro(SERVER_TOKEN, "Token no Servidor", "text", "", true),		
			};
    
	private String downloadDir = "";
	private String nome = "";
	private String url = "";
	private String serverToken = "";
	private int emp = 0;
	
	@Override
	public void run() {
		// Pins the thread's timezone to the JVM default, so the today and yesterday values below
		// follow local days.
		Datetime.setThreadTimezone(TimeZone.getDefault());
    	
		nome = getPropertieName();
		url = getParametro(LIST_ENTRY_POINT);
		downloadDir = getParametro(DOWNLOAD_FOLDER);
		serverToken = getParametro(SERVER_TOKEN);
		
		// The company number comes from the list URL itself. A zero result stops the service
		// before any sync or loop starts.
		emp = RegexMatch.getInt(url, ".*emp=(\\d+).*");
		if (emp==0) {
			log("   URL deve conter o parametro emp=999  ");
			log(url);
			return;
		}
		
		LocalMQTT.pub(this, "NFSync - Inicio: e"+emp+" "+nome);
		log("NFSync - Inicio: e"+emp+" "+nome);
		
		Date today = Datetime.getToday();
		Date yesterday = Datetime.sumDays(today, -1);
		
		try {
			// The startup pass covers today, this month up to yesterday and the whole previous
			// month. On the first day of a month, yesterday comes before firstDayOfMonth, so the
			// second call walks no days.
			sync(today, today);
			sync(Datetime.firstDayOfMonth(today), yesterday);
			sync(Datetime.firstDayOfLastMonth(today), Datetime.lastDayOfLastMonth(today));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for(;;) {
			today = Datetime.getToday();
			yesterday = Datetime.sumDays(today, -1);
			try {
				// Each cycle re-syncs yesterday as well as today, so lists that changed after
				// midnight are still picked up.
				sync(yesterday, today);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LocalMQTT.pub(this,"NFSync");
			Tools.sleepMinutes(10);
		}
	}

	/**
	 * Returns true when any file download failed. Days whose list request fails are skipped
	 * silently, apart from the log.
	 */
	private boolean sync(Date from, Date to) throws JSONException, IOException {
		LocalMQTT.pub(this,"NFSync "+Datetime.toStr_YYYY_MM_DD(from)+" a "+Datetime.toStr_YYYY_MM_DD(to));
		boolean falhou = false;
					
		Date today = Datetime.getToday();
		
		// Clamps the range at today, so the day loop never asks for future dates.
		if (to.after(today)) to = today;

	    File dir = new File(this.downloadDir);
	    if (!dir.exists()) {
	    	 log("   Criando: "+dir.getPath());
	    	FileUtil.ensureDir(dir.getPath());
	    }
		
		ArrayList<File> filesToProcess = new ArrayList<>();

		// Baixa a lista de arquivos de cada dia
		for(Date d=from; !d.after(to); d = Datetime.sumDays(d,1)) {
			try {
				JSONArray ff = getFiles(d);
				if (ff==null) continue; //erro
				
				// The path is built from the download folder, then Metadata, then year-month, then
				// the service name, then "e<emp>-<date>-filelist.json".
				String filelistPath = downloadDir+File.separator+"Metadata"+File.separator+Datetime.toStr_YYYY_MM(d)+File.separator+nome+File.separator+"e"+emp+"-"+Datetime.toStr_YYYY_MM_DD(d)+"-filelist.json";
				File f0 = new File(filelistPath);
				File f1 = new File(filelistPath+".new");

				FileUtil.ensureDir(f1.getParent());
				FileUtil.saveTextFile(f1, ff.toString());

				// The list is queued even when its content is unchanged, so missing files from
				// earlier failed downloads are retried. syncFilelist skips files that already
				// exist.
				filesToProcess.add(f0);

				if (f0.exists()) {
					// An identical list leaves the current file in place and only drops the ".new"
					// copy.
					if (sameContent(f0,f1)) {
						Files.delete(f1.toPath());
						continue;
					} else {
						// A changed list keeps only one previous version, because any older ".old"
						// file is deleted first.
						File f2 = new File(filelistPath+".old");
						try {
							if (f2.exists()) Files.delete(f2.toPath());							
							Files.move(f0.toPath(), f2.toPath());
						}catch(Exception e) {e.printStackTrace();}
					}
				}
				if (f0.exists()) Files.delete(f0.toPath());
				Files.move(f1.toPath(), f0.toPath());
				
				LocalMQTT.pub(this,"NFSync "+f0.toPath());
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Agora processa
		for(File f : filesToProcess) {
			if (syncFilelist(f)) falhou = true;
		}
		return falhou;
	}

	private boolean syncFilelist(File fFileList) throws JSONException, IOException {
    	// Reads the folder parameter again rather than using the field set by run.
    	String downloadDir = getParametro(DOWNLOAD_FOLDER);
    	
        File dir = new File(downloadDir);
        if (!dir.exists()) {
        	 log("   Criando: "+dir.getPath());
        	FileUtil.ensureDir(dir.getPath());
        }
    	
		LocalMQTT.pub(this,"NFSync "+fFileList.toPath());
		boolean falhou = false;
		JSONArray jj = new JSONArray(FileUtil.loadTextFile(fFileList));		
		for(Object o : jj) {
			try {
				JSONWrapper j = new JSONWrapper(o);
				String path = j.getString("_path");
				// Entries without a "_path" have no target and are skipped.
				if (path.isEmpty()) continue;
				
				String baseDir = downloadDir+(downloadDir.endsWith(File.separator)?"":File.separator);
				path = baseDir+path;
				
				File fXml = new File(path);
				// Rejects entries whose path resolves outside the download folder, for example
				// "../x". The exception is caught below and counts as a failure.
				if (!isInside(new File(baseDir), fXml)) throw new ToInterfaceException("Caminho invalido "+path);
				if (fXml.exists()) continue;
				
				String s3Url = j.getString("nf_driveid");

				// "nf_driveid" is read as the URL to fetch, and a null result counts as a failed
				// download.
				byte[] bytes = FileUtil.loadBinUrl(s3Url);
				if (bytes==null) throw new ToInterfaceException("Falhou "+s3Url);
				FileUtil.ensureDir(fXml.getParent());
				FileUtil.saveBinFile(path, bytes);
				log(path+"\n");
				LocalMQTT.pub(this,"NFSync "+path);
			} catch(Exception e) {
				falhou = true;
				e.printStackTrace();
			}
		}
		return falhou;
	}

	private JSONArray getFiles(Date d) {
		String urlList = this.url;
		
		// For a URL ending "list?emp=5" with token "abc", the request becomes
		// "list?emp=5&_token=abc&nf_dtcontabil=YYYY-MM-DD".
		String delim = urlList.contains("?") ?"&":"?";
		if ((this.serverToken!=null)&&!this.serverToken.isEmpty()) {
			urlList += delim+"_token"+"="+this.serverToken;
			delim = "&";
		}
		urlList += delim+"nf_dtcontabil"+"="+Datetime.toStr_YYYY_MM_DD(d);
		
		CloseableHttpClient client = getHttpClient(40);
		HttpGet get = new HttpGet(urlList);
		get.setHeader("charset", "UTF-8");
	
		CloseableHttpResponse response;
		try {
			response = client.execute(get);
			
			HttpEntity entity = response.getEntity();
			
			String responseBody = EntityUtils.toString(entity);
			// Any body that is not a JSON array, such as an error page, is logged and turned into
			// a null return.
			if (!responseBody.startsWith("[")) {
				log(responseBody);
				throw new ToInterfaceException("Retorno inesperado");
			}
			return new JSONArray(responseBody);
		} catch (Exception e) {
			// O token não deve aparecer no log
			String urlLog = ((this.serverToken!=null)&&!this.serverToken.isEmpty()) ? urlList.replace(this.serverToken, "***") : urlList;
			log("Exception na url: "+urlLog);
			log("   Erro "+e.getClass().getName()+": "+ e.getMessage());
			return null;
		}
	}

	
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		// Adding the trailing separator stops a sibling such as "/data2/f" from matching the base
		// "/data".
		if (!b.endsWith(File.separator)) b += File.separator;
		return p.startsWith(b);
	}

	private static void log(String text) {
		text = Datetime.toStr_HH_MM_SS(new Date())+" "+text;
		System.out.println("           "+text);		
	}


	public boolean sameContent(File f1, File f2) throws IOException {
		// Files of different length cannot match, so this skips opening either file.
		if (f1.length()!=f2.length()) return false; 

	    FileInputStream fis1 = null, fis2 = null; 
	    try 
	    { 
	        fis1 = new FileInputStream(f1); 
	        fis2 = new FileInputStream(f2); 

	        int r1, r2; 
	        
	        log("Comparando "+f1.getPath()+ " e "+f2.getPath());
	        if (f1.getPath().contains("lojaexemplo408\\e2060")||f2.getPath().contains("na6\\e1"))
	        	log("XXX "+nome+" emp"+emp);

	        byte[] b1 = new byte[8192];
	        byte[] b2 = new byte[8192];

	        while (true) { 
	            r1 = fis1.read(b1);
	            r2 = fis2.read(b2);

	            // Returns false as soon as two reads return different byte counts. Returns true
	            // only when both streams reach the end at the same time.
	            if (r1!=r2)
	            	return false;
	            if (r1==-1) 
	               return true;
	            
	            for(int i=0;i<r1;i++) {
	            	if (b1[i]!=b2[i])
	            		return false;	            	
	            }
	        } 
	        
	    } catch (Exception e) {
	    	log("Erro de comparacao: "+f1.getPath()+ " e "+f2.getPath());
	    	throw e;
	    } finally 
	    { 
	    	if (fis1!=null)
	    		fis1.close();
	    	if (fis2!=null)
	    		fis2.close();
	    } 
	}

}
