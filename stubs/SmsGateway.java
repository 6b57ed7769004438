/*
 * Stand-in for the paid SMS gateway that Msgsend calls (SMSsendURL in dranodor.xml).
 * It sends nothing: it receives the gateway request on this machine, prints the SMS it would
 * send and answers "OK". Start: java stubs/SmsGateway.java [port, default 8099]
 */
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sms", exchange -> {
			Map<String, String> p = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			System.out.println("SMS an +" + p.get("land") + " " + p.get("netz") + "/" + p.get("handynr")
					+ " von " + p.get("absender") + " (Firma " + p.get("firmenid") + "): " + p.get("message"));
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("SMS gateway stand-in on http://localhost:" + port + "/sms");
	}
}
