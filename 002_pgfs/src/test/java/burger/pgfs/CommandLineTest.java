/*
 * Runs the command-line tools of burger.pgfs against the shipped configuration and the PostgreSQL
 * database, and checks ConfigDomParser's lookup rules on small XML documents. ScriptExecutor runs
 * schema.sql and a script written to a temporary directory, and the rows are read back through
 * PgfsServer.db(). Html2pdf renders a file URL into a PDF, and DBConnect is tried once against the
 * real database port and once against a port where nothing listens.
 */
package burger.pgfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {
	/**
	 * A relative path, so the tests must run with the module directory as the working directory.
	 */
	static final String CONFIG = "src/main/webapp/WEB-INF/dranodor.xml";

	@Test
	void scriptExecutorRunsTheSchemaAndSplitsStatements(@TempDir Path dir) throws Exception {
		assertEquals("OK - No Errors", new ScriptExecutor(CONFIG, "localhost", "src/main/sql/schema.sql", "N").getResult());

		Path script = dir.resolve("skript.sql");
		// The script mixes a comment line, blank lines and a string literal holding a semicolon
		// and a newline; reading back "a;\nb" shows that statements are not split inside quotes.
		Files.writeString(script, "-- eigenes Skript\nDROP TABLE IF EXISTS skript;\nCREATE TABLE skript (t text);\n\n"
				+ "INSERT INTO skript VALUES ('a;\nb');\nINSERT INTO skript VALUES ('c');\n");
		ScriptExecutor.main(new String[] { CONFIG, "localhost", script.toString(), "N" });
		try (Connection c = PgfsServer.db();
				ResultSet rs = c.createStatement().executeQuery("select string_agg(t, '|' order by t) from skript")) {
			rs.next();
			assertEquals("a;\nb|c", rs.getString(1));
		}
		// The last statement has no semicolon and no line end, and the run with Y as fourth
		// argument must still insert both d and e.
		Files.writeString(script, "INSERT INTO skript VALUES ('d');\n\nINSERT INTO skript VALUES ('e');");
		assertEquals("OK - No Errors", new ScriptExecutor(CONFIG, "localhost", script.toString(), "Y").getResult());
		ConfigDomParser shipped = new ConfigDomParser(CONFIG);
		// The same configuration with the database port replaced by 1, where nothing listens:
		// DBConnect must return null there instead of throwing.
		ConfigDomParser elsewhere = new ConfigDomParser(new ByteArrayInputStream(
				Files.readString(Path.of(CONFIG)).replace("localhost:5432", "localhost:1").getBytes()));
		try (Connection open = new DBConnect("localhost", shipped, new Debug(shipped)).getConnection()) {
			assertNull(new DBConnect("localhost", elsewhere, new Debug(elsewhere)).getConnection());
		}
		try (Connection c = PgfsServer.db();
				ResultSet rs = c.createStatement().executeQuery("select string_agg(t, '|' order by t) from skript")) {
			rs.next();
			assertEquals("a;\nb|c|d|e", rs.getString(1));
			// Drops the table the script created.
			c.createStatement().execute("drop table skript");
		}
	}

	@Test
	void html2pdfRendersAPage(@TempDir Path dir) throws Exception {
		Path page = dir.resolve("seite.html");
		Files.writeString(page, "<html><body><p>Hallo PDF</p></body></html>");
		Path pdf = dir.resolve("seite.pdf");
		Html2pdf.main(new String[] { page.toUri().toString(), pdf.toString() });
		// PDF files begin with %PDF; ISO-8859-1 maps every byte to one character, so binary
		// content can't fail to decode.
		assertTrue(new String(Files.readAllBytes(pdf), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	void configLooksInTheVirtualHostFirst() throws Exception {
		// getParm(host, name) looks in the virtualHost with that hostname first and then at top
		// level: h1 gets 8080 but the top-level name, h2 and the one-argument form get 80, and an
		// absent name yields an error string, not an exception.
		ConfigDomParser setup = new ConfigDomParser(new ByteArrayInputStream(("<cfg><port>80</port><name>oben</name>"
				+ "<virtualHost><hostname>h1</hostname><port>8080</port></virtualHost></cfg>").getBytes()));
		assertEquals("8080", setup.getParm("h1", "port"));
		assertEquals("oben", setup.getParm("h1", "name"));
		assertEquals("80", setup.getParm("h2", "port"));
		assertEquals("ERR0: missing XML-fehlt", setup.getParm("h2", "fehlt"));
		assertEquals("80", setup.getParm("port"));
		// A missing file and an unclosed element both end in IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new ConfigDomParser("fehlt.xml"));
		assertThrows(IllegalStateException.class, () -> new ConfigDomParser(new ByteArrayInputStream("<cfg>".getBytes())));
	}
}
