/*
 * Expands template files into an HTTP response. parseToOut reads the input in 65535-byte chunks as
 * ISO-8859-1 and copies files not named .whtml or .redir unchanged. For templates it substitutes
 * [$name$] and {$name$} variables from the shared WWWGets map. It also runs <WDxxx>...</WDxxx>
 * command blocks (queries, updates, encodings, scripts, class loading, connections) through
 * parseCommands, which calls checkCommand once per command name in a fixed order. <WDINCLUDE>
 * files are parsed by a nested Parser that shares out, gets, the connection and the servlet
 * objects. A <WDABORT> marker sets parserAbort, which stops later query commands and cuts the
 * output at the marker.
 */
package burger.pgfs;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class Parser {

	/**
	 * Used when a database connection already exists. The ErrorHandler is built on the same output
	 * stream, so error text goes into the page being produced.
	 */
	public Parser (FileInputStream bin, BufferedOutputStream out, WWWGets gets, Connection dbcon, Properties prop, ConfigDomParser setup, Debug debug) {
		debug.println("PARSER", "", "", "New      Parser:"+this+" gets:"+gets);
		this.gets = gets;
		this.bin = bin;
		this.out = out;
		this.dbcon = dbcon;
		this.prop = prop;
		this.errh = new ErrorHandler (this.out, setup, debug);
		this.setup = setup;
		this.debug = debug;
	}
	
	/**
	 * Variant without a connection, used for included files; the caller then hands over its
	 * connection through setConnection before parseToOut.
	 */
	public Parser (FileInputStream bin, BufferedOutputStream out, WWWGets gets, String requestedHostname ,Properties prop, ConfigDomParser setup, Debug debug) {
		debug.println("PARSER", "", "", "New      Parser:"+this+" gets:"+gets);
		this.gets = gets;
		this.bin = bin;
		this.out = out;
		this.prop = prop;
		this.errh = new ErrorHandler (this.out, setup, debug);
		this.requestedHostname = requestedHostname;
        this.setup = setup;
        this.debug = debug;
	}
	
	public void setServletResponse (HttpServletResponse response) {
		this.response = response;
	}
	public void setServletRequest (HttpServletRequest request) {
		this.request = request;
	}
	/**
	 * When true, parseToOut does not write the parsed text as the body; it sends a 302 status with
	 * a Location header taken from that text.
	 */
	public void setRedirRequired (boolean redirRequired) {
		this.redirRequired = redirRequired;
	}
	public void setResponseSent(boolean responseSent) {
		
		this.responseSent = responseSent;
	}
	public void setServletContext (ServletContext context) {
		this.context = context;
	}
	public void setOut (BufferedOutputStream out) {
		this.out = out;
	}
	public Connection getConnection () {
		return dbcon;
	}
	public void setConnection (Connection dbcon) {
		this.dbcon = dbcon;
	}
	public BufferedOutputStream getOut () {
		return out;
	}
	
	/**
	 * The error code lives in errh; checkCommand reads it after every query or update, and
	 * parseCommands closes out when it is set.
	 */
	public String getErrorcode () {
		return errh.getErrorcode ();
	}
	
	
	public void setErrorcode (String ecode) {
		errh.setErrorcode(ecode);
	}
	
	
	/**
	 * Cuts the text after a &lt;WDABORT&gt; marker and flags the parser as aborted.
	 */
	public String resultAbortcheck (String s) {
		// Example: "a<WDABORT>b" becomes "a<WDABORT>". The marker itself is kept so that
		// parseCommands can still find it and cut the text just before it.
		int apos = s.indexOf("<WDABORT>");
		if ( apos > -1 ) {
			s = s.substring(0, apos+"<WDABORT>".length());
			parserAbort = true;
			debug.println("PARSER", "", "", "parserAbort=true");
		}

		return s;
	}
	
	/**
	 * Replaces every &lt;command&gt;...&lt;/command&gt; block in s by the result of the command.
	 */
	private String checkCommand (String s, String command) {
		// Each pass takes the first open tag and the first close tag, treats the text between them
		// as the command body, and rebuilds the string as text-before + result + text-after. It
		// repeats while the open tag is still present. An open tag with no close tag after it
		// makes substring throw. Command names without a branch below, such as WDCHAT or WDGET,
		// keep res empty, so their blocks are simply removed.
		debug.println("PARSER1", "", "", "checkCommand:"+this);
		// Set only by WDPREPROCQUERY, so that [$..$] variables created by that query are
		// substituted again before returning.
		int calcReplace  = 0;
		String closeTxt = "</"+command+">";
		String openTxt  = "<"+command+">";
		String query    = "";
		String part1    = "";
		String part2    = "";
		String orig     = s;
		String ret      = s;
		String res      = "";
		String table    = "";
		String procedure = "";
		String function  = "";
		String procQuery = "" ;
		// A result that itself contains the same open tag is processed again on the next pass;
		// updates rewrite "<WD" to "<-WD" so their text cannot match.
		while (ret.indexOf(openTxt) != -1) {
			int opos  = ret.indexOf(openTxt);
			int cpos  = ret.indexOf(closeTxt);
			
			// Example: ret "A<WDSET>x=1</WDSET>B" gives part1 "A", query "x=1" and part2 "B".
			part1 = ret.substring(0, opos);
			part2 = ret.substring(cpos+closeTxt.length(),ret.length());
			query = ret.substring(opos+openTxt.length(), cpos);
			
			if ( ret.indexOf(openTxt) > -1 ) {
				debug.println("PARSER0", "query:<"+query+"> table:<"+table+">");
			}

			if ( openTxt.equals("<WDCLASS>") ) {
				// The string returned by ClassHandler.loadClass replaces the whole block.
				ClassHandler classHandler = new ClassHandler (query, out, dbcon, gets, setup, debug);
				res = classHandler.loadClass ();
			}
			
			if ( openTxt.equals("<WDCONNECT>") ) {
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				// Opens a fresh connection for the host stored in gets under requestedHost and
				// uses it for every later command in this parser. tmpcon and closecon remember it
				// so parseCommands can close it at the end or on abort.
				dbcon = new DBConnect(gets.get("requestedHost"), setup, debug).getConnection();
				tmpcon = dbcon;
				closecon = true;
			}
			
			if ( openTxt.equals("<WDDISCONNECT>") ) {
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				try {
					tmpcon.close();
				} catch (Exception e) {
					new ExceptionHandler(setup, debug).handle(e);
				}
			}
			
			if ( openTxt.equals("<WDSET>") ) {
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				res = "";
				// The split is at the first '=', so "a=b=c" sets a to "b=c"; a body without '='
				// makes substring throw.
				String variable = query.substring(0, query.indexOf("="));
				String value    = query.substring(query.indexOf("=")+1,query.length());
				gets.put(variable, value);				
			}
			
			// The query's text output replaces the block. It passes through resultAbortcheck so an
			// abort marker in the result blocks the remaining query commands.
			if ( openTxt.equals("<WDQUERY>") && ! parserAbort) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				if ( query.length() > 0 && ! parserAbort) {
					res = resultAbortcheck(queryHandler.executeQueryToString(query, errh, out));
					// Any error code left by the query discards the whole text processed so far.
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				debug.println("PARSER1", "", "", "gets2="+gets);
			}

			// Runs before variable-dependent commands. Its QueryHandler may define new variables,
			// so gets is taken back from it and calcReplace forces a final substitution.
			if ( openTxt.equals("<WDPREPROCQUERY>") && ! parserAbort) { 
				calcReplace = 1;
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER1", "", "", "COMMAND:"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				if ( query.length() > 0 ) { 
					res = resultAbortcheck(queryHandler.executeQueryToString(query, errh, out));
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				gets = queryHandler.getGets();
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDLISTQUERY>") && ! parserAbort) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				if ( query.length() > 0 ) {
					// List form of the query. Unlike the other query branches, it is not given the
					// output stream.
					res = resultAbortcheck(queryHandler.executeQueryToStringList(query, errh));
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				gets = queryHandler.getGets();
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			

			if ( openTxt.equals("<WDPOSTPROCQUERY>") && ! parserAbort) {
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				if ( query.length() > 0 ) {
					res = resultAbortcheck(queryHandler.executeQueryToString(query, errh, out));
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				gets = queryHandler.getGets();
				debug.println("PARSER1", "", "", "gets2="+gets);
			}

			if ( openTxt.equals("<WDPOSTPROCUPDATE>") && ! parserAbort) {
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND(WDUPDATE):"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				// Example: a body containing "<WDQUERY>" is executed as "<-WDQUERY>", so markup
				// inside the statement no longer matches any command tag.
				query = debug.replaceStr(query,"<WD", "<-WD");
				if ( query.length() > 0 ) {
					queryHandler.executeUpdate (query, errh);
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				// An update produces no text, so its block disappears from the page.
				res = "";
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				gets = queryHandler.getGets();
				debug.println("PARSER1", "", "", "gets2="+gets);
			}

			if ( openTxt.equals("<WDENCODE>") ) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				
				try {
					// Uses the charset named in urlEncoding. If encoding fails, res keeps whatever
					// it held before, which is empty on the first block.
					res = URLEncoder.encode (query,urlEncoding);
				} catch (Exception e) {
					new ExceptionHandler(setup, debug).handle(e);
				}
				
				
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDDECODE>") ) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				
				try {
					res = URLDecoder.decode (query, urlEncoding);
				} catch (Exception e) {
					new ExceptionHandler(setup, debug).handle(e);
				}
				
				
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDBASE64ENCODE>") ) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				
				Base64 tmp = new Base64();
				// getBytes and new String here use the platform default charset, not ISO-8859-1.
				res = new String(tmp.encode(query.getBytes()));
				
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDBASE64DECODE>") ) { 
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				
				Base64 tmp1 = new Base64();
				
				try {
					res = new String(tmp1.decode(query));
				} catch (Exception e) {
					// the previous result is kept
				}

				
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDUPDATE>") && ! parserAbort) {
				debug.println("PARSER1", "", "", "dbcon="+dbcon);
				debug.println("PARSER", "", "", "COMMAND(WDUPDATE):"+openTxt);
				QueryHandler queryHandler = new QueryHandler(out, dbcon, gets, setup, debug);
				query = debug.replaceStr(query,"<WD", "<-WD");
				if ( query.length() > 0 ) {
					queryHandler.executeUpdate (query, errh);
					if ( errh.getErrorcode() != "" ) {
						return "";
					}
				}
				res = "";
				debug.println("PARSER1", "", "", "res="+orig);
				debug.println("PARSER1", "", "", "gets1="+gets);
				gets = queryHandler.getGets();
				debug.println("PARSER1", "", "", "gets2="+gets);
			}
			
			if ( openTxt.equals("<WDEXEC>") ) { 
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				debug.println("PARSER", "", "", "query  :"+query);
				try {
					// The text before the block is written straight to out first, because
					// CGIHandler writes its own output directly to out. Clearing part1, res and
					// query afterwards leaves only the text after the block in ret, keeping the
					// output in page order.
					out.write(part1.getBytes("ISO-8859-1"));
				} catch (Exception e) {
					debug.println("ALL", "", "", "errorex:"+e);
					e.printStackTrace();
				}
				CGIHandler sh = new CGIHandler (out, dbcon, gets, query, prop, setup, debug);
				// WDEXEC passes null and runs even after an abort, while WDSCRIPT passes the body
				// and is skipped once parserAbort is set.
				sh.execute(null);

				query = "";
				res   = "";
				part1 = "";
			}

			if ( openTxt.equals("<WDSCRIPT>") && ! parserAbort) { 
				debug.println("PARSER", "", "", "COMMAND:"+openTxt);
				debug.println("PARSER", "", "", "query  :"+query);
				try {
					out.write(part1.getBytes("ISO-8859-1"));
				} catch (Exception e) {
					debug.println("ALL", "", "", "errorex:"+e);
					e.printStackTrace();
				}
				CGIHandler sh = new CGIHandler(out, dbcon, gets, query, prop, setup, debug);
				sh.execute(query);
				
				query = "";
				res   = "";
				part1 = "";
			}
			// Every rebuilt string is checked for an abort marker again, including markers brought
			// in by a result.
			ret = resultAbortcheck(part1+res+part2);
			debug.println("PARSER2", "", "", "part1   :"+part1);
			debug.println("PARSER2", "", "", "part2   :"+part2);
			debug.println("PARSER2", "", "", "query   :"+query);
		}
		if ( calcReplace != 0 ) {
			// a preprocessing query may have set new variables
			return replaceVars (ret,"[$", "$]");
		}
		else {
			return ret;
		}
	}
	
	/**
	 * Runs all template commands on s in their fixed order.
	 */
	private String parseCommands (String s) {
		// The order matters. WDCONNECT comes first so later commands use its connection. WDSET
		// runs before substitution so its values are visible. WDPREPROCQUERY runs before WDQUERY.
		// The abort check follows the list queries. WDDISCONNECT comes last. WDSETGLOBAL,
		// WDGETGLOBAL, WDPREPROC and the other names with no branch in checkCommand are only
		// stripped.
		debug.println("PARSER1", "", "", "parseCommands:"+s);
		String orig = s;
		s = checkCommand(s, "WDCONNECT");
		s = checkCommand(s, "WDSET");
		s = checkCommand(s, "WDCLASS");
		s = checkCommand(s, "WDCHAT");
		s = replaceVars (s,"[$", "$]");
		s = replaceVars (s,"{$", "$}");
		s = checkCommand(s, "WDPREPROCQUERY");
		
		
		s = checkCommand(s, "WDSETGLOBAL");
		s = checkCommand(s, "WDGETGLOBAL");
		s = checkCommand(s, "WDPREPROC");
		s = checkCommand(s, "WDQUERY");
		
		// After the main queries, a set error code closes the output stream; the remaining
		// commands still run on the text.
		if ( errh.getErrorcode() != "" ) {
			debug.println("PARSER", "ERRORCODE<>\"\"");
			try {
				out.close();
			} catch (Exception e) {
				// nix
			}
		}
		s = checkCommand(s, "WDLISTQUERY");
		
		// Example: "abc<WDABORT>rest" returns "abc". Any connection opened by WDCONNECT is closed
		// first, because the normal close at the end is skipped.
		int apos = s.indexOf("<WDABORT>");
		if ( apos > -1 ) {
			parserAbort = true;
			debug.println("PARSER", "", "", "parserAbort=true");
			
			if ( closecon == true ) {
				try {
					closecon = false;
					tmpcon.close();
				} catch (Exception e) {
					new ExceptionHandler(setup, debug).handle(e);
				}
			}
			debug.println("PARSER", "", "", " s.substring(0, apos):"+s.substring(0, apos));
			return s.substring(0, apos);
		}
		s = checkCommand(s, "WDENCODE");
		s = checkCommand(s, "WDBASE64ENCODE");
		s = checkCommand(s, "WDBASE64DECODE");
		s = checkCommand(s, "WDDECODE");
		s = checkCommand(s, "WDEXEC");
		s = checkCommand(s, "WDSCRIPT");
		s = checkCommand(s, "WDUPDATE");
		s = checkCommand(s, "WDINFO");
		s = checkCommand(s, "WDPROC");
		s = checkCommand(s, "WDGET");
		s = checkCommand(s, "WDPUT");
		s = checkCommand(s, "WDREAD");
		s = replaceVars (s,"[$", "$]");
		s = checkCommand(s, "WDCAM");
		s = checkCommand(s, "WDPOSTPROC");
		s = checkCommand(s, "WDPOSTPROCQUERY");
		s = checkCommand(s, "WDPOSTPROCUPDATE");
		s = checkCommand(s, "WDFINISHCLASS");
		s = checkCommand(s, "WDDISCONNECT");
		
		// Closes a connection that WDCONNECT opened and that no abort path has closed yet.
		if ( closecon == true ) {
			closecon = false;
			try {
				tmpcon.close();
			} catch (Exception e) {
				new ExceptionHandler(setup, debug).handle(e);
			}
		}

		return s;
	}
	
	/**
	 * Reads the input, parses templates (.whtml/.redir) and writes the result to out.
	 * @return the number of characters written, or -1 if an include aborted
	 */
	public int parseToOut () {
		// Template output lags one chunk behind. s holds the processed text of the previous chunk,
		// which is written at the start of the next one. The last value is written or turned into
		// a redirect after the loop.
		int cr = 0;

		byte[] b = new byte[65535]; 
		debug.println("PARSER parseToOut1", "", "", " out:"+out);
		String filePath = gets.get("filePath");
		debug.println("PARSER2", "", "", "filePath   :"+filePath);
		
		int total=0;
		String s = "";
		debug.println("PARSER", "", "", " -2) out:"+out);
		try {
			while ((cr = bin.read(b))!=-1) { // den File mit Ins Array 'b' einlesen...
				debug.println("PARSER", "", "", " buffer[0]:"+b[0]);
				debug.println("PARSER", "", "", " buffer[0]:"+Integer.toHexString(0x00ff & b[0]));

				debug.println("PARSER", "", "", " buffer[1]:"+b[1]);
				debug.println("PARSER", "", "", " buffer[1:"+Integer.toHexString(0x00ff & b[1]));

				debug.println("PARSER", "", "", " buffer[2]:"+b[2]);
				debug.println("PARSER", "", "", " buffer[2:"+Integer.toHexString(0x00ff & b[2]));

				debug.println("PARSER", "", "", " -1) out:"+out);
				
				String chunk = new String(b, 0, cr, "ISO-8859-1");
				
				debug.println("PARSER", "", "", " 1) ind:"+chunk.indexOf("<WDINCLUDE>")+" out:"+out);
				
				// The choice uses the fileName in gets. A missing name turns into the text "null"
				// and so is copied without parsing.
				if (!("" + gets.get("fileName")).endsWith(".whtml") && !("" + gets.get("fileName")).endsWith(".redir")) { // Parser off-mode
					
					debug.println("PARSER1", "", "", "no parsing required:"+ gets.get("fileName"));
                    out.write(b, 0, cr);
                    total += cr;
                } else {
					// Writes the previous chunk's result before handling this one. parserAbort
					// from that chunk ends the method here.
					out.write(s.getBytes("ISO-8859-1")); // the text of the chunk before
					total += s.length();
					if (parserAbort)
						return total;
					// Each include is handled in turn. Variables are replaced in the chunk, the
					// text before the tag is run through parseCommands and written, and then the
					// included file is parsed into the same output.
					while (chunk.indexOf("<WDINCLUDE>") > -1) {
						String inclFields = null;
						debug.println("PARSER", "", "", "2) <WDINCLUDE> at "+chunk.indexOf("<WDINCLUDE>"));
						
						chunk = replaceVars (chunk,"[$", "$]");
						debug.println("PARSER", "", "", "3) <WDINCLUDE> at "+chunk.indexOf("<WDINCLUDE>"));
						String tmp = null;

						tmp = chunk.substring(0, chunk.indexOf("<WDINCLUDE>"));

						tmp = parseCommands(tmp);
						debug.println("PARSER", "", "", "4) <WDINCLUDE> at "+chunk.indexOf("<WDINCLUDE>"));
						
						out.write(tmp.getBytes("ISO-8859-1"));
						if (parserAbort) {
							debug.println("PARSER", "parserAbort=true");
							return total;
						}
						total += tmp.length();
						// Example: "<WDINCLUDE>head.whtml?x=1</WDINCLUDE>rest" gives includeFile
						// "head.whtml", inclFields "x=1", and leaves "rest" as the chunk.
						String includeFile = chunk.substring(chunk.indexOf("<WDINCLUDE>")+"<WDINCLUDE>".length(),chunk.indexOf("</WDINCLUDE>"));
						chunk = chunk.substring(chunk.indexOf("</WDINCLUDE>")+"</WDINCLUDE>".length(),chunk.length());
						
						debug.println("PARSER", "", "", "INCLUDE:"+includeFile);
						if ( includeFile.indexOf("?") > -1 ) { // mögliche Variablen im HTML-include
							inclFields = includeFile.substring(includeFile.indexOf("?")+1,includeFile.length());
							includeFile = includeFile.substring(0,includeFile.indexOf("?"));
						}
					    // The path is filePath from gets with the include name appended. A missing
					    // file throws and ends up in the catch below.
					    FileInputStream in2 = new FileInputStream (filePath+includeFile);
						Parser p = new Parser(in2, out, gets, gets.get("requestedHost"), prop, setup, debug);
						// The nested parser gets redirects switched off, the same request,
						// response and connection, and the same gets, so variables set inside the
						// include stay visible here.
						p.setResponseSent(true);
						p.setRedirRequired(false);
						p.setServletRequest(request);
						p.setServletResponse(response);
						p.setConnection(dbcon);
						p.parseToOut();
						in2.close();
						// An abort inside the include also aborts this parser. The caller sees -1
						// instead of a character count.
						if (p.getAbort()) { // In include-Template wurde Aborted
								parserAbort = true;
								return -1;
							}
						debug.println("PARSER", "", "", "INCLUDE:"+includeFile);
					}

					// The text after the last include is parsed and kept in s until the next chunk
					// or the end.
					s = parseCommands(replaceVars (chunk,"[$", "$]"));
				}
			}

			
			debug.println("PARSER-DETAIL", "", "", "  tmp:"+ s);
			if ( s.length() > 0) {
				if ( redirRequired) {
					redirRequired = false;
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
					debug.println("PARSER-DETAIL", "", "", "1) to:"+s);
					// Drops the first three space-separated words, then cuts at the next space and
					// line feed. Example: "a b c /next.whtml more" becomes "/next.whtml".
					s = s.substring(s.indexOf(" ") + 1);
					debug.println("PARSER-DETAIL", "", "", "2) to:"+s);
					s = s.substring(s.indexOf(" ") + 1);
					debug.println("PARSER-DETAIL", "", "", "3) to:"+s);
					s = s.substring(s.indexOf(" ") + 1);
					debug.println("PARSER-DETAIL", "", "", "4) to:"+s);
					int posspace = s.indexOf(" ");
					debug.println("PARSER-DETAIL", "", "", "VERFICKTES LEEERZEICHEN bei:"+posspace);
					if ( posspace < s.length() && posspace > 0 ) {
						debug.println("PARSER-DETAIL", "", "", "schneide am verfickten leerzeichen ab bei:"+posspace);
						s = s.substring(0,posspace);
						debug.println("PARSER-DETAIL", "", "", "VERFICKTES LEEERZEICHEN abgeschnitten:"+s);
					}
					int posLf = s.indexOf("\n");
					debug.println("PARSER-DETAIL", "", "", "VERFICKTES LF bei:"+posLf);
					if ( posLf < s.length() && posLf > -1 ) {
						debug.println("PARSER-DETAIL", "", "", "schneide am verfickten LF ab bei:"+posLf);
						s = s.substring(0,posLf);
						debug.println("PARSER-DETAIL", "", "", "VERFICKTES LF abgeschnitten:"+s);
					}
					debug.println("PARSER-DETAIL", "", "", "5) to:"+s);
					response.setHeader("Location", s);
					response.flushBuffer();
					// The response is released after the flush, so includes created later by this
					// parser get null.
					response = null;
				}
				else {
					out.write(s.getBytes("ISO-8859-1"));
				}
			}
			// Since ISO-8859-1 maps each character to one byte, this character count equals the
			// bytes written, even when s went into a header.
			total += s.length();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out.write((""+e.getStackTrace()).getBytes());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
			return total;
	}

	/**
	 * Replaces single quotes by backticks and disarms template commands in a variable value.
	 */
	private String cleanVar (String var) {
		// Example: "it's <WDQUERY>" becomes "it`s <wdQUERY>". checkCommand matches only upper-case
		// tags, so a substituted value cannot start a command. The closing-tag replacement is
		// needed because "<WD" does not match "</WD".
		String ret = "";
		debug.println("CV", "", "", "var1:"+var);
		
		debug.println("CV", "", "", "index of 0x27:"+var.indexOf("'"));

		if ( var.indexOf("'") > -1 ) {
			debug.replaceStr(var, "'", "`");
		}
		if ( var.indexOf('\'') > -1 ) {
			var = var.replace('\'', '`');
		}
			
		ret = var.replaceAll("<WD","<wd");
		ret = ret.replaceAll("</WD","</wd");
		
		debug.println("PARSER9", "", "", "var:"+ret);
		
		return ret;
	}
	
	/**
	 * Replaces every open+name+close in s by the value of the variable name.
	 * Unknown variables are left in place.
	 */
	private String replaceVars (String s, String open, String close) {
		// Key extraction skips exactly two characters on each side, so both delimiters must be two
		// characters long, like "[$" and "$]". Example: with name=Bob, "Hi [$name$]!" gives key
		// "name", part1 "Hi " and part2 "!", producing "Hi Bob!".
		int flaga, flagb, nextofs,closeofs,lastofs,lc;
		String key     = "";
		String varname = "";
		String part1   = "";
		String part2   = "";
		lc = 0;
		
		if ( s.indexOf(open) == - 1 ) {
			return s;
		}
		
		// Runs while another open delimiter exists at or after lastofs. More than 10000 rounds end
		// in an ArithmeticException.
		for (flaga=flagb=1,lc=lastofs=nextofs=closeofs=0;s.indexOf(open,lastofs) > -1 ;) {
			if ( ++lc > 10000 ) {
				// deliberately throws to break an endless substitution
				int zero = 0;
				lc = zero / zero;
			}
			
			if ( lastofs == -1 ) {
				return s;
			}
			else if ( lastofs >= s.length()) {
				return s;
			}
			
			debug.println("PARSER5", "-1.....:lastofs:"+lastofs+" len:"+s.length()+" lc:"+lc);
			
			if ( lastofs > -1 ) {
				
                nextofs  = s.indexOf(open,lastofs);
				closeofs = s.indexOf(close,nextofs);
				
				debug.println("PARSER5", "open      :"+open);
				debug.println("PARSER5", "close     :"+close);
							
				debug.println("PARSER5", "nextofs   :"+nextofs);
				debug.println("PARSER5", "closeofs  :"+closeofs);
				debug.println("PARSER5", "lastofs   :"+lastofs);
				debug.println("PARSER5", "close-next:"+(nextofs+2-closeofs));
				debug.println("PARSER5", "s.length  :"+s.length());
	
				// A missing close delimiter stops substitution and returns the text with the rest
				// untouched.
				if ( closeofs <= 0 ) {
					debug.println("PARSER5", "UNBALANCED "+close+" closeofs  :"+closeofs);
					return s;
				}
				
				key      = s.substring(nextofs+2,closeofs);
				part1  = s.substring(0,nextofs);
				part2  = s.substring(closeofs+2,s.length());
				debug.println("PARSER5", "gets.get("+key+"):"+gets.get(key));
			}
			
			
			flaga = 1;
			if ( lastofs > -1 ) {
				if ( gets.get(key) != null) {
					// A variable whose value is its own placeholder would be replaced forever. It
					// becomes "[ABORT-IN-PARSER-name]" instead.
					if ( gets.get(key).equals(open+key+close) ) {
						key = "[ABORT-IN-PARSER-"+key+"]";
					}
					else {
						key  = gets.get(key);
					}
					flaga = 0;
				} else {
					// An unknown variable is put back unchanged; flaga stays 1 so the next search
					// starts one character later and skips it.
					key = open+key+close;
				}
			}

			key = cleanVar(key);

			s = part1+key+part2; 
			// a replaced value is scanned again, an unknown variable is skipped
			lastofs = s.indexOf(open,lastofs+flaga);
		}
		
		debug.println("PARSER5", "LEAVING replaceVars. s.length  :"+s.length());

		return s;
	}
	
	/**
	 * Read by the parent parser after an include to spread an abort upward.
	 */
	public boolean getAbort () {
		return parserAbort;
	}
	
	static String             Version       = "Parser-Class - Ver.:4.02";
	static String             Copyright     = "(c) by M.Example 1999-2010";
    /**
     * Shared with nested parsers and QueryHandlers. Query branches may replace it with the
     * handler's map.
     */
    private WWWGets           gets		    = null;
	/**
	 * Set by any <WDABORT>. Once true it blocks query, update and script commands and ends
	 * parseToOut early.
	 */
	private boolean			  parserAbort   = false;
    private Connection        dbcon         = null;
	private RandomAccessFile  in            = null;
	private BufferedOutputStream out             = null;
	private FileInputStream   bin           = null;
	private String            value         = null;
	private int               c             = 0;
	private int               braCount      = 0;
	private Properties        prop          = null;
	private String            dburl         = null;
	/**
	 * True only between WDCONNECT and the point where parseCommands closes tmpcon.
	 */
	private boolean           closecon      = false;
	private Connection        tmpcon        = null;
	private ErrorHandler      errh          = null;
	/**
	 * Charset name passed to URLEncoder and URLDecoder for WDENCODE and WDDECODE.
	 */
	private String            urlEncoding   = "Latin9";
	private String            requestedHostname = null;
	private HttpServletResponse response    = null;
	private HttpServletRequest request      = null;
	private ServletContext    context       = null;
	private boolean 		  responseSent  = false;
	private ConfigDomParser setup           = null;
	private Debug             debug         = null;
	private boolean           redirRequired = false;
	private String            brUser        = "";
	private String            brPass        = "";
	private String            fileName      = "";
	private String            filePath      = "";
}
