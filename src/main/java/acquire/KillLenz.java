/*
 * Keeps the current ban list in memory and answers whether a user or IP is banned. loadMataquem
 * must run first: until it does the list is empty and nobody is banned. Each call replaces the
 * whole list, and ehPrincipal and ehSempre both scan it through banido, filtering on the first
 * field.
 */
package acquire;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The ban list, "mataquem.txt" in the working folder: one ban a line, "principal;user;ip" or
 * "sempre;user;ip" (user or ip may be empty), matched on either the user (case ignored) or the IP.
 */
public class KillLenz {
	/**
	 * Each entry is a line split on ";", holding at least four fields because of the padding added
	 * in loadMataquem.
	 */
	private static List<String[]> banidos = new ArrayList<>();

	/** Reads the list again; without the file nobody is banned. */
	public static void loadMataquem() throws IOException {
		List<String[]> lista = new ArrayList<>();
		File f = new File("mataquem.txt");
		if (f.exists())
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (l.contains(";")) lista.add((l + ";;").split(";", -1));
		// The new list is built separately and swapped in only at the end, so a read that throws
		// keeps the previous list.
		banidos = lista;
	}

	/** Banned as the main account of an offender. */
	public static boolean ehPrincipal(String usuario, String ip) {
		return banido("principal", usuario, ip);
	}

	/** Banned for good, whatever account. */
	public static boolean ehSempre(String usuario, String ip) {
		return banido("sempre", usuario, ip);
	}

	private static boolean banido(String tipo, String usuario, String ip) {
		for (String[] b : banidos)
			if (b[0].trim().equalsIgnoreCase(tipo) && (!b[1].trim().isEmpty() && b[1].trim().equalsIgnoreCase(usuario)
					|| !b[2].trim().isEmpty() && b[2].trim().equals(ip)))
				return true;
		return false;
	}
}
