package burger.pgfs;

import java.awt.TextField;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 * Runs SQL on one Connection, caps result rows at maxRow, and copies fetched column values into
 * the WWWGets table so later steps can read them like request parameters.
 */
public class QueryHandler {

	/**
	 * Constructor
	 * 
	 * @param out The output stream
	 * @param con The DB Connection
	 * @param gets The GeT's (request parameters)
	 * @param setup The configuration object
	 * @param debug The debug object 
	 */
	public QueryHandler(OutputStream out, Connection con, WWWGets gets,
			ConfigDomParser setup, Debug debug) {

		this.setup = setup;
		this.debug = debug;
		this.gets = gets;
		this.con = null;
		this.out = null;
		this.fieldnames = null;
		this.fieldvalues = null;
		maxRow = 50;
		stmt = null;

		this.out = out;

		this.con = con;
		this.gets = gets;
		// The defaults above are overwritten here, so this constructor always caps rows at 10000.
		// It ignores both the configured maxRow and any maxRow request parameter.
		this.maxRow = 10000;
		fieldnames = new Vector(1);
		fieldvalues = new Vector(1);

	}

	/**
	 * Constructor
	 * 
	 * @param con The DB Connection
	 * @param gets The GeT's (request parameters)
	 * @param setup The configuration object
	 * @param debug The debug object 
	 */
	public QueryHandler(Connection con, WWWGets gets, ConfigDomParser setup,Debug debug) {
		this.setup=setup;
		this.debug = debug;
		this.gets = gets;
		this.con = null;
		this.out = null;
		this.fieldnames = null;
		this.fieldvalues = null;
		maxRow = 50;
		stmt = null;

		this.con = con;
		this.gets = gets;
		debug.println("QH","","con  :", String.valueOf(con));
		debug.println("QH","","gets:", String.valueOf(gets));
		// The configured maxRow must be present and numeric, otherwise parseInt throws and
		// construction fails. A maxRow request value overrides it: setup 500 and request 100 gives
		// 100.
		maxRow = Integer.parseInt(setup.getParm("maxRow"));
		if (gets.get("maxRow") != null)
			setMaxRow(Integer.parseInt(gets.get("maxRow")));
		fieldnames = new Vector(1);
		fieldvalues = new Vector(1);

	}

	/**
	 * Executes a query and returns a String response with all fetched field values.<br>
	 * Also fills the Hashtable with Request-parameters with all fetched fields.
	 * 
	 * @param q The SQL-Query
	 * @param eh The error handler
	 * @param pw The Output Stream
	 * @return A String with all fetched field-contents (concatenated without delimiter)
	 */	
	public String executeQueryToString(String q, ErrorHandler eh,
			BufferedOutputStream pw) {
		debug.println("QH","", "","CON=:"+con);
		FileOutputStream fo = null;
		StringBuffer res = new StringBuffer("");
		String queryLogName = setup.getParm("queryLogName");
		try {
			// The query is appended to the query log only when queryLogName is set and non-empty.
			// The file is opened in append mode and closed after each write.
			if (queryLogName != null && queryLogName.length() > 0) {
				fo = new FileOutputStream(new File(queryLogName), true);
				fo.write(("\n query:" + q).getBytes());
				fo.close();
			}
			debug.println("QH","", "","Setting MaxRows to:" + maxRow);
			debug.println("QH","", "","executeQueryToString.CON=:"+con+" ErrorHandler="+eh);
			Statement stmt = con.createStatement();
			// The driver silently drops rows beyond maxRow. Under JDBC, 0 means no limit and a
			// negative value throws.
			stmt.setMaxRows(maxRow);
			// Every ´ in the query is sent as an apostrophe and every § as a space.
			q = q.replace('´', '\'').replace('§', ' ');
			ResultSet rs = null;
			rs = stmt.executeQuery(q);
			int cc = 0;
			int rows = 0;
			cc = rs.getMetaData().getColumnCount();
			// ColumnCount and, after the loop, RowCount are left in gets for later readers.
			// RowCount is not set when the query fails.
			gets.put("ColumnCount", String.valueOf(cc));
			while (rs.next()) {
				++rows;
				try {
					for (int i = 1; i <= cc; i++) {
						String fieldvalue = rs.getString(i);
						if (fieldvalue == null)
							fieldvalue = "";

						// Each column is stored under its name, so with several rows only the last
						// row's values remain. SQL NULL is stored as an empty string. Values are
						// concatenated without separators: a row 'a','b' adds "ab".
						gets.put(rs.getMetaData().getColumnName(i), fieldvalue);
						debug.println("QH","", "","F:" + i + " [" + fieldvalue + "]");
						res.append(fieldvalue);
					}
				} catch (Exception e) {
					if (queryLogName != null && queryLogName.length() > 0) {
						fo = new FileOutputStream(new File(queryLogName), true);
						fo.write(("\nlog EXCEPTION caused by the following query-----\n"+ q+ "\n--------------------------------------").getBytes());
						fo.close();
					}
					new ExceptionHandler(setup,debug).handle(e, pw, q);
					pw
							.write(("QH1 executeQuery-Exception0c:" + e + "\n" + q)
									.getBytes());
					debug.println("QH","", "","executeQuery-Exception0c:" + e + "\n" + q);
					e.printStackTrace();
					// A failure inside a row returns the values gathered so far, not an empty
					// string.
					return String.valueOf(res);
				}

			}
			gets.put("RowCount", String.valueOf(rows));
			stmt.close();

		} catch (Exception e) {
			// Any failure here, including a failed write to the query log, ends with an empty
			// string.
			new ExceptionHandler(setup,debug).handle(e, pw);
			try {
				if (queryLogName != null && queryLogName.length() > 0) {
					fo = new FileOutputStream(new File(queryLogName), true);
					fo.write(("\nqueryToString-EXCEPTION caused by the following query-----\n"
							+ q
							+ "\n--------------------------------------"
							+ "\n" + e).getBytes());
					fo.close();
					e.printStackTrace();
				}
			}
			catch(Exception ex){ex.printStackTrace();}
			debug.println("QH999","", "","WWWGets:" + gets);
			new ExceptionHandler(setup,debug).handle(e, pw);
			return "";
		}
		debug.println("QH","", "","WWWGets:" + gets);
		debug.println("QH","", "","res:[" + res + "]");
		return String.valueOf(res);
	}

