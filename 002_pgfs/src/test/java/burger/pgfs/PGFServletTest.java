/*
 * Exercises the page servlet over HTTP through PgfsServer: each test writes pages into docs with
 * page(), prepares rows with sql(), requests them with get() and checks status, Location or body.
 * .whtml pages have their WD tags and [$name$] variables processed, while .txt files come back as
 * written. Several tests also check side effects: rows changed, files and database connections
 * released, scripts run as another user and lines in the traffic logs under /tmp.
 */
package burger.pgfs;

import static burger.pgfs.PgfsServer.get;
import static burger.pgfs.PgfsServer.page;
import static burger.pgfs.PgfsServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PGFServletTest {

	@Test
	void servesPlainFilesInsideFilePathOnly() throws Exception {
		page("datei.txt", "nur Text [$a$]");
		String[] r = get("datei.txt?a=1", null, null);
		assertEquals("200", r[0]);
		assertEquals("nur Text [$a$]", r[2]);
		// %252e decodes once to %2e and twice to a dot; this double-encoded ../ must not reach
		// WEB-INF and must get 404.
		assertEquals("404", get("%252e%252e/WEB-INF/dranodor.xml", null, null)[0]);
	}

	@Test
	void templateVariablesQueriesAndUpdates() throws Exception {
		sql("delete from pgf_termine where wo = 'vorlage'");
		// The words are bound as parameters, so the ä reaches the database unchanged.
		sql("insert into pgf_termine (wo, kurz) values ('vorlage', ?), ('vorlage', ?)", "Bär", "Apfel");
		page("vorlage.whtml", "<WDSET>gruss=Hallo</WDSET>[$gruss$] a=[$a$] host={$req_ServerName$}\n"
				+ "Q=<WDQUERY>select kurz from pgf_termine where wo='vorlage' order by kurz</WDQUERY> K=[$kurz$]\n"
				+ "L=<WDLISTQUERY>select kurz as liste from pgf_termine where wo='vorlage' order by kurz</WDLISTQUERY> W=[$liste$]\n"
				+ "<WDUPDATE>update pgf_termine set lang='neu' where wo='vorlage'</WDUPDATE>");
		String body = get("vorlage.whtml?a=1", null, null)[2];
		assertTrue(body.contains("Hallo a=1 host=localhost"), body);
		// WDQUERY writes every row with no separator and leaves the last row's value in [$kurz$]:
		// sorted Apfel, Bär gives K=Bär.
		assertTrue(body.contains("Q=ApfelBär K=Bär"), body);
		// WDLISTQUERY writes one row per line and gathers the values as a comma-terminated list
		// under the column name.
		assertTrue(body.contains("L=Apfel\nBär\n W=Apfel,Bär,"), body);
		try (var c = PgfsServer.db(); var rs = c.createStatement()
				.executeQuery("select count(*) from pgf_termine where wo='vorlage' and lang='neu'")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}

		page("fehler.whtml", "<WDUPDATE>update keine_tabelle set x=1</WDUPDATE>");
		// A failing update puts SQL-ERROR into the body instead of failing the request.
		assertTrue(get("fehler.whtml", null, null)[2].contains("SQL-ERROR"));
		page("abbruch.whtml", "bis hier<WDABORT>nicht mehr");
		assertEquals("bis hier", get("abbruch.whtml", null, null)[2]);
		// A page over 64 KiB with a variable at its very end: exactly 70001 characters ending in
		// x1 show the text was neither cut nor repeated and the variable still replaced.
		page("gross.whtml", "x".repeat(70000) + "[$a$]");
		String gross = get("gross.whtml?druck&a=1", null, null)[2];
		assertTrue(gross.length() == 70001 && gross.endsWith("x1"), "length " + gross.length());
	}

	@Test
	void encodeAndDecodeBlocks() throws Exception {
		page("kodieren.whtml", "<WDENCODE>a b&c für</WDENCODE>|<WDDECODE>a+b%26c</WDDECODE>|"
				+ "<WDBASE64ENCODE>user:pw</WDBASE64ENCODE>|<WDBASE64DECODE>dXNlcjpwdw==</WDBASE64DECODE>");
		// WDENCODE form-encodes in ISO-8859-1, so ü becomes %FC; WDDECODE reverses it, and the
		// Base64 pair round-trips user:pw.
		assertEquals("a+b%26c+f%FCr|a b&c|dXNlcjpwdw==|user:pw", get("kodieren.whtml", null, null)[2]);
	}

	@Test
	void includeAndOwnConnection() throws Exception {
		page("teil.whtml", "Teil [$a$]");
		page("einbinden.whtml", "vor <WDINCLUDE>teil.whtml?x=1</WDINCLUDE> nach "
				+ "<WDCONNECT></WDCONNECT><WDQUERY>select 'eigen' as x</WDQUERY><WDDISCONNECT></WDDISCONNECT>");
		// The included page sees a=2 from the outer request; WDCONNECT to WDDISCONNECT runs the
		// query on a connection of its own.
		assertEquals("vor Teil 2 nach eigen", get("einbinden.whtml?a=2", null, null)[2]);
		// The included file must be closed once the page is done.
		assertEquals(0, PgfsServer.openFiles("teil.whtml"));
	}

	@Test
	void execAndScriptRunAsTheCgiUser() throws Exception {
		// Fixed root that the pages' scripts are run from: WDEXEC runs exec.sh there, WDSCRIPT
		// runs bin/exec with the name as $1, and both see the request parameter a in their
		// environment.
		Path root = Paths.get("/tmp/pgfs-cgi");
		Files.createDirectories(root.resolve("bin"));
		Files.writeString(root.resolve("exec.sh"), "echo \"EXEC a=$a $(id -un)\"\n");
		Files.writeString(root.resolve("bin/exec"), "echo \"SCRIPT $1 a=$a\"\n");
		page("cgi.whtml", "A<WDEXEC>exec.sh</WDEXEC>B<WDSCRIPT>lauf</WDSCRIPT>C");
		// id -un must print pgfcgi, so the scripts run as that user.
		assertEquals("AEXEC a=5 pgfcgi\nBSCRIPT lauf a=5\nC", get("cgi.whtml?a=5", null, null)[2]);
		// 100000 bytes of output must come through whole.
		Files.writeString(root.resolve("viel.sh"), "head -c 100000 /dev/zero | tr '\\0' y\n");
		page("viel.whtml", "<WDEXEC>viel.sh</WDEXEC>");
		assertEquals(100000, get("viel.whtml", null, null)[2].length());
	}

	@Test
	void calendarShowsTheMonthWithItsAppointments() throws Exception {
		sql("delete from pgf_termine where wo = 'kalender'");
		sql("insert into pgf_termine (wo, kurz, von, bis) values ('kalender', ?, '2030-05-14 10:00', '2030-05-14 11:30')",
				"Zahnärztin");
		String body = get("CreatePgfCalNew.whtml?year=2030&month=5", null, null)[2];
		assertTrue(body.contains("<th>KW</th>"), body);
		assertTrue(body.contains("day=14\">14</A> <terminsOfDay><termin><a href=\"termine2.whtml?oid="), body);
		assertTrue(body.contains("10:00-11:30 Zahnärztin"), body);
		// May has 31 days, so there must be a link for day 31 and none for day 32.
		assertTrue(body.contains("day=31\">31</A>") && !body.contains("day=32"), body);
		assertTrue(body.indexOf("</table>") < body.indexOf("</body>"), body);
		// month=Mai must give the same page as month=5.
		assertEquals(body, get("CreatePgfCalNew.whtml?year=2030&month=Mai", null, null)[2]);
		// WDCLASS with a query string runs the calendar class inside a page.
		page("kalender.whtml", "<WDCLASS>burger.pgfs.CreatePgfCalNew?year=2030&month=5&druck&farbe</WDCLASS>");
		assertTrue(get("kalender.whtml", null, null)[2].contains("10:00-11:30 Zahnärztin"));
		// Month 13 of 2029 must roll over to January 2030.
		assertEquals(get("CreatePgfCalNew.whtml?year=2030&month=1", null, null)[2],
				get("CreatePgfCalNew.whtml?year=2029&month=13", null, null)[2]);
	}

	@Test
	void redirPageAnswersWithLocation() throws Exception {
		page("weiter.redir", "HTTP/1.1 302 Location: /DRANODOR/ziel.txt?a=[$a$]\nRest");
		String[] r = get("weiter.redir?a=8", null, null);
		assertEquals("302", r[0]);
		assertTrue(r[1].endsWith("/DRANODOR/ziel.txt?a=8"), r[1]);
	}

	@Test
	void basicAuthThroughHtaccessAuthTableAndCustomer() throws Exception {
		// Three ways in: a user:password line in .htaccess, the auth table with a Base64 password
		// and its aktman, and a customer row in pgf_pk for the pgfuser/demo directory.
		page("geheim/.htaccess", "hans:wurst\n");
		page("geheim/wer.whtml", "[$username$]/[$aktman$]");
		page("pgfuser/demo/info.txt", "Kundenseite");
		sql("delete from auth where auth = 'erna'");
		sql("insert into auth (auth, passwd, dir, aktman) values ('erna', ?, '', 'nord')",
				java.util.Base64.getEncoder().encodeToString("ernas-pw".getBytes()));
		sql("delete from pgf_pk where kdnr = '4711'");
		sql("insert into pgf_pk (kdnr, passwort, man, name1) values ('4711', ?, 'demo', 'Kunde')", "kpass");
		// Counted first, so that at the end the checks can show they gave back every connection
		// they took.
		int connections = PgfsServer.connections();

		assertEquals("200", get("geheim/wer.whtml", "hans", "wurst")[0]);
		assertEquals("erna/nord", get("geheim/wer.whtml", "erna", "ernas-pw")[2]);
		assertEquals("Kundenseite", get("pgfuser/demo/info.txt", "4711", "kpass")[2]);
		assertEquals("401", get("geheim/wer.whtml", null, null)[0]);
		assertEquals("401", get("geheim/wer.whtml", "hans", "falsch")[0]);
		assertEquals("401", get("pgfuser/demo/info.txt", "4711", "falsch")[0]);
		assertEquals(0, PgfsServer.openFiles(".htaccess"));
		// Waits up to a second, since connections may close only after the response has been sent.
		for (int i = 0; i < 10 && PgfsServer.connections() > connections; i++)
			Thread.sleep(100);
		assertEquals(connections, PgfsServer.connections());
	}

	@Test
	void staticExportWithPdfIsLinked() throws Exception {
		page("rechnung.whtml", "<html><body><p>Rechnung [$rechnr$]</p></body></html>");
		// renderPdf=1 exports the page under a name made of aktman and rechnr; the body links the
		// HTML copy first and the PDF second, both in single-quoted href attributes.
		String body = get("rechnung.whtml?renderPdf=1&rechnr=77&aktman=sued", null, null)[2];
		Matcher m = Pattern.compile("href='([^']+)'").matcher(body);
		assertTrue(m.find(), body);
		assertTrue(m.group(1).endsWith("/DRANODOR/pgf/documents/rechNEW.sued.77.html"), body);
		assertTrue(PgfsServer.fetch(new URL(m.group(1)), null, null)[2].contains("Rechnung 77"));
		assertTrue(m.find(), body);
		assertTrue(PgfsServer.fetch(new URL(m.group(1)), null, null)[2].startsWith("%PDF"));
	}

	@Test
	void trafficIsLogged() throws Exception {
		page("verkehr.whtml", "12345");
		get("verkehr.whtml", null, null);
		// A common log format line whose last number is the body length, 5 bytes; the referer log
		// gets the Referer header that fetch always sends.
		assertTrue(last("/tmp/pgfs-traffic.log").matches("127\\.0\\.0\\.1 - - \\[.*\\] \"GET /verkehr.whtml HTTP/1.0\" 200 5"),
				last("/tmp/pgfs-traffic.log"));
		assertTrue(last("/tmp/pgfs-global-traffic.log").startsWith("localhost:127.0.0.1"));
		assertEquals("http://referer.example/start", last("/tmp/pgfs-referer.log"));
		// 21 bytes, to show that files sent without the parser are logged with their length too.
		page("verkehr.txt", "21 Bytes ohne Parser.");
		get("verkehr.txt", null, null);
		assertTrue(last("/tmp/pgfs-traffic.log").endsWith("\"GET /verkehr.txt HTTP/1.0\" 200 21"), last("/tmp/pgfs-traffic.log"));
	}

	private static String last(String file) throws Exception {
		// ISO-8859-1 reads any byte, so log lines with other bytes can't fail to decode.
		List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
		return lines.get(lines.size() - 1);
	}
}
