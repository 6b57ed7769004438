package burger.pgfs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;

import org.w3c.dom.Document;

/**
 * Executes SQL-Scripts through Batch on a DB.<br>
 */
public class ScriptExecutor {

	/**
	 * The main method. Calls the constructor with the following parameters:
	 * <ol>
	 * <li>The configuration file name/path</li>
	 * <li>The PostgreSQL server URL</li>
	 * <li>The module (SQL) scripts file</li>
	 * <li>The newline required for the end of a script
	 * </ol>
	 * @param argv
	 *            The commandline parameters:
	 */
	public static void main(String argv[]) throws FileNotFoundException {
		System.out.println(version);
		System.out.println("===========================================");
		System.out
				.println("[config] [host] [script] [;newline required (N/Y)]");
		// All four arguments are required; fewer throw ArrayIndexOutOfBoundsException. The fourth
		// must be exactly Y to read a separator line after each statement.
		ScriptExecutor me = new ScriptExecutor(argv[0], argv[1], argv[2], argv[3]);
		System.out.println("se:" + me);
	}

	private Debug debug = null;
	private Document doc = null;
	public static boolean DEBUG = false;
	public ConfigDomParser setup = null; 

	public static String version = "ScriptExecutor - V1.0d (c) by J.Doe 2010/2011 Fel.06 06:40";
	/**
	 * Static, so messages accumulate across every ScriptExecutor in the JVM until something resets
	 * it.
	 */
	public static String result = "";


	/**
	 * Install one script into one datebase
	 * 
	 * @param cis The config stream
	 * @param host The DB host
	 * @param sis The stream of the SQL script
	 * @param newlineRequired "Y" if a line must follow each statement
	 */
	public ScriptExecutor(InputStream cis, String host,InputStream  sis, String newlineRequired) {
		
			System.out.println(version);
			setup = new ConfigDomParser(cis);
			debug = new Debug(setup);
			debug.println("SE", "", "","setup:" + setup);
			debug.println("SE", "", "","setup:" + setup);
			String filePath = setup.getParm("filePath");
			debug.println("SE", "", "","filePath:" + filePath);
			doExec (host, sis, newlineRequired);
		}

	/**
	 * Install one script into one datebase
	 * 
	 * @param config The config-file
	 * @param host The DB host
	 * @param sqlString The path of the SQL script file
	 * @param newlineRequired "Y" if a line must follow each statement
	 */
	public ScriptExecutor(String config, String host,String sqlString, String newlineRequired) throws FileNotFoundException {
			InputStream sis=new FileInputStream(sqlString);
			System.out.println(version);
			setup = new ConfigDomParser(config);
			debug = new Debug(setup);
			debug.println("SE", "", "","setup:" + setup);
			debug.println("SE", "", "","setup:" + setup);
			String filePath = setup.getParm("filePath");
			debug.println("SE", "", "","filePath:" + filePath);
			doExec (host, sis, newlineRequired);
		}

	private void doExec (String host, InputStream sis, String newlineRequired) {
		ErrorHandler eh = null;
		try {

			Connection con = new DBConnect(host,setup,debug).getConnection();
			WWWGets gets = new WWWGets(setup,debug);
			// This becomes the row cap through the request parameter. The configured maxRow must
			// still parse.
			gets.put("maxRow", "100");
			Object posts = null;
			QueryHandler q = new QueryHandler(con, gets, setup,debug);
			eh = new ErrorHandler(con, gets, setup,debug);
			BufferedReader br;
			br = new BufferedReader(new InputStreamReader(sis));
			try {
				String inString;
				String SQLString = "\n";
				String inString2 = "";
				boolean multiline = false;
				// Now get all the content from the file, upto ";" and store as
				// one
				// SQL line.
				while (((inString = br.readLine()) != null)) {
					// dont care about lines with '-', or zero length lines
					if ((inString.length() > 0) && ((inString.charAt(0) == '-')) || (inString.length() == 0)) {
						continue;
					}

					// We have legal SQL-Lines now

					// Handle multiline sequences ( $_$ and $$ ), both share one flag
					if (inString.indexOf("$_$") > -1) {
						if (multiline == true)
							multiline = false;
						else
							multiline = true;
					}
					if (inString.indexOf("$_$")!= inString.lastIndexOf("$_$")) {
						multiline = false;
					}
					if (inString.indexOf("$$") > -1) {
						if (multiline == true)
							multiline = false;
						else
							multiline = true;
					}
					if (inString.indexOf("$$")!= inString.lastIndexOf("$$")) {
						multiline = false;
					}


					// Must still be NON zero length
					SQLString = SQLString + "\n" + inString;

					// Now check for even number of ' nums
					int i, j = 0;
					for (i = 0; i < SQLString.length(); i++) {
						if (SQLString.charAt(i) == '\'')
							j++;
					}

					// Now check if line ends in ";"
					if (!multiline && ((SQLString.charAt(SQLString.length() - 1) == ';'))
							&& (j % 2) == 0) {

						// do an "extra" check to find out if we need newline

						if (newlineRequired.equals("Y"))
							inString2 = br.readLine();

						try {
							if (inString2 == null || inString2.length() == 0) {

								// Prefixes are tested case-sensitively after the two leading
								// newlines. Uppercase COPY stops the whole script, skipping the
								// remaining statements and the error-stack merge below. Uppercase
								// SELECT runs as a query; everything else runs as an update.
								if (SQLString.startsWith("\n\nCOPY")) {
									result="COPY-command not implemented yet!";
									return;
								} else if (SQLString.startsWith("\n\nSELECT")) {
									System.out.println("excute:" + SQLString
											+ "\n");
									q.executeQuery(SQLString, eh);
								} else {
									System.out.println("excuteUpdate:"
											+ SQLString + "\n");
									q.executeUpdate(SQLString, eh);
								}
								SQLString = "";
							}
							SQLString = SQLString + "\n" + inString2;

						} catch (Exception e) {
							result = result + "<BR>ERROR (1) ! "
									+ e.getMessage();
							System.out
									.println("Error (1) Creating the SQL Database : "
											+ e.getMessage());
						}

					}

				}

			} catch (IOException e) {
				result = result + "<BR>ERROR (2) !" + e.getMessage();
				System.out.println("Error (2) Creating the SQL Database : "
						+ e.getMessage());
			} catch (Exception e) {
				result = result + "<BR>ERROR (3) !" + e.getMessage();
				System.out.println("Error (3) Creating the SQL Database : "
						+ e.getMessage());
			} finally {
				br.close();
				if (con != null)
					con.close();
			}

		} catch (Exception e) {
			result = result + "<BR>ERROR (4) !" + e.getMessage();
			System.out.println("Error (4) Creating the SQL Database : "
					+ e.getMessage());
			e.printStackTrace();
		}
		// Errors gathered by eh are moved into result and cleared from eh.
		result = result + eh.getErrorstack();
		eh.setErrorstack("");
	}
	
	public String getResult() {
		// An empty result reads as success. Because result is static, errors from earlier runs
		// stay until reset.
		if (result.length()==0)
			result="OK - No Errors"; 
		return result;
	}

}
