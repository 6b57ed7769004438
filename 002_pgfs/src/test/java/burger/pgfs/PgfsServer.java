/*
 * Starts the shipped webapp once per JVM in an embedded Jetty on a free port, and gives the tests
 * helpers to write pages, send requests, run SQL and count open files and database connections.
 * port() is the way in: get() calls it, so the first request copies src/main/webapp into
 * target/test-webapp and starts the server. page() writes into docs of that copy; the copy
 * replaces only files of the same name, so pages written before the first request stay.
 */
package burger.pgfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the shipped webapp, copied to target/test-webapp, in an embedded Jetty under
 * /DRANODOR, and the database that WEB-INF/dranodor.xml names.
 */
class PgfsServer {
	static final Path WEBAPP = Paths.get("target/test-webapp").toAbsolutePath();
	static final Path DOCS = WEBAPP.resolve("docs");
	/**
	 * 0 until the server runs; port() is synchronized, so concurrent first callers start a single
	 * server.
	 */
	private static int port;

	static synchronized int port() throws Exception {
		if (port == 0) {
			copy(Paths.get("src/main/webapp"), WEBAPP);
			// Port 0 lets the system choose a free port, read back from the connector after start.
			Server server = new Server(0);
			WebAppContext context = new WebAppContext(WEBAPP.toString(), "/DRANODOR");
			// Jetty then loads classes from the test class path first, so the webapp runs the same
			// compiled classes as the tests.
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return port;
	}

	static void page(String name, String text) throws IOException {
		Path file = DOCS.resolve(name);
		Files.createDirectories(file.getParent());
		// ISO-8859-1, so each character below 256, such as ä, is written as one byte.
		Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** status, then the Location header, then the body */
	static String[] get(String pathAndQuery, String user, String password) throws Exception {
		return fetch(new URL("http://localhost:" + port() + "/DRANODOR/" + pathAndQuery), user, password);
	}

	static String[] fetch(URL url, String user, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Redirects are not followed, so a 302 and its Location header reach the caller.
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(60000);
		c.setRequestProperty("Referer", "http://referer.example/start");
		if (user != null)
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
		int status = c.getResponseCode();
		// Error answers have their body in the error stream, which may be null, hence the check
		// below.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(body);
		// Decoding the body as ISO-8859-1 keeps the character count equal to the byte count, which
		// the length checks rely on.
		return new String[] { "" + status, c.getHeaderField("Location"),
				body.toString(StandardCharsets.ISO_8859_1) };
	}

	/** how many files this JVM holds open whose path ends with name */
	static long openFiles(String name) throws IOException {
		// Linux only: each entry of /proc/self/fd is a link to an open file, and an entry closed
		// between listing and reading counts as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().endsWith(name);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/pgfs", "pgfs", "pgfs");
	}

	/** the open connections of the database user */
	static int connections() throws SQLException {
		// Counts every session of user pgfs, the one running this query included.
		try (Connection c = db(); var rs = c.createStatement()
				.executeQuery("select count(*) from pg_stat_activity where usename = 'pgfs'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static void sql(String statement, Object... values) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(statement)) {
			// JDBC parameters start at 1.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.execute();
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				// Files.walk lists each directory before its contents, so the directories exist
				// before their files are copied.
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
