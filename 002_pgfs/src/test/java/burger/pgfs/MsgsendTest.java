/*
 * Checks that Msgsend sends mail and SMS, both from a page's WDCLASS tag and from the command
 * line. A GreenMail SMTP server is started before and stopped after each test, and mail.smtp.port
 * is pointed at it. The SMS test answers the gateway with a JDK HttpServer on localhost:8099 and
 * keeps the query of the one request it gets.
 */
package burger.pgfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

class MsgsendTest {
	private final GreenMail mail = new GreenMail(ServerSetupTest.SMTP);

	@BeforeEach
	void startMailHost() {
		mail.start();
		// A system property of this JVM only; the command-line test passes the port to its child
		// process with -D.
		System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
	}

	@AfterEach
	void stopMailHost() {
		mail.stop();
	}

	@Test
	void pageSendsMail() throws Exception {
		PgfsServer.page("mail.whtml", "<WDSET>mailhost=localhost</WDSET><WDCLASS>burger.pgfs.Msgsend</WDCLASS>");
		// send=1 makes the page send; the plus signs in msg must arrive as spaces in the body.
		PgfsServer.get("mail.whtml?to=kunde@empfang.example&from=web@pgfs.example&subject=Termin"
				+ "&msg=Morgen+10+Uhr&send=1", null, null);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Termin", received[0].getSubject());
		assertEquals("kunde@empfang.example", received[0].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(received[0]).contains("Morgen 10 Uhr"));
	}

	@Test
	void pageSendsSmsThroughTheConfiguredGateway() throws Exception {
		// Capacity one: the handler, on the server's thread, hands over the single expected query,
		// and poll waits up to ten seconds for it.
		BlockingQueue<String> requests = new ArrayBlockingQueue<String>(1);
		// A fixed port: HttpServer.create fails with a bind error if another process already holds
		// 8099.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 8099), 0);
		gateway.createContext("/sms", exchange -> {
			requests.add(exchange.getRequestURI().getRawQuery());
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			// -1 as length means the answer has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		gateway.start();
		try {
			PgfsServer.page("sms.whtml", "<WDCLASS>burger.pgfs.Msgsend</WDCLASS>");
			PgfsServer.get("sms.whtml?to=tester&msg=Hallo&sms=1&send=1", null, null);
			String query = requests.poll(10, TimeUnit.SECONDS);
			// The recipient tester must reach the gateway as land, netz and handynr values,
			// followed by the message and username pgfs.
			assertTrue(query.startsWith("land=49&netz=0171&handynr=1234567&message=Hallo&username=pgfs"), query);
		} finally {
			gateway.stop(0);
		}
	}

	@Test
	void commandLineSendsMail() throws Exception {
		// Starts the server first, because that copies the webapp whose WEB-INF becomes the
		// child's working directory.
		PgfsServer.port();
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"-Dmail.smtp.port=" + ServerSetupTest.SMTP.getPort(), "burger.pgfs.Msgsend",
				"-M", "localhost", "-s", "Kommando", "-o", "cli@pgfs.example", "-X", "Zeile", "an@empfang.example")
				.directory(PgfsServer.WEBAPP.resolve("WEB-INF").toFile()).inheritIO().start();
		// An exit status of 0 is required before the mail is checked.
		assertEquals(0, p.waitFor());
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Kommando", received[0].getSubject());
		assertEquals("an@empfang.example", received[0].getAllRecipients()[0].toString());
	}
}
