/*
 * Sends one message, either as email through JavaMail or as an SMS through an HTTP gateway, driven
 * by command-line style options. main parses the options and asks on standard input for a missing
 * recipient, subject or body. It then takes the mail path or the SMS path. start adapts a web
 * request: it turns request parameters into an option array and calls main. Before that it stores
 * the caller's configuration in the static setup field, so main reuses it instead of loading its
 * own file. readBody supplies the mail body when no -X text was given.
 */
package burger.pgfs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Msgsend {

	/**
	 * Shared between start and main; once start has set it, main skips loading the default
	 * configuration file.
	 */
	static ConfigDomParser setup;

	/**
	 * Each option that takes a value consumes the next argument through ++i. -n takes none and is
	 * skipped, which lets start fill unused slots with "-n". The first argument not starting with
	 * a dash, or the one after "--", ends parsing and becomes the recipient.
	 */
	public static void main(String[] args) {
		String hostKey = "";
		String mailSubject = null, to = null;
		int i = 0;
		String host = null;
		String tprot = null;
		String from = null;
		String subject = null;
		String cc = null;
		String bcc = null;
		String mailhost = "mail.sender.example";
		String mailer = "msgsend";
		boolean debug = false;
		boolean msg_from_command_line = false;
		String attach = null;
		String contentType = null;
		String replyTo = null;
		String msg = "";
		String sms = null;
		String url = null;
		String id = null;
		String configFile = null;
		String user = null;
		String password = null;

		// One reader on standard input serves the recipient prompt, then the subject prompt, then
		// readBody, in that order.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));


		String propsConfigFile = "dranodor.xml";

		System.out.println(version + " Servlet: pgfconfig:" + propsConfigFile);

		// Loaded only when no configuration was passed in through start.
		if (setup == null)
			setup = new ConfigDomParser(propsConfigFile);
		Debug debObj = new Debug(setup);
		debObj.println("PGFS", "setup:" + setup);

		debObj.println("PGFS", "setup:" + setup);

		for (i = 0; i < args.length; i++) {
			if (args[i].equals("-T"))
				tprot = args[++i];
			else if (args[i].equals("-H"))
				host = args[++i];
			else if (args[i].equals("-U"))
				user = args[++i];
			else if (args[i].equals("-P"))
				password = args[++i];
			else if (args[i].equals("-M"))
				mailhost = args[++i];
			else if (args[i].equals("-a"))
				attach = args[++i];
			else if (args[i].equals("-s"))
				subject = args[++i];
			else if (args[i].equals("-o"))
				from = args[++i];
			else if (args[i].equals("-c"))
				cc = args[++i];
			else if (args[i].equals("-b"))
				bcc = args[++i];
			else if (args[i].equals("-L"))
				url = args[++i];
			else if (args[i].equals("-n"))
				;
			else if (args[i].equals("-S"))
				sms = "yes";
			else if (args[i].equals("-i"))
				id = args[++i];
			else if (args[i].equals("-C"))
				contentType = args[++i];
			else if (args[i].equals("-F"))
				configFile = args[++i];
			else if (args[i].equals("-u"))
				url = args[++i];
			else if (args[i].equals("-d"))
				debug = true;
			else if (args[i].equals("-X")) {
				msg_from_command_line = true;
				msg = args[++i];
			} else if (args[i].equals("--")) {
				i++;
				break;
			} else if (args[i].startsWith("-")) {
				System.out.println("Error at " + args[i]);
				System.out
						.println("Usage: msgsend [[-L store-url] | [-T prot] [-H host] [-U user] [-P passwd]]");
				System.out
						.println("\t[-s subject] [-o from-address] [-c cc-addresses] [-b bcc-addresses]");
				System.out
						.println("\t[-S] (send as SMS) [-u URL] [-i ID] [-X \"message\"]");
				System.out.println("\t[-C contentType] [-F config-file]");
				System.out
						.println("\t[-M transport-host] [-a attach-file] [-d] [address]");
				if (setup == null)
					System.exit(1);
			} else
				break;
		}
		// Example: for "-s Hi -X text someone@x" the loop stops at index 4, so to is someone@x.
		// With no argument left, the recipient is read from standard input.
		if (i < args.length) {
			to = args[i];
			debObj.println("MSG", "1) [" + i + "]: " + to);
		} else {
			debObj.println("MSG", "To: ");
			System.out.flush();
			try {
				to = in.readLine();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A subject from -s is used as is; otherwise one line is read from standard input.
		if (subject == null) {
			debObj.println("MSG", "Subject: ");
			System.out.print("Subject: ");
			try {
				System.out.flush();
				mailSubject = in.readLine();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			debObj.println("MSG", "Subject: ");
			mailSubject = subject;
		}

		// The SMS path runs only when -S was given and a recipient exists; every other case builds
		// and sends an email.
		if (sms == null || to == null) {
			try {
				Properties props = System.getProperties();
				// System.getProperties returns the JVM-wide properties, so mail.smtp.host stays
				// set there for later sessions in the same process.
				if (mailhost != null)
					props.put("mail.smtp.host", mailhost);
				Session session = Session.getInstance(props, null);
				if (debug)
					session.setDebug(true);
				Message msgg = new MimeMessage(session);
				// Without -o the sender falls back to JavaMail's default address for the session.
				if (from != null)
					msgg.setFrom(new InternetAddress(from));
				else
					msgg.setFrom();
				// With strict set to false, parse accepts a comma-separated list of addresses; the
				// same holds for cc and bcc.
				msgg.setRecipients(Message.RecipientType.TO, InternetAddress
						.parse(to, false));
				if (cc != null)
					msgg.setRecipients(Message.RecipientType.CC, InternetAddress
							.parse(cc, false));
				if (bcc != null)
					msgg.setRecipients(Message.RecipientType.BCC,
							InternetAddress.parse(bcc, false));
				msgg.setSubject(mailSubject);
				String text = "";
				// Text given with -X is wrapped in newlines; otherwise the body is read from
				// standard input until end of stream.
				if (!msg_from_command_line)
					text = readBody(in);
				if (msg_from_command_line)
					text = "\n" + msg + "\n";
				debObj.println("MSG", "message:" + msg);
				// With an attachment the message becomes multipart, with the file part first and
				// the text part second. A -C content type is set on both parts.
				if (attach != null) {
					MimeBodyPart mbp1 = new MimeBodyPart();
					MimeBodyPart mbp2 = new MimeBodyPart();
					mbp2.setText(text);
					mbp1.attachFile(attach);
					MimeMultipart mp = new MimeMultipart();
					if (contentType != null) {
						mbp1.setHeader("Content-Type", contentType);
						mbp2.setHeader("Content-Type", contentType);
					}
					mp.addBodyPart(mbp1);
					mp.addBodyPart(mbp2);
					debObj.println("MSG", "mbp1.type:" + mbp1.getContentType());
					debObj.println("MSG", "mbp2.type:" + mbp2.getContentType());
					msgg.setContent(mp);
				} else
					msgg.setText(text);
				msgg.setHeader("X-Mailer", mailer);
				msgg.setSentDate(new Date());
				debObj.println("MSG", "try to send");
				Transport.send(msgg);
				debObj.println("MSG", "mail was sent");

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Only the -X text goes out by SMS. It is cut to 160 characters before URL
				// encoding, so the encoded parameter can be longer than 160.
				String txt = msg;
				if (txt.length() > 160)
					txt = txt.substring(0, 160);
				txt = URLEncoder.encode(txt, "UTF-8");
				// A gateway setting given on the command line wins; each missing one is read from
				// the configuration.
				if (url == null)
					url = setup.getParm(hostKey, "SMSsendURL");
				if (id == null)
					id = setup.getParm(hostKey, "SMSsendID");
				if (password == null)
					password = setup.getParm(hostKey, "SMSsendPW");
				if (user == null)
					user = setup.getParm(hostKey, "SMSsendUSER");
				if (replyTo == null)
					replyTo = setup.getParm(hostKey, "SMSsender");
				String absender = URLEncoder.encode(replyTo, "UTF-8");
				// The number is looked up in the configuration under "SMS" plus the recipient. Its
				// first four characters become net and the rest handynr, e.g. 01711234567 gives
				// net 0171 and handynr 1234567.
				String nr = setup.getParm(hostKey, "SMS" + to);
				String net = nr.substring(0, 4);
				String handynr = nr.substring(4, nr.length());
				debObj
						.println("MSG", "Sending MSG via SMS to net:" + net
								+ " nr:" + handynr);

				String smsUrl = url + "?land=49&netz=" + net + "&handynr="
						+ handynr + "&message=" + txt + "&username=" + user
						+ "&passwort=" + password + "&firmenid=" + id
						+ "&absender=" + absender + "&tarif=1";
				// the full request URL carries the password, so only the base URL is logged
				debObj.println("MSG", "using url:" + url);

				URL x = new URL(smsUrl);

				// Fetching the content sends the GET request. A Closeable result, such as a
				// stream, is closed so the connection is released.
				Object obj = x.getContent();
				if (obj instanceof Closeable)
					((Closeable) obj).close();

				debObj.println("MSG", "Sending MSG via SMS done");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a fixed 25-slot argument array in the order main expects. It holds mailhost, subject,
	 * from and message with defaults, then bcc, cc and attach, each replaced by a "-n" pair when
	 * empty. Then come a debug flag, the SMS options or nine "-n" fillers, and the recipient last.
	 * main runs only when a send parameter is present, and the result is always an empty string.
	 */
	public static String start(OutputStream out, Connection conn, WWWGets gets,
			ConfigDomParser setup, Debug debug) {
		Msgsend.setup = setup;
		String requestedHost = gets.get("requestedHost");

		String[] sa = new String[25];


		sa[0] = "-M";
		sa[1] = gets.get("mailhost");
		if (sa[1] == null)
			sa[1] = "mail.sender.example";
		sa[2] = "-s";
		sa[3] = gets.get("subject");
		if (sa[3] == null)
			sa[3] = "TEST";
		sa[4] = "-o";
		sa[5] = gets.get("from");
		if (sa[5] == null)
			sa[5] = "msgsend@sender.example";

		sa[6] = "-X";
		sa[7] = gets.get("msg");
		// msg1 and msg2 are appended on their own lines; the fallback text applies when sa[7] is
		// still null after that.
		if (gets.get("msg1") != null)
			sa[7] = sa[7] + "\n" + gets.get("msg1");

		if (gets.get("msg2") != null)
			sa[7] = sa[7] + "\n" + gets.get("msg2");

		if (sa[7] == null)
			sa[7] = "Empty Message";

		sa[8] = "-b";
		sa[9] = gets.get("bcc");
		if (sa[9] == null || sa[9].equals(""))
			sa[8] = sa[9] = "-n";
		sa[10] = "-c";
		sa[11] = gets.get("cc");
		if (sa[11] == null || sa[11].equals(""))
			sa[10] = sa[11] = "-n";
		sa[12] = "-a";
		sa[13] = gets.get("attach");
		if (sa[13] == null || sa[13].equals(""))
			sa[12] = sa[13] = "-n";
		sa[14] = "-n";
		if (gets.get("debug") != null)
			sa[14] = "-d";

		// Gateway settings are read from the configuration for the requested host and passed to
		// main as explicit options.
		sa[15] = gets.get("sms");
		if (sa[15] != null) {
			sa[15] = "-S";

			sa[16] = "-u";
			sa[17] = setup.getParm(requestedHost, "SMSsendURL");
			sa[18] = "-i";
			sa[19] = setup.getParm(requestedHost, "SMSsendID");
			sa[20] = "-P";
			sa[21] = setup.getParm(requestedHost, "SMSsendPW");
			sa[22] = "-U";
			sa[23] = setup.getParm(requestedHost, "SMSsendUSER");
		} else {
			sa[15] = "-n";
			sa[16] = "-n";
			sa[17] = "-n";
			sa[18] = "-n";
			sa[19] = "-n";
			sa[20] = "-n";
			sa[21] = "-n";
			sa[22] = "-n";
			sa[23] = "-n";
		}
		// Kept last so that main's loop stops at it and takes it as the recipient.
		sa[24] = gets.get("to");
		if (sa[24] == null)
			sa[24] = "user@recipient.example";

		if (gets.get("send") != null)
			Msgsend.main(sa);
		return "";
	}

	/**
	 * Each line is appended with "\n", whatever terminator it had, and an empty stream yields an
	 * empty string. It reads until end of stream, so on interactive input it waits until that
	 * input ends.
	 */
	public static String readBody(BufferedReader in) throws IOException {
		StringBuffer sb = new StringBuffer();

		String line;
		while ((line = in.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Printed at the start of main.
	 */
	static String version = "Msgsend  1.2 (c) by J.Doe 2006/2011 13.Jan.2011 09:40";
}
