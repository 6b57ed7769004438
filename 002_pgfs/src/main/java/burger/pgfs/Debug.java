/*
 * Provides debug and log output driven by parameters read from a shared ConfigDomParser. The
 * constructor stores that parser in the static setup field, which dodebLog, filterName and every
 * println call read, so a Debug must be built with a parser before those are used. The
 * four-argument println is the single sink: the shorter overloads and logError all reach it. It
 * filters by the DebugStr parameter and writes either to the console or, when debuglog is
 * non-empty, appends to that file.
 */
package burger.pgfs;

import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/* 
 *****************************************************************************
  +
  -	Debug	--> Debug- und Log-Ausgaben
  -
*****************************************************************************
 */
public class Debug
{
static String Version="Debugging-class -Ver.:4.0";
static String Copyright="(c) by J.Doe 1998-2009";

private static String DatForm="dd.MM.yyyy F hh:mm:ss";

public static boolean dodeb(int l)
	{
	return(true);
	};

public static ConfigDomParser setup = null;

/**
 * Treats LogLevel as a bit mask: for LogLevel 6, l=2 gives 6&2=2 and true, while l=1 gives 0 and
 * false. A missing or non-numeric LogLevel, or a null setup, ends in the catch and returns false,
 * as does LogLevel 0.
 */
public static boolean dodebLog(int l)
	{
	int            DebugLevel=0;
	try	{DebugLevel	= new Integer(setup.getParm("LogLevel")).intValue();	}	
		catch(Exception e)	{return(false);};
	if(DebugLevel==0)	return(false);
	if((DebugLevel&l)!=0)	return(true); else return(false);
	};

public	String	debugStr=null;
public	int			LogLevel=0;
public	String	DebugDateFormat=null;
public	String	LogDateFormat=null;
public	String	logfile=null;

/* ersetzt / durch unterschiedliche Directory-Trennzeichen */
public 	String filterName(String str)
{
	if(setup.getParm("Slash").equals("\\"))
		str = replaceStr(str, "/", "\\");
	return(replaceStr(str, "..", "."));
}

/**
 * Each pass replaces the first occurrence of st, and passes repeat until none is left, so
 * replacements cascade: replacing ".." by "." turns "a....b" into "a...b", then "a..b" and finally
 * "a.b".
 */
public String replaceStr(String str, String st, String re)
{
	String neu=str;
	while((str.indexOf(st)) > -1)
	{
	int l=str.indexOf(st);
	if ( l != -1 )
		neu = str.substring(0, l) + re + 
					str.substring(l + st.length(), str.length());
	str =neu;
	}
return(str);
};

/**
 * Assigns the static setup, so the most recently constructed Debug decides which parser all
 * instances and the static methods use.
 */
public Debug(ConfigDomParser s)
	{
	setup=s;
	debugStr							= s.getParm("DebugStr");
	DebugDateFormat				= s.getParm("DebugDateFormat");
	LogDateFormat					= s.getParm("LogDateFormat");
	logfile								= s.getParm("Logfile");
	};
	
public Debug()
	{
	}

public	String formatTime(java.util.Date date)
	{
	// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
	// threads; DebugDateFormat must hold a valid pattern or the SimpleDateFormat constructor
	// throws.
	DateFormat mediumFormat = 		
		new SimpleDateFormat(DebugDateFormat);
	TimeZone timeZone = TimeZone.getTimeZone("ECT");
	mediumFormat.setTimeZone(timeZone);
	String time = mediumFormat.format(date);
	return(time);
	};

public	String getDebugSysTime(String p)
	{
	DateFormat mediumFormat = 		
		new SimpleDateFormat(DebugDateFormat);
	TimeZone timeZone = TimeZone.getTimeZone("ECT");
	mediumFormat.setTimeZone(timeZone);
	String time = mediumFormat.format(new java.util.Date());
	return(time);
	};

public	String getSysTime(String p)
	{
	DateFormat mediumFormat = 		
		new SimpleDateFormat(LogDateFormat);
	TimeZone timeZone = TimeZone.getTimeZone("ECT");
	mediumFormat.setTimeZone(timeZone);
	String time = mediumFormat.format(new java.util.Date());
	return(time);
	};

/**
 * Target file for println output; while it is empty, output goes to System.out instead.
 */
static String debuglog="";

public void logError(String prefix,String txt)
	{
	// einzeilen-Log:
	String logfile = setup.getParm(prefix,"ErrorLog");
	// An empty parm always passes the DebugStr filter in println, because indexOf("") is 0.
	println("",prefix,logfile,txt);
	// Gesamtfehlerlog	
	logfile = setup.getParm("GlobalErrorLog");
	if(logfile!=null && logfile.length()>0)
		println("",prefix,logfile,txt);
	}

private void printTime()	{	System.out.println(getSysTime("")+" "); }

public void println(String parm,String comment)
	{ println(parm,"","",comment); }

public void println(String parm,String comment,String m2)
	{ println(parm,"",comment,m2); }

public void println(String parm,String comment, String m2, String m3)
//	method	- debug informationen ausgeben 
//  parm='':			Normaler-Log-Eintrag ohne Grundu±a±licht= Log-Debug-Ausgabe
//		Eintrag wird immer geloggt
//	param.	- parameter:	String - Ausgabe-Text
{
setup.setDebugLogInitialized(true);
// Returns unless DebugStr contains ALL or the tag parm: with DebugStr "ERRH,SQL" a call tagged
// ERRH is written and one tagged EH1 is not.
if(	(setup.getParm("DebugStr").indexOf("ALL")==-1)
	&& (setup.getParm("DebugStr").indexOf(parm)==-1)
	&& (setup.getParm("DebugStr").indexOf("TRACEALL")==-1))
		return;
	// ALL = alles, TRACEALL = TRACE sowie ALL
try {
if(debuglog.length()>0)
	{
	// Opened in append mode and closed after each entry, so lines from successive calls
	// accumulate; write failures are swallowed by the empty catch.
	FileWriter w	= new FileWriter(debuglog,true);
	w.write(getSysTime("")+" "+parm+" ");
	w.write(m3+"\n");
	w.close();
	}
else
	{
	System.out.print(getDebugSysTime("")+" "+parm+" ");
	System.out.println(m3);
	}
	}
	catch (Exception e)
			{
			}

// zusätzlich stTrace-Aufruf
if(setup.getParm("DebugStr").indexOf("TRACE")>-1)
	{
	// The new Throwable captures the current call stack, so the printed trace shows the caller of
	// println; any DebugStr containing TRACEALL also matches TRACE here.
	Throwable t = new Throwable();
	t.printStackTrace(System.out);
	System.out.println("---------- END ----------");
	}
};	

}		//END Class-Debug
