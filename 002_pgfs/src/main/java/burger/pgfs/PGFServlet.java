/*
 * Serves template files from a configured directory. Each GET loads the configuration, turns the
 * query string and request details into a WWWGets parameter set, and resolves the path info to a
 * file that must lie under the base directory. Once Auth accepts the request, that file goes to
 * Parser together with a database connection. Parsed output normally goes to the response; with
 * staticOut or renderPdf it goes to an HTML file under documents, optionally rendered to PDF, and
 * the response shows links to the written files. The response stream, the input file and the
 * connection are closed in the finally block.
 */
package burger.pgfs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PGFServlet extends HttpServlet {

	public ScriptExecutor sc;

	public ConfigDomParser setup;


	public OutputStream out;

	/**
	 * Size in bytes of the buffer placed in front of the response output stream.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 10240;


	/**
	 * Synchronized, so requests on this instance run one at a time; setup and debug are instance
	 * fields reassigned on every call.
	 */
	protected synchronized void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// A new ConfigDomParser and Debug are built from this file on every request.
		String realPath = getServletContext().getRealPath("/WEB-INF/dranodor.xml");
		 
		System.out.println(version + " Servlet: pgfconfig:" + realPath);

		setup = new ConfigDomParser(realPath);
		debug = new Debug(setup);

		debug.println("PGFS","", "", "setup:" + setup);

		debug.println("PGFS","","", "setup:" + setup);



		// Base directory for documents: the web application root plus the configured filePath.
		String filePath = getServletContext().getRealPath("/")
				+ setup.getParm("filePath");
		
		debug.println("PGFS","","", "filePath:" + filePath);
		

		String docName = request.getPathInfo();
		String queryString = request.getQueryString();
		WWWGets gets = new WWWGets(setup, debug);
		String str = queryString;
		String key = "";
		String value = "";
		if (str != null) {
			debug.println("PGP7","","", "str(a):" + str);
			// A trailing slash is dropped so it does not end up in the last value.
			if (str.endsWith("/"))
				str = str.substring(0, str.length() - 1);
			// a parameter without a value gets an empty one
			str = str.replaceAll("(^|&)([^&=]+)(?=&|$)", "$1$2=");
			debug.println("PGP7","","", "str(b):" + str);
			// Each pass takes the text up to the first = as the key and the text up to the next &
			// as the value. Example: "a=1&b" becomes "a=1&b=", which yields a=1 and then b with an
			// empty value. A value may itself contain =, because the key always ends at the first
			// =.
			while (str.length() > 0 && str.indexOf("=") != -1) {
				debug.println("PGP7","","", "str(c):" + str);
				key = str.substring(0, str.indexOf("="));
				if (str.indexOf("&") > -1) {
					value = str.substring(str.indexOf("=") + 1, str
							.indexOf("&"));
					str = str.substring(str.indexOf("&") + 1, str.length());
				} else {
					value = str.substring(str.indexOf("=") + 1, str.length());
					str = "";
				}

				try {
					debug.println("PGP7","","", "key:" + key);
					key = key.replace('+', ' ');
					key = URLDecoder.decode(key);
					debug.println("PGP7","","", "value:" + value);
					value = value.replace('+', ' ');
					value = URLDecoder.decode(value);

				} catch (Exception ex) {
					// If decoding fails, the exception is handled and the pair is still stored as
					// far as it was decoded.
					new ExceptionHandler(setup, debug).handle(ex);
				}
				gets.put(key, value);
			}
		}
		debug.println("PGP7","","", "END.... Str:" + str);

		// These entries are put after the query pairs, so for these keys the servlet's own values
		// are the last ones put.
		gets.put("filePath", filePath);
		gets.put("fileName", docName);

		// Placeholders for the two host entries; the real remote host and server name replace them
		// below.
		gets.put("requestedHost", "localhost");
		gets.put("remoteHostname", "localhost");
		
		gets.put("req_ContextPath", request.getContextPath());
		gets.put("req_PathInfo", request.getPathInfo());
		gets.put("req_RequestURI", request.getRequestURI());
		gets.put("req_RequestURL", "" + request.getRequestURL());
		gets.put("req_ServletPath", request.getServletPath());
		gets.put("req_ServerName", request.getServerName());
		gets.put("req_ServerPort", "" + request.getServerPort());

				
		String remoteHostname = request.getRemoteHost();
		
		gets.put("remoteHostname", remoteHostname);

		String requestedHost = request.getServerName();
		gets.put("requestedHost", requestedHost);


		if (docName == null) {
			debug.println("PGFS","","", "Filename ist empty:"
					+ filePath + docName);
			response.sendError(HttpServletResponse.SC_NOT_FOUND,
					"Zugriff auf / ist nicht erlaubt!");
			return;
		} else {
			// Example: with base /app/pgf and path info /../WEB-INF/dranodor.xml, the canonical
			// file is /app/WEB-INF/dranodor.xml. That lies outside the base, so the request gets a
			// 404.
			File file = new File(filePath, URLDecoder.decode(docName, "UTF-8"));

			if (!isInside(new File(filePath), file)) {
				debug.println("PGFS","","", "File outside filePath:"
						+ filePath + docName);
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"File Not Found:" + docName);
				return;
			}

			if (!file.exists()) {
				debug.println("PGFS","","", "File Not Found:"
						+ filePath + docName + "(name:" + docName + ")");
				file = new File(filePath, URLDecoder.decode(docName, "UTF-8"));
				if (!file.exists()) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND,
							"File Not Found:" + filePath + docName + "(name:"
									+ docName + ")");
					return;
				} else
				  docName = "/pgf/" + docName;
			}
			// The type comes from the servlet context's mapping for the name's extension, or
			// text/html when unknown. A mapped type of "redirect" switches the parser to redirect
			// mode further down.
			String contentType = getServletContext().getMimeType(docName);
			if (contentType == null)
				contentType = "text/html";

		
		OutputStream output = null;
		BufferedOutputStream boutput=null;
		FileInputStream in = null;
		Socket s = null;
		Connection conn=null;

		try {
			in = new FileInputStream(file);
			
			
			s = new Socket();

			Properties props = null;

			props = System.getProperties();

			// reset discards any buffered output and headers before the type and encoding are set.
			response.reset();
			

			debug.println("PGP8","","", "contentType:" + contentType);

			response.setContentType(contentType);

			response.setHeader("pragma", "no-cache");
			response.setCharacterEncoding("ISO-8859-1");

			output = response.getOutputStream();
			boutput= new BufferedOutputStream(output, DEFAULT_BUFFER_SIZE);
			
			
		
		
			String staticOut= gets.get("staticOut");
			// The flag is accepted under the key "renderPdf;" as well as "renderPdf", and the
			// first one takes precedence.
			String renderPdf= gets.get("renderPdf;");
			if(renderPdf==null)
				renderPdf= gets.get("renderPdf");
			Parser pars = new Parser(in, boutput, gets, request.getRemoteHost(),
					props, setup, debug);
			pars.setServletResponse(response);
			pars.setServletRequest(request);
			pars.setServletContext(this.getServletContext());
			// The connection is chosen by the requested host and given to the parser; it is closed
			// in the finally block.
			DBConnect dbConnect= new DBConnect(gets.get("requestedHost"), setup, debug);
			conn=dbConnect.getConnection();
			pars.setConnection(conn);
			Auth auth = new Auth(gets,conn,request,response,setup,debug);
			// Parsing happens only when authorization passes. Otherwise the static and PDF flags
			// are cleared, so no files are written and no link page is produced.
			if(auth.checkAuth()) {	
			
				QueryHandler queryHandler = new QueryHandler(pars.getConnection(),gets, setup, debug);
				ErrorHandler errorHandler = new ErrorHandler(pars.getConnection(),gets, setup, debug);
				// Runs only when a username parameter is present; the query gets the response
				// buffer as its output, before parsing starts.
				String aktmanSetString = "select aktman ('"+escapeSql(gets.get("username"))+"') as aktman from auth;";
				
				if(gets.get("username")!=null)
					try {
						queryHandler.executeQueryToString(aktmanSetString, errorHandler, boutput);
					} catch (Exception e) {
						e.printStackTrace();
					}
				debug.println("PGFS","","", "extension:" + contentType);
				
				if(contentType.equals("redirect")) {
					debug.println("PGFS","","", "redir-extension found:" + contentType );
					pars.setRedirRequired(true);
				}
								
				// Sends parser output to filePath +
				// "pgf/documents/rechNEW.<aktman>.<rechnr>.html", e.g. aktman 7 and rechnr 42 give
				// rechNEW.7.42.html. The path must stay inside the base directory, or an
				// IOException aborts the request.
				if(staticOut != null || renderPdf != null) {
					staticOut = filePath + "pgf" +	
					 			   "/documents/"  +
					 			   "rechNEW." +  
					 			   gets.get("aktman")+"." +
									gets.get("rechnr") + "." +
									"html"; 
					File staticFile = new File(staticOut);
					if (!isInside(new File(filePath), staticFile))
						throw new IOException("Invalid output file:" + staticOut);
					FileOutputStream staticStream = 
						new FileOutputStream(staticFile);
					BufferedOutputStream outBuff = 
						new BufferedOutputStream(staticStream);
					debug.println("PGFS STATIC-OUT","","", "output to:" + staticOut );
					pars.setOut(outBuff);
					
				}
				
				debug.println("FileServlet","","", "out:" + boutput);								
				// parseToOut runs here as an argument, so the page is parsed and written before
				// the traffic entry is logged.
				new TrafficLog(setup, debug).log(docName, requestedHost, remoteHostname,
						pars.parseToOut(), request.getHeader("Referer"));
				pars.getOut().flush();
				// Only the file stream is closed here; the response stream is closed in the
				// finally block.
				if (staticOut != null)
					pars.getOut().close();
				
			}
			else
				staticOut = renderPdf = null;
			String fname=null;
			
			debug.println("PARSER","","", " renderPdf:" + renderPdf + " renderPdf!="+null+":"+(renderPdf!=null));

			
			if(renderPdf!=null) {
				fname=staticOut;
				debug.println("PARSER","","", " RENDER the document:"+ docName);
				// The last four characters, "html", are replaced, so rechNEW.7.42.html becomes
				// rechNEW.7.42.pdf. A render failure is only printed, and the link page is still
				// written.
				String fnamePDF = staticOut.substring(0,staticOut.length()-4);
				fnamePDF += "pdf";
				staticOut = fnamePDF;
		
				try {
					debug.println("PARSER","","", " RENDER staticIn    :"+ fname);
					debug.println("PARSER","","", " RENDER staticOut   :"+ fnamePDF);
					Html2pdf tx = new Html2pdf( "file:"+fname, 
												fnamePDF);
					tx.doRender();
					
				} catch (Exception e) {
					e.printStackTrace();
					
				}
			}
			
			if ((staticOut!=null))  {
				debug.println("PARSER","","", " RENDER 1) staticOut   :"+ staticOut);

				
				response.setHeader("Content-Type", "text/html");
				output = response.getOutputStream();
				boutput= new BufferedOutputStream(output, DEFAULT_BUFFER_SIZE);
				boutput.write("Static export OK<BR><ht>".getBytes());
				debug.println("PARSER","","", " RENDER 2) staticOut   :"+ staticOut);
				debug.println("PARSER","","", " RENDER 2) staticIn    :"+ fname);
				debug.println("PARSER","","", " RENDER 2) filePath    :"+ filePath);
				if(fname!=null)
					fname= fname.replaceFirst(Pattern.quote(filePath), "");
				staticOut= staticOut.replaceFirst(Pattern.quote(filePath), "");						
	
				debug.println("PARSER","","", " RENDER 3) staticOut   :"+ staticOut);
				
				String l = gets.get("requestedHost")+":"+ request.getServerPort()
				+"/";
				
				debug.println("PARSER","","", " RENDER 4) staticOut   :"+ staticOut);
				debug.println("PARSER","","", " RENDER 4) staticIn    :"+ fname);
				if(fname!=null)
				  	boutput.write(("<A href='" +"http://"+
								  l +
								  "DRANODOR/"+fname +
								  "'>" + l+"DRANODOR/"+fname+"</A><br>").getBytes());		
				
				boutput.write(("<A href='" +"http://"+
								  l +
								  "DRANODOR/"+staticOut +
								  "'>" + l+"DRANODOR/"+staticOut+"</A><br>").getBytes());					
				
			}

			
			boutput.flush();
		} finally {
			// Each resource is closed separately through close, which only prints an IOException,
			// so one failure does not stop the others from being closed.
			close(boutput);
			close(in);
			close(s);
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
			
		}
	}

	// doubles single quotes so the value stays inside the SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is added to the
	 * prefix so that a sibling like /app/pgf2 is not taken as inside /app/pgf; the base itself
	 * also counts as inside.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	private static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}         
		}
	}
	/**
	 * Reassigned in each doGet from the freshly loaded configuration.
	 */
	private Debug debug = null;
	private String version = "PGFServlet 1.3 (c) by J.Doe 2009/2011 02.Feb.2011 20:00";
}