	/**
	 * Execute an update statement.
	 * 
	 * @param query The query to be executed.
	 * @param eh The ErrorHandler to be used.
	 * @return int The update count, or 0 on error.
	 */
	public int executeUpdate(String query, ErrorHandler eh) {
		// Returns the driver's update count. On any exception it returns 0, which looks the same
		// as a statement that touched no rows.
		int n = 0;
		try {
			FileOutputStream fo = null;
			String queryLogName = setup.getParm("queryLogName");
			if (queryLogName != null && queryLogName.length() > 0) {
				fo = new FileOutputStream(new File(queryLogName), true);
				fo.write(("\n-- " + Version + " update:\n" + query).getBytes());
				fo.close();
			}
			debug.println("QH","", setup.getParm("QueryLog"), "Query is(a1):" + query);
			Statement stmt = con.createStatement();
			stmt.executeUpdate(query);
			n = stmt.getUpdateCount();
			stmt.close();
			debug.println("QH","", "","RET:[" + n + "]");
			return n;
		} catch (Exception e) {
			eh.handle(e, query);
			return 0;
		}
	}

	/**
	 * Execute a Query and discard its result.
	 * 
	 * @param query The query to be executed.
	 * @param eh The ErrorHandler to be used.
	 * @return int Always 0.
	 */
	public int executeQuery(String query, ErrorHandler eh) {
		int n = 0;
		try {
			FileOutputStream fo = null;
			String queryLogName = setup.getParm("queryLogName");
			if (queryLogName != null && queryLogName.length() > 0) {
				fo = new FileOutputStream(new File(queryLogName), true);
				fo.write(("\n -- " + Version + " update:\n" + query).getBytes());
				fo.close();
			}
			debug.println("QH","", setup.getParm("QueryLog"), "Query is(a1):" + query);
			Statement stmt = con.createStatement();
			// The result set is discarded; only exceptions matter, and they go to eh. The return
			// value is always 0.
			stmt.executeQuery(query);
			stmt.close();
			debug.println("QH","", "","RET:[" + n + "]");
		} catch (Exception e) {
			eh.handle(e, query);
		}
		return n;
	}

	/**
	 * Kept as a field and not closed, because closing a Statement also closes the ResultSet
	 * returned from executeQueryToResultSet.
	 */
	Statement stmt = null;
	/**
	 * Execute a query ans return a Resultset.<br>
	 * This version doesn't return any Vectors and Hashtables.<br>
	 * Update and insert statements are executed as updates and return null.
	 * 
	 * @param q The Query to be executed.
	 * @return ResultSet The ResultSet of the execution
	 */
	public ResultSet executeQueryToResultSet(String q) {

		ResultSet rs = null;
		debug.println("QH", "",setup.getParm("QueryLog"), "Query is(c):" + q);
		debug.println("QH","", "","Setting MaxRows to:" + maxRow);

		Vector v = new Vector();
		try {
			stmt = con.createStatement();
			stmt.setMaxRows(maxRow);
			q = q.replace('´', '\'');
			q = q.replace('§', ' ');
			String qlow = q.toLowerCase();
			// Only text starting with update or insert (any case) runs as an update and returns
			// null. Anything else, including text with leading whitespace, goes through
			// executeQuery.
			if (qlow.startsWith("update") || qlow.startsWith("insert")) {
				rs = null;
				stmt.executeUpdate(q);
			} else
				rs = stmt.executeQuery(q);
		} catch (Exception e) {
			debug.println("QH","", "","executeQuery-Exception3:" + e);
			new ExceptionHandler(out,setup,debug).handle(e);
			e.printStackTrace();
		}

		// This is null after an update or insert and after any failure, so callers must check it.
		return rs;
	}

