/*
 * Runs a local agent that trades files with a server over HTTP through two background threads
 * started from run. The Uploader thread scans the upload folder, POSTs each file's text to the
 * upload entry point, and moves the file into an "enviados" or "nao-enviados" subfolder beside it;
 * a WatchService poll of up to 20 seconds paces the rescans. The Downloader thread polls the
 * download entry point, writes each returned record into the download folder, reports the folder's
 * status and confirms the record through the commit entry point. The reply to each poll sets how
 * long the Downloader sleeps next. Both threads run until the inherited stop flag is set, and both
 * write to the shared static log list that go returns.
 */
package renrenix.local;

import renrenix.entities.Integracao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.print.PrintException;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import softlenz.json.Json;
import softlenz.util.Datetime;
import softlenz.util.FileUtil;

public class TrocaArquivos extends Servico {
  /**
   * Keys under which getParametro looks up each setting; each key has one matching entry in
   * PARAMETROS.
   */
  private static final String UPLOAD_FOLDER                 = "upload-folder";
  private static final String UPLOAD_ENTRY_POINT            = "upload-entry-point";
  private static final String UPLOAD_FILE_TYPE              = "upload-file-type";
  private static final String DOWNLOAD_FOLDER               = "download-folder";
  private static final String DOWNLOAD_ENTRY_POINT          = "download-entry-point";
  private static final String DOWNLOAD_FILE_TYPE              = "download-file-type";
  private static final String COMMIT_ENTRY_POINT            = "commit-entry-point";
  private static final String STATUS_ENTRY_POINT            = "status-entry-point";
  private static final String SERVER_TOKEN                  = "server-token";
  
  public TrocaArquivos() {
    // PARAMETROS is an instance field, so it is filled in before this constructor body runs and
    // parametros gets the complete array.
    parametros = PARAMETROS;
  }


  public static void main(String[] args)throws IOException {
    new TrocaArquivos().runAsDaemon();
  }

  /**
   * Static and synchronized because the Uploader and Downloader threads append to it concurrently
   * while go reads it.
   */
  private static List<String> log = Collections.synchronizedList(new ArrayList<String>());
  private static List<String> erros = Collections.synchronizedList(new ArrayList<String>());

  @Override
  public Json go(HttpServletRequest request) {
    Json result = new Json();
    // Copies are returned, so the caller gets a snapshot that later log calls from the worker
    // threads do not change.
    result.set("log", new ArrayList<String>(log));
    result.set("erros", new ArrayList<String>(erros));
    return result;
  }

  @Override
  public Parametro[] getParametros() {
    return PARAMETROS;
  }

  /**
   * Each entry gives a key, a label, "text", a default value and a flag; with the empty default
   * for SERVER_TOKEN, the URL builders below leave the _token parameter out.
   */
  private final Parametro[] PARAMETROS = {
    new Parametro(
        UPLOAD_FOLDER, 
        "Upload - Pasta", 
        "text", 
        WebServer.path + "xxx", 
        true)
  , new Parametro(
        UPLOAD_ENTRY_POINT, 
        "Upload - Entry-point no Servidor", 
        "text", 
        "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/takeFile?emp=999", 
        true)
  ,  new Parametro(
        UPLOAD_FILE_TYPE, 
        "Upload - Tipo de Arquivo", 
        "text", 
        "t2", 
        true)
  , new Parametro(
        DOWNLOAD_FOLDER, 
        "Download - Pasta", 
        "text", 
        WebServer.path + "yyy", 
        true)
  , new Parametro(
      DOWNLOAD_ENTRY_POINT
      , "Download - Entry-point no Servidor"
      , "text"
      , "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/download?emp=999", true
      )
  ,  new Parametro(
        DOWNLOAD_FILE_TYPE, 
        "Download - Tipo de Arquivo", 
        "text", 
        "t1", 
        true)
  ,  new Parametro(
      COMMIT_ENTRY_POINT
      , "Download/Commit - Entry-point no Servidor"
      , "text"
      , "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/downloadCommit?emp=999", true
      )
  ,  new Parametro(
      STATUS_ENTRY_POINT
      , "Download/Status - Entry-point no Servidor"
      , "text"
      , "http://servidor.example/rest/renrenix.cmds.LocalAgentCmd/downloadStatus?emp=999", true
      )
  , new Parametro(
      SERVER_TOKEN, 
      "Token no Servidor", 
      "text", 
      "", 
      true)
  };

  private static final int LOG_MAX = 50;
  
