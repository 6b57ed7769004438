/*
 * Reports exceptions in several forms chosen by overload: printing the stack trace, logging
 * through Debug under the tags EH1 to EH4, and writing the exception text, a caller-supplied
 * message or a compact list of stack frames to a stream. Each overload that writes to a stream
 * catches its own failures, so reporting does not throw back to the caller. The constructors
 * mirror ErrorHandler: the short ones create a WWWGets and leave the connection null, while the
 * longer ones take a connection and a WWWGets from the caller.
 */
package burger.pgfs;

import java.awt.TextField;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Vector;

/* 
 *****************************************************************************
  +
  -	ExceptionHandler  --> Exception-Behandlungs-Routine
													Fehler-Protokoll-Generator, Fehler-Logging
  -
*****************************************************************************
 */
public class ExceptionHandler{

static String Version=" ExceptionHandler - Ver.:4.0";
static String Copyright="(c) by J.Doe 1999-2009";

TextField RMIserver=null;
TextField DBserver=null;
TextField driver=null;
TextField dbase=null;
TextField user=null;
TextField password=null;

private WWWGets gets=null;
private Connection con=null;
private OutputStream out=null;
private Vector fieldnames=null;
private Vector fieldvalues=null;
private ConfigDomParser setup	= null;;
private Debug debug	=null;

public ExceptionHandler(ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	gets			=new WWWGets(setup, debug);
	con			=null;
	this.out			=null;
	fieldnames		=null;
	fieldvalues	=null;
	};

public ExceptionHandler(OutputStream out, ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	gets			=new WWWGets(setup, debug);
	this.con			=null;
	this.out			=null;
	fieldnames		=null;
	fieldvalues	=null;
	this.out			= out;
	};

public ExceptionHandler(OutputStream out, Connection c,WWWGets g, ConfigDomParser s, Debug d)
	/*Konstruktor */
	{
	setup=s; debug=d;
	this.con			=null;
	this.out			=null;
	fieldnames		=null;
	fieldvalues	=null;
	this.out			= out;	
	con			= c;	
	gets			= g;
	fieldnames		= new Vector(1);
	fieldvalues	= new Vector(1);
	debug.println("ALL","","","con(0)="+con);
	};

public ExceptionHandler(Connection c,WWWGets g, ConfigDomParser s, Debug d)
	{
	setup=s; debug=d;
	this.con			=null;
	this.out			=null;
	fieldnames		=null;
	fieldvalues	=null;
	con			= c;	
	gets			= g;
	fieldnames		= new Vector(1);
	fieldvalues	= new Vector(1);
	};

/* Verluste */
public void handle(Exception e)
	{
	// The outer catch covers environments where printing or logging itself fails; only a message
	// on System.err remains then.
	try{		//bei Fehler, Stacktrace ignorieren (Applet!)
		String hn = "NoHostname";
			e.printStackTrace();
		if(gets != null) hn = gets.get("localHostname");
		debug.println("EH1","","", " ERROR:"+e);
		// Nothing reaches the client when the handler was built without an output stream.
		if(out!=null)
			try{
			out.write(
				("ERROR:"+e).getBytes());}
			catch(Exception ex2){}
		}
	catch(Exception e2)	{System.err.println("I'm unable to log! Maybe, I'm an applet..... ;*)"); }
	}

/* Verluste mit utputstream */
public void handle(Exception e, String dummy)
{
try {
	String hn = "NoHostname";
	if(gets != null) hn = gets.get("localHostname");
	debug.println("EH2","","", "out:"+out+" ERROR:"+e);
	e.printStackTrace();
	// Writes the given text, not the exception, to out; ErrorHandler passes its HTML SQL report
	// here, while the exception itself goes only to the debug log and the stack trace.
	if(out!=null)
		try{out.write(dummy.getBytes());}
		catch(Exception ex2){}
	}
catch(Exception e2)	{}
}

/* Verluste mit utputstream */
public void handle(Exception e, BufferedOutputStream bos)
{
try {
	StackTraceElement[] ste = e.getStackTrace();
	// Each frame becomes text such as "Foo.java:42>> run()", and the frames are written back to
	// back with no separator between them.
	for(int sf=0, sfe=ste.length; sf < sfe; sf++)
		{
		String sts = "" + ste[sf].getFileName() + ":" +
			ste[sf].getLineNumber() + ">> " + ste[sf].getMethodName() + "()";
		bos.write(sts.getBytes(), 0, sts.length());
		}
	String hn = "NoHostname";
	if(gets != null) hn = gets.get("localHostname");
	debug.println("EH3","","", "out:"+out+" ERROR:"+e.getMessage()+"\n"+e);
	e.printStackTrace();
	}
catch(Exception e2)	{}
}

/* Verluste mit utputstream */
public void handle(Exception e, BufferedOutputStream bos, String query)
{
try {
	StackTraceElement[] ste = e.getStackTrace();
	for(int sf=0, sfe=ste.length; sf < sfe; sf++)
		{
		String sts = "" + ste[sf].getFileName() + ":" +
			ste[sf].getLineNumber() + ">> " + ste[sf].getMethodName() + "()";
		bos.write(sts.getBytes(), 0, sts.length());
		}
	String hn = "NoHostname";
	if(gets != null) hn = gets.get("localHostname");
	debug.println("EH3","","", "out:"+out+" ERROR:"+e.getMessage()+"\n"+e);
	// Produces the same output as the two-argument stream overload, plus a second EH3 log line
	// that carries the query.
	debug.println("EH3","","", "out:"+out+" Query:"+query);
	e.printStackTrace();
	}
catch(Exception e2)	{}
}

public void handle(Exception e, OutputStream os)
{
try {
	StackTraceElement[] ste = e.getStackTrace();
	for(int sf=0, sfe=ste.length; sf < sfe; sf++)
		{
		String sts = "" + ste[sf].getFileName() + ":" +
			ste[sf].getLineNumber() + ">> " + ste[sf].getMethodName() + "()";
		// Frames go to the supplied stream os rather than the out field, and os is the stream
		// named in the EH4 log line.
		os.write(sts.getBytes(), 0, sts.length());
		}
	String hn = "NoHostname";
	if(gets != null) hn = gets.get("localHostname");
	debug.println("EH4","","", "out:"+os+" ERROR:"+e);
	e.printStackTrace();
	}
catch(Exception e2)	{}
}

/**
 * Prints a fixed message and the stack trace to the standard streams only, with no Debug logging
 * and no output stream.
 */
public void handle(String mod, Exception e){
	System.err.println("I'm unable to log! Maybe, I'm an applet..... ;*)");
	e.printStackTrace();
	}
}
