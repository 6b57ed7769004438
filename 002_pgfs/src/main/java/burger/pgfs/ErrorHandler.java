/*
 * Records SQL failures for a request. handle logs the query, then either notes a PostgreSQL
 * invalid-character error only in the error stack, or hands an HTML-escaped report to
 * ExceptionHandler and sets the error code to SQL-ERROR. Callers read the outcome through
 * getErrorcode and getErrorstack, which keep their values across handle calls until replaced
 * through the setters.
 */
package burger.pgfs;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Vector;

/* 
 *****************************************
  +
  -	ErrorHandler
  -
*****************************************
 */
public class ErrorHandler
{
static String Version="DranoDor - ErrorHandler - Ver.:0.1c";
static String Copyright="(c) by J.Doe 2005-2011";

private WWWGets gets=null;
private Connection con=null;
private OutputStream out=null;

private Vector fieldnames=null;
private Vector fieldvalues=null;

private ConfigDomParser setup	= null;;
private Debug debug	=null;

public ErrorHandler(ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	// The two shorter constructors build their own WWWGets and leave the connection and field
	// vectors null; the longer ones take the WWWGets passed in.
	this.gets			=new WWWGets(setup, debug);
	this.con			=null;
	this.out			=null;
	this.fieldnames		=null;
	this.fieldvalues	=null;
	};

public ErrorHandler(OutputStream out, ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	this.gets			=new WWWGets(setup, debug);
	this.con			=null;
	this.out			=null;
	this.fieldnames		=null;
	this.fieldvalues	=null;
	this.out			= out;
	};

public ErrorHandler(OutputStream out, Connection con,WWWGets g, ConfigDomParser s, Debug d)
	/*Konstruktor */
	{
	setup=s; debug=d;
	this.gets			=null;
	this.con			=null;
	this.out			=null;
	this.fieldnames		=null;
	this.fieldvalues	=null;
	this.out			= out;	
	this.con			= con;	
	this.gets			= g;
	this.fieldnames		= new Vector(1);
	this.fieldvalues	= new Vector(1);
	debug.println("ALL","","","con(0)="+con);
	};

public ErrorHandler(Connection c,WWWGets g, ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	this.gets			=null;
	this.con			=null;
	this.out			=null;
	this.fieldnames		=null;
	this.fieldvalues	=null;
	this.con			= c;	
	this.gets			= g;
	this.fieldnames		= new Vector(1);
	this.fieldvalues	= new Vector(1);
	};

public void handle(Exception e, String query)
	{
	debug.println("ERRH","","","SQL-ERROR:"+e+"Query:<BR><PRE>"+query+"<WDABORT>");
	// Matched on the exception's text, so only PostgreSQL's exception class with exactly this
	// message prefix takes this branch; errorcode keeps its previous value.
	if(e.toString().startsWith("org.postgresql.util.PSQLException: Invalid character data was found"))
		{
		e.printStackTrace();
		
		debug.println("ERRH","","","errorcode:"+errorcode);
		errorstack=errorstack+"<BR>"+e.toString();
		}
	else	
		{		
		// The two-argument handle of ExceptionHandler writes this HTML text to out, so the
		// exception and the query are escaped to keep them from being read as markup.
		new ExceptionHandler(out,setup,debug).handle(e,"--> <H3>SQL-ERROR!<BR>\nFehler bei der Datenbankabfrage<BR>\n"+
			htmlEscape(String.valueOf(e))+"<HR><BR><pre>\nQuery:<BR>\n "+htmlEscape(query)+"<BR><HR>");
		errorcode="SQL-ERROR";
		// Each failure appends "<BR>" plus the exception text, so two failures give
		// "<BR>first<BR>second".
		errorstack=errorstack+"<BR>"+e.toString();
		}
	}

public String getErrorcode()
	{
	debug.println("ERRH","","","getErrorcode: <"+errorcode+">"); return(errorcode);
	}
public void setErrorcode(String ec)
	{
	errorcode=ec; debug.println("ERRH","","","setErrorcode:"+errorcode);
	}

/**
 * Replaces the five HTML-special characters with entities: a<b & "c" becomes a&lt;b &amp;
 * &quot;c&quot;. A null input yields the text null rather than an exception.
 */
private static String htmlEscape(String s)
	{
	if(s==null) return("null");
	StringBuffer sb = new StringBuffer(s.length());
	for(int i=0; i<s.length(); i++)
		{
		char c = s.charAt(i);
		switch(c)
			{
			case '&':	sb.append("&amp;"); break;
			case '<':	sb.append("&lt;"); break;
			case '>':	sb.append("&gt;"); break;
			case '"':	sb.append("&quot;"); break;
			case '\'':	sb.append("&#39;"); break;
			default:	sb.append(c);
			}
		}
	return(sb.toString());
	}

public String getErrorstack(){return(errorstack);}
public void setErrorstack(String ec)	{errorstack=ec;}

/**
 * Both start empty and persist for the handler's lifetime; getErrorcode returns "" until a
 * non-special SQL error or setErrorcode changes it.
 */
private String errorcode="";
private String errorstack="";

}