	/**
	 * Executes a query and returns all fetched field values, one line per row.<br>
	 * Also adds all fetched fields as lists to the Request-parameters.
	 * 
	 * @param q The Query to be executed.
	 * @param eh The error handler
	 * @return String All fetched field-contents, rows delimited by newlines
	 */
	public String executeQueryToStringList(String q, ErrorHandler eh) {
		debug.println("QH1", "","","CON=:"+con);
		FileOutputStream fo = null;
		StringBuffer res = new StringBuffer("");
		debug.println("QH", "",setup.getParm("QueryLog"), "Query is(c):" + q);
		debug.println("QH","", "","Setting MaxRows to:" + maxRow);
		try {

			debug.println("QH","", "","executeQueryToString.CON=:"+con);
			Statement stmt = con.createStatement();
			stmt.setMaxRows(maxRow);
			q = q.replace('´', '\'');
			q = q.replace('§', ' ');
			ResultSet rs = null;
			rs = stmt.executeQuery(q);
			int cc = 0;
			int rows = 0;
			cc = rs.getMetaData().getColumnCount();
			gets.put("ColumnCount", String.valueOf(cc));
			while (rs.next()) {
				++rows;
				try {
					for (int i = 1; i <= cc; i++) {
						String fieldvalue = rs.getString(i);
						if (fieldvalue == null)
							fieldvalue = "";

						// Values are added with putList, once per row, instead of overwriting like
						// executeQueryToString.
						gets.putList(rs.getMetaData().getColumnName(i),
								fieldvalue);
						debug.println("QH","", "","F:" + i + " :"+ fieldvalue);
						res.append(fieldvalue);
					}
					// Each row ends with a newline: rows 'a','b' and 'c','d' give "ab\ncd\n".
					res.append("\n");
				} catch (Exception e) {
					debug.println("QH1","", "","executeQuery-Exception0c:" + e + "\n" + q);
					eh.handle(e, q);
					// Unlike executeQueryToString, a failure inside a row returns "" and drops the
					// rows already read.
					return "";
				}

			}
			gets.put("RowCount", String.valueOf(rows));
			stmt.close();

		} catch (Exception e) {
			debug.println("QH1","", "","executeQuery-Exception1:" + e + "\n" + q);
			eh.handle(e, q);
			return "";
		}
		debug.println("QH1","", "","WWWGets:" + gets);
		return String.valueOf(res);
	}

	/**
	 * Get the GeT-parameter table
	 * 
	 * @return The Hashtable with all GeT's.
	 */
	public WWWGets getGets() {
		return gets;
	}

	/**
	 * Get the max rows
	 * 
	 * @return The max number of rows in a ResultSet.
	 */
	public int getMaxRow() {
		return maxRow;
	}

	/**
	 * Set the max Rows for executeQuery and executeQueryToString
	 * 
	 * @param maxRow
	 *            The new max number of rows in a ReturnSet.
	 */
	public void setMaxRow(int maxRow) {
		// There is no range check; the value reaches setMaxRows at the next query.
		this.maxRow = maxRow;
	}

	static String Version = " - QueryHandler - Ver.:4.0c 2011/Feb/06 05:30";

	static String Copyright = "(c) by J.Doe 1998-2011";

	TextField RMIserver = null;

	TextField DBserver = null;

	TextField driver = null;

	TextField dbase = null;

	TextField user = null;

	TextField password = null;
	/**
	 * The setup object.<br>
	 * All properties should be gotten by setup.getParm(name)
	 */
	ConfigDomParser setup = null;
	/**
	 * The WWWget's synonym for all fields.<br>
	 * This object contains also all FORM-gets and form parameters
	 *
	 */
	private WWWGets gets = null;

	private Connection con = null;

	private OutputStream out = null;

	private Vector fieldnames = null;

	private Vector fieldvalues = null;

	private int maxRow = 10000;
	
	private Debug debug;
}