  @Override
  public void run() {

    Datetime.setThreadTimezone(TimeZone.getDefault());

    // An empty folder setting turns that direction off. Status is reported once before the
    // uploader starts, and an exception there is only printed, so startup goes on.
    String folder=getParametro(UPLOAD_FOLDER);
    if (!folder.isEmpty()) {
      try {
        enviaStatusProServidor();
      } catch(Exception e) {
        e.printStackTrace();
      }      
      new Thread(new Uploader()).start();
    }

    folder=getParametro(DOWNLOAD_FOLDER);
    if (!folder.isEmpty()) {
      new Thread(new Downloader()).start();
    }
    
  }
  /**
   * Poll intervals that download() picks: 3 s normally, 10 s after an exception, 120 s when the
   * server answers FECHADO. The 10 is also the step by which Downloader raises its burst limit.
   */
  private static final int SEGUNDOS_A_DORMIR_10s = 10;
  private static final int SEGUNDOS_A_DORMIR_3s = 3;
  private static final int SEGUNDOS_A_DORMIR_120s = 120;
  
  public class Uploader implements Runnable {
    public void run() {
      Datetime.setThreadTimezone(TimeZone.getDefault());
      String folder=getParametro(UPLOAD_FOLDER);
      System.out.println("        inicializando Upload de arquivos na pasta:" + folder);

      File f = new File(folder);
      if (!f.exists()) {
        System.out.println("        pasta inexistente:" + f.getAbsolutePath());
      }
      // Starting one day in the past makes the first idle pass print the "+" heartbeat at once.
      // After that, "+" appears only after 60 seconds without an upload attempt.
      Date ultimoLog = Datetime.sumDays(new Date(), -1);
      
      while (!stop) {
        try {
          // A missing folder does not end the thread: '-' is printed and the folder is checked
          // again after the 20-second sleep below, so creating it later starts the uploads.
          if (!f.exists()) {
            System.out.print('-');
          } else if (!f.isDirectory()) {
            log("arquivo não é uma pasta:"+f.getAbsolutePath());
          } else {
            File[] fff=f.listFiles();
            if (fff!=null) {
              int c=0;
            
              // Subfolders, including enviados and nao-enviados, are skipped, so only files at the
              // top level are sent.
              for(File ff : fff) {
                if (!ff.isDirectory()) {
                  upload(ff);
                  ultimoLog = new Date();
                  // only a file that left the folder counts; one left in place (over 200K,
                  // unreadable) would make the loop spin on it
                  if (!ff.exists()) c++;
                }
              }
              if (c != 0) {
                // houve envios: verifica a pasta de novo sem aguardar o watcher
                continue;
              }
              if (Datetime.dateDiffInSeconds(ultimoLog, new Date())>(60)) {
                System.out.print("+");
                ultimoLog = new Date();
              }
            }
          }
        } catch(Exception e) {
          e.printStackTrace();
        }

        try {
          if (f.isDirectory() && f.exists()) {
            try
            {
              System.out.print(" *");
              // A new watcher is registered on each pass and serves only as a wake-up: its events
              // are never read, and the key is cancelled and the watcher closed. A file created
              // between the listing and the registration raises no event, but the 20-second
              // timeout still bounds its wait before the next scan.
              WatchService watcher = FileSystems.getDefault().newWatchService();
              Path dir = Paths.get(f.getAbsolutePath());
              dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);       
              WatchKey x = watcher.poll(20, TimeUnit.SECONDS);
              if (x!=null) {
                x.reset();
                x.cancel();
              }
              watcher.close();
              System.out.print("%");
            } catch (IOException e) {
              e.printStackTrace();
              // The 3-second pause keeps a repeated watcher failure from spinning the loop.
              Thread.sleep(3000);
            }
          } else {
            System.out.println(" pooling sem watcher 20seg");
            Thread.sleep(20000);
          }
        } catch (InterruptedException x)
        {
          x.printStackTrace();
        }

      } 
    }
  }
  
  public class Downloader implements Runnable {
    public void run() {
      Datetime.setThreadTimezone(TimeZone.getDefault());
      String folder=getParametro(DOWNLOAD_FOLDER);
      System.out.println("        inicializando Download de arquivos na pasta:" + folder);
      
      Date ultimoLog = Datetime.sumDays(new Date(), -1);
      // Counts downloads made in a row without the idle sleep. Trace: after 11 straight successes
      // the count is 11 > 10, so the thread pauses 10 s and the limit becomes 20; the next pause
      // comes at 21, and the limit becomes 30. Both values reset only after download returns false
      // and the poll sleep finishes.
      int quantosDeUmaVez=0;
      int limiteDeUmaVez=10;
      while (true) {
        if (quantosDeUmaVez>limiteDeUmaVez) {
          log("Fez download de " + quantosDeUmaVez + " de uma vez... Aguarda 10s");
          try {
            Thread.sleep(SEGUNDOS_A_DORMIR_10s*1000);
            limiteDeUmaVez += SEGUNDOS_A_DORMIR_10s;
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
        if (stop) {
          break;
        }
        
        try {
          // True means a record was saved, so the server is asked again at once, without sleeping.
          if (download()) {
            quantosDeUmaVez++;
            continue;
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
 
        try {
          // Sleeps for the interval chosen by the most recent download call.
          Thread.sleep(1000 * segundosADormirNoPullingDoServidor);
          quantosDeUmaVez=0;
          limiteDeUmaVez=10;
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } 
    }
  }
  
  private void log(String s) {
    // Trims before adding, so the list settles at 51 entries: at 51 the size is over 50, the
    // oldest entry is removed, and the add brings the size back to 51.
    if (log.size()>LOG_MAX) {
      log.remove(0);
    }
    
    s=Datetime.toStr_YYYY_MM_DD(new Date())+ " " + s;  
    
    log.add(s);
    System.out.println("           " + s);
  }

  // oculta o token do servidor antes de registrar a url no log
  private static String semToken(String url) {
    // Example: "h?_token=abc&itg=1" becomes "h?_token=***&itg=1".
    return url.replaceAll("_token=[^&]*", "_token=***");
  }
  
  private void upload(File f) {
    if (!f.canRead()) {
      log("não pode ler:" + f.getAbsolutePath());
      return;
    }
    // 200 * 1024 = 204800 bytes. Larger files are logged and left in the folder untouched.
    if (f.length()>(200*1024)) {
      log("arquivo com tamanho maior que 200K:" + f.getAbsolutePath());
      return;
    }
    String conteudo="";
    try {
      conteudo = FileUtil.loadTextFile(f);
    } catch(IOException e1) {
      log("falha ao ler conteúdo:" + f.getAbsolutePath());
      return;
    }

    log("processando arquivo com "+f.length() + " bytes: " + f.getAbsolutePath());
    
    // Both target folders sit beside the file; for "/in/a.txt" they are "/in/enviados" and
    // "/in/nao-enviados".
    String processados = f.getAbsolutePath();
    processados = processados.substring(0, processados.lastIndexOf(File.separatorChar));
    processados = processados + File.separatorChar + "enviados";

    String naoProcessados = f.getAbsolutePath();
    naoProcessados = naoProcessados.substring(0, naoProcessados.lastIndexOf(File.separatorChar));
    naoProcessados = naoProcessados + File.separatorChar + "nao-enviados";
    
    File dir1 = new File(processados);
    File dir2 = new File(naoProcessados);

    // A regular file with either name blocks that folder, and the move below is then skipped for
    // files meant to go there.
    if (dir1.isFile()) {
      log("pasta de enviados não pode ser criada porque há um arquivo com o mesmo nome:" + dir1.getAbsolutePath());
    } else if (!dir1.exists()) {
      try {
        dir1.mkdirs();
        log("criada pasta de enviados:" + dir1.getAbsolutePath());
      } catch (Exception e) {
        log("pasta de enviados não pode ser criada:" + dir1.getAbsolutePath() + "    " + e.getMessage());
      }
    }
    
    if (dir2.isFile()) {
      log("pasta de nao-enviados não pode ser criada porque há um arquivo com o mesmo nome:" + dir2.getAbsolutePath());
    } else if (!dir2.exists()) {
      try {
        dir2.mkdirs();
        log("criada pasta de nao-enviados:" + dir2.getAbsolutePath());
      } catch (Exception e) {
        log("pasta de nao-enviados não pode ser criada:" + dir2.getAbsolutePath() + "    " + e.getMessage());
      }
    }

    // An exception during the POST counts as a failed send, so the file goes to nao-enviados and
    // the scan goes on.
    boolean fezUpload=false;
    try {
      fezUpload = upload(conteudo, f.getAbsolutePath());
    } catch (Exception e) {
      log("não pode enviar:" + f.getAbsolutePath() + "    " + e.getMessage());
      e.printStackTrace();
    }

    // vai mover arquivo
    boolean moveu=false;
    // Because of REPLACE_EXISTING, a later file with the same name overwrites the earlier copy in
    // the target folder.
    File dir = fezUpload ? dir1 : dir2;
    if (dir.exists() && dir.isDirectory()) {
      File f1 = new File(dir.getAbsolutePath() + File.separatorChar + f.getName());
      try {
        Files.move(f.toPath(), f1.toPath(), StandardCopyOption.REPLACE_EXISTING);
        moveu=true;
        log("movendo para:" + f1.getAbsolutePath());
      } catch (Exception e) {
        log("não conseguiu mover arquivo para:" + f1.getAbsolutePath() + "    " + e.getMessage());
      }
    }
    
    // A successful move already removed f, so this delete matters when the upload worked but the
    // move failed; it keeps the sent file from being posted again on the next scan. An unsent file
    // that could not be moved stays for a retry.
    if (f.exists()) {
      if (moveu || fezUpload) {
        try {
          Files.delete(f.toPath());
        } catch (Exception e) {
          log("não conseguiu excluir arquivo :" + f.getAbsolutePath() + "    " + e.getMessage());
        }
      }
    }
  }

  /**
   * Written by download and read by the Downloader sleep; it starts at 3 seconds.
   */
  private int segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
  private  boolean download() throws ClientProtocolException, IOException, PrintException {
    String url = getParametro(DOWNLOAD_ENTRY_POINT);
    url += (url.contains("?") ? "&" : "?");
    String token = getParametro(SERVER_TOKEN);
    if ((token!=null) && (!token.isEmpty())) {
      url += "_token" + "=" + token;
      url += "&";
    }
    url+= "itg_tipo" + "=" + getParametro(DOWNLOAD_FILE_TYPE);

    CloseableHttpClient client = getHttpClient(40);

    HttpGet get = new HttpGet(url);
    get.setHeader("charset", "UTF-8");

    try {
      CloseableHttpResponse response = client.execute(get);
      HttpEntity entity = response.getEntity();
      String responseBody = EntityUtils.toString(entity);

      // VAZIO means nothing is pending. The return to the 3-second interval is logged only when
      // coming from the 120-second closed state; otherwise a dot is printed.
      if (responseBody.startsWith("VAZIO")) {
        if (segundosADormirNoPullingDoServidor==SEGUNDOS_A_DORMIR_120s) {
          log("Pulling em " + segundosADormirNoPullingDoServidor + " segundos");
        } else {
          System.out.print(".");
        }
        segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
        return false;
      } else if (responseBody.startsWith("FECHADO")) {
        segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_120s;
        log("Pulling em " + segundosADormirNoPullingDoServidor + " segundos");
        return false;
      } else if (!responseBody.startsWith("OK\n")) {
        log("Problemas na url: " + semToken(url));
        log("   Resposta: " + responseBody);
        return false;
      }

      // Status is reported before the new record is written, so its counts describe the folder
      // before this download.
      enviaStatusProServidor();

      // An exception from the status call, parsing, saving or commit falls to the catch below,
      // which sets 10 s and returns false even if the file was already written.
      Integracao i = new Integracao().fromProperties(responseBody);
      salvaDownload(i);
      commit(i);
      segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_3s;
      return true;
    } catch (Exception e) {
      segundosADormirNoPullingDoServidor=SEGUNDOS_A_DORMIR_10s;
      log("Exception na url: " + semToken(url));
      log("   Erro "+e.getClass().getName() +": " + e.getMessage());
      e.printStackTrace();
      return false;      
    }

  }
  
  public void salvaDownload(Integracao i) throws IOException {
    String conteudo=i.getDados();
    
    String folder = getParametro(DOWNLOAD_FOLDER);
    File d = new File(folder);
    if (!d.exists()) {
      d.mkdirs();
    }
    String filename = i.getFilename();
    // Name fallbacks: the record's filename, then its id, then "tipo-itg".
    if (filename.isEmpty()) {
      filename = i.getId();
      if (filename.isEmpty()) {
        filename = i.getTipo() + "-" + i.getItg();
      }
    }
    // Rejects names that leave the download folder after normalizing: "../x.txt" resolves outside
    // base, and "." normalizes to base itself.
    Path base = Paths.get(folder).toAbsolutePath().normalize();
    Path destino = base.resolve(filename).normalize();
    if (!destino.startsWith(base) || destino.equals(base)) {
      throw new IOException("nome de arquivo fora da pasta de download: " + filename);
    }
    // This joined name is used only in the log message; the file is written to destino.
    filename = folder+File.separator+filename;
    File f = destino.toFile();
    // FileOutputStream truncates an existing file of the same name, so a repeated record
    // overwrites it.
    OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
    fos.write(conteudo);
    fos.close();
    log("Salvando " + filename + " com " + f.length() + " bytes");
  }
  
  private void commit(Integracao i)  throws ClientProtocolException, IOException {
    String url = getParametro(COMMIT_ENTRY_POINT);
    url += (url.contains("?") ? "&" : "?");
    
    String token = getParametro(SERVER_TOKEN);
    if ((token!=null) && (!token.isEmpty())) {
      url += "_token" + "=" + token;
      url += "&";
    }
    // Confirms the record by its own tipo and itg, not by the configured download type.
    url+= "itg_tipo" + "=" + i.getTipo();
    url += "&";
    url+= "itg" + "=" + i.getItg();

    CloseableHttpClient client = getHttpClient(15);

    HttpGet get = new HttpGet(url);
    get.setHeader("charset", "UTF-8");

    CloseableHttpResponse response = client.execute(get);
    HttpEntity entity = response.getEntity();
    String responseBody = EntityUtils.toString(entity);

    // A non-OK reply is only logged and throws nothing, so download still returns true for this
    // record.
    if (!responseBody.startsWith("OK")) {
      log("Problemas na confirmação de download: " + semToken(url));
    }
  }

  private  void enviaStatusProServidor() throws ClientProtocolException, IOException {
    String folder = getParametro(DOWNLOAD_FOLDER);

    String url = getParametro(STATUS_ENTRY_POINT);
    url += (url.contains("?") ? "&" : "?");
    
    String token = getParametro(SERVER_TOKEN);
    if ((token!=null) && (!token.isEmpty())) {
      url += "_token" + "=" + token;
      url += "&";
    }
    url+= "itg_tipo" + "=" + getParametro(DOWNLOAD_FILE_TYPE);
    url += "&";

    File d = new File(folder);
    // Payload looks like "arquivos=2\nmaisantigo=<UTC time of the oldest lastModified>" before
    // Base64 encoding.
    String dados = "";
    if (d.exists()) {
      File[] ff = d.listFiles();
      int c = 0;
      Date maisAntigo = null;
      // Only regular files are counted; subfolders are skipped.
      for(File f : ff) {
        if (!f.isDirectory()) {
          c++;
          Date data = new Date(f.lastModified());
          maisAntigo = (maisAntigo==null) || (data.before(maisAntigo)) ? data : maisAntigo;
        }
      }
      dados = "arquivos" + "=" + c + "\n" + "maisantigo=" + Datetime.toStr_UTC(maisAntigo);
    } else {
      dados = "Pasta não criada";
    }
    // getBytes uses the platform default charset for this text.
    url+= "itg_dados" + "=" + FileUtil.toBase64(dados.getBytes());
    
    CloseableHttpClient client = getHttpClient(15);

    HttpGet get = new HttpGet(url);
    get.setHeader("charset", "UTF-8");

    CloseableHttpResponse response = client.execute(get);
    HttpEntity entity = response.getEntity();
    
    String responseBody = EntityUtils.toString(entity);
    if (!responseBody.startsWith("OK")) {
      log("Problemas no envio de status: " + semToken(url));
    }
  }

  
  private  boolean upload(String conteudo, String filename) throws ClientProtocolException, IOException {
    String url;
    // This is the String length in chars. It can differ from the UTF-8 byte count posted below;
    // for example "ç" is 1 char but 2 bytes.
    int bytes=conteudo.length();
    
    url=getParametro(UPLOAD_ENTRY_POINT);
    url+=(url.contains("?") ? "&" : "?");
    // Only the last path segment is sent, URL-encoded. For example "/x/nota 1&2.txt" becomes
    // "nota+1%262.txt".
    url+="itg_filename=" + URLEncoder.encode(filename.substring(filename.lastIndexOf(File.separatorChar) + 1), "UTF-8") + "&";
    url+= "itg_tipo" + "=" + getParametro(UPLOAD_FILE_TYPE) + "&" +
          "itg_valor" + "=" + bytes;
    String token = getParametro(SERVER_TOKEN);
    if ((token!=null) && (!token.isEmpty())) {
      // The token goes last, so it needs the leading "&".
      url += "&_token="+token;
    }

    CloseableHttpClient client = getHttpClient(15);

    HttpPost post = new HttpPost(url);
    post.setHeader("charset", "UTF-8");

    HttpEntity entity = new ByteArrayEntity(conteudo.getBytes("UTF-8"));
    post.setEntity(entity);

    CloseableHttpResponse response = client.execute(post);
    entity = response.getEntity();
    String responseBody = EntityUtils.toString(entity);

    // A reply starting with "OK" returns true, and the caller then moves the file into enviados.
    if (!responseBody.startsWith("OK")) {
      log("Não conseguiu postar o arquivo em " + semToken(url));
      log("   Resposta: " + responseBody);
      return false;
    } else {
      log("Conseguiu postar o arquivo em " + semToken(url));
      return true;
    }
  }
}
