/*
 * Runs as the local HTTP entry point: every request's path picks a class by name, and a Command of
 * that class is run on the request. service() first sets CORS headers through doCORS() and takes
 * the class name from the URI with getClasse(). It then reuses a running daemon from
 * Servico.daemons or creates a new instance, and calls go(). The returned value decides the body:
 * JSON, an image file's bytes, or plain text. doOptions() only answers CORS preflight, using the
 * same header logic as every other request.
 */
package renrenix.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.fileupload.IOUtils;

import softlenz.json.Jsonnable;
import softlenz.util.Datetime;
import softlenz.util.Logger;
import softlenz.web.HttpCode;
import softlenz.web.ToInterfaceException;

public class LocalServlet extends HttpServlet {

	public static class HEADER {
		public final static String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
		public final static String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
		public final static String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
		public final static String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
	}
	public static class ENCODING {
		public final static String UTF_8 = "UTF-8";
	}
	public static class CONTENT_TYPE {
		public final static String TEXT_PLAIN = "text/plain";
		public final static String APPLICATION_JSON = "application/json"; 
		public final static String TEXT_CSV = "text/csv"; 
	}
	/**
	 * Shared by all requests; the servlet keeps no per-request state in fields.
	 */
	private static final Logger LOGGER	= Logger.getLogger();
	private static final String RESULT	= "result";
	// Origins whose pages may read the answers (comma-separated)
	private static final String ORIGENS	= "," + System.getProperty("renrenix.cors.origens", "http://app.example") + ",";

	@Override
	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOGGER.debug("doOptions..." + request.getRemoteAddr());
		doCORS(request, response);
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		System.out.println(request.getRequestURL()+""+request.getQueryString());
		// Resets the thread's timezone to the JVM default at the start of each request, so
		// Datetime code in the command sees that zone.
		Datetime.setThreadTimezone(TimeZone.getDefault());
		doCORS(request, response);
		
		String classe = getClasse(request);
		// An empty class name (for a URI of "/" or "/svc/") writes no body and sets no status.
		if (!classe.isEmpty()) {
			if (classe.equalsIgnoreCase("favicon.ico")) {
				return;
			}
			try {

				// initialize=false keeps the class's static initializer from running until it has
				// passed the Command check.
				@SuppressWarnings("rawtypes")
				Class c = Class.forName(classe, false, LocalServlet.class.getClassLoader());
				// Only a Command is created; another class is neither initialized nor instantiated.
				if (!Command.class.isAssignableFrom(c)) {
					throw new InstantiationException(classe);
				}
				// A started daemon of this class answers itself; other classes get a new instance.
				Command cmd = Servico.daemons.containsKey(classe) ? Servico.daemons.get(classe) : (Command) c.newInstance();

				// Whatever go() throws falls to the catch blocks below, which each write a text
				// message and an error status.
				Object result = cmd.go(request); // Executa o comando passando a request

				// A null result writes no body.
				if (result != null) {
					if (result instanceof Jsonnable) {
						// Jogar o resultado como resposta
						response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
						response.setCharacterEncoding(ENCODING.UTF_8);
						((Jsonnable)result).printJson(response.getWriter());
					}
					else if (result instanceof File) {
						File f = (File) result;
						// A name with no dot keeps its whole lowercase name as "ext". For example
						// "logo" stays "logo", which is not in the image list, so nothing is sent.
						String ext = f.getName().toLowerCase();
						if (ext.contains(".")) {
							ext = ext.substring(ext.lastIndexOf(".")+1);
						}
						// The pipes make this an exact-token match: "PHOTO.JPG" gives "jpg",
						// "|jpg|" is found, and the content type becomes "image/jpg". Files with
						// any other extension produce an empty body.
						if ("|png|jpg|jpeg|bmp|gif|".contains("|"+ext+"|")) {
							try (FileInputStream inStream = new FileInputStream(f)) {
								response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
								response.setContentType("image/"+ext);
								// The length is cast to int, so the declared length only fits
								// files below 2 GiB.
								response.setContentLength((int)(f.length()));
								OutputStream outStream = response.getOutputStream();
								IOUtils.copy(inStream, outStream);
								outStream.flush();
								outStream.close();
							}
						}
					}
					else {
						// Jogar o resultado como resposta
						response.setCharacterEncoding(ENCODING.UTF_8);
						response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
						// print() writes the result's toString().
						response.getWriter().print(result);
					}
				}
				System.out.println("tudo OK: " + result);
			} catch(java.lang.ClassNotFoundException e) {
				String msg = "Classe não encontrada: " + classe;
				response.getWriter().println(msg);
				response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			} catch(java.lang.InstantiationException e) {
				String msg = "Classe não implementa construtor vazio ou interface Command: " + classe;
				response.getWriter().println(msg);
				response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			} catch(java.lang.IllegalAccessException e) {
				String msg = "Classe não acessível: " + classe;
				response.getWriter().println(msg);
				response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			} catch(ToInterfaceException e) {
				System.out.println(e.getMessage());
				response.getWriter().println(e.getMessage());
				response.setStatus(e.getHttpErrorCode());
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
				e.printStackTrace();
			}
			catch(java.lang.Exception e) {
				String msg = e.getMessage();
				response.getWriter().println(msg);
				response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Trims the URI in steps. "/svc/renrenix.cmds.Foo/x" becomes "svc/renrenix.cmds.Foo/x", then
	 * "renrenix.cmds.Foo/x", then "renrenix.cmds.Foo". A URI with only one segment, such as
	 * "/Foo", keeps "Foo".
	 */
	private static String getClasse(HttpServletRequest request) {
		String classe = request.getRequestURI();
		// Remove o primeiro slash ( <servidor>/<classe>...
		if (classe.startsWith("/")) {
			classe = classe.substring(1);
		}
		// Remove o nome do serviço ( <servidor>/<nome do serviço>/<classe>...
		if (classe.indexOf('/') != -1) {
			classe = classe.substring(classe.indexOf('/')+1);
		}
		// Remove tudo da próxima / em diante
		if (classe.indexOf('/') != -1) {
			classe = classe.substring(0, classe.indexOf('/'));
		}
		// Remove tudo da ? em diante (parâmetros)
		if (classe.indexOf('?') != -1) {
			classe = classe.substring(0, classe.indexOf('?'));
		}
		return classe;
	}
	/**
	 * Takes the Origin header, or Referer when Origin is absent. Only origins listed in ORIGENS
	 * are echoed back. Anything else, or no header at all, gets the fixed default origin with the
	 * same credential, method and header grants.
	 */
	public static void doCORS(HttpServletRequest request, HttpServletResponse response) {
		String referrer = request.getHeader("origin");
	    if (referrer == null || referrer.isEmpty()) {
	        referrer = request.getHeader("referer");
	    }
	    if (referrer == null || referrer.isEmpty()) {
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, "http://app.example");
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, "GET,HEAD,OPTIONS,POST,DELETE,PUT");
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, "Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Pragma, Cache-Control, Access-Control-Request-Method, Access-Control-Request-Headers");
	    }
	    else {
		    int i = referrer.indexOf("/", 8);
		    if (i > 0) {
		    	referrer = referrer.substring(0,i);
		    }
		    if (!ORIGENS.contains("," + referrer + ",")) {
		    	referrer = "http://app.example";
		    }
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, referrer);
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, "GET,HEAD,OPTIONS,POST,DELETE,PUT");
	        response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, "Access-Control-Allow-Headers, Origin,Accept, X-Requested-With, Content-Type, Pragma, Cache-Control, Access-Control-Request-Method, Access-Control-Request-Headers");
	    }
    }
}
