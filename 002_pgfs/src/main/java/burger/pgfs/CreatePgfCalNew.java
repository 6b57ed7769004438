/*
 * Renders one month of a calendar as HTML table rows and writes them to an output stream. start
 * reads the request parameters (year, month, user, colours, font size), loads that month's
 * appointments from pgf_termine into a TerminsOfMonth, then walks the weeks from the Monday on or
 * before the 1st. For each week it emits a week-number cell from getKW and seven day cells from
 * getDay. getDay depends on static state that start prepares: year, month and username feed the
 * queries, and dayCounter must be reset and then advanced by generating cells strictly in calendar
 * order, because getDate looks appointments up by that counter.
 */
package burger.pgfs;

import java.awt.TextField;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Klasse CreatePgfCal Version 4
 * 
 * Liefert einen Kalender im PGF-Service als HTML-Tabelle.
 */
public class CreatePgfCalNew{

    static String  myName    = "CreatePgfCalNew.whtml";
    /**
     * Printed by start and test on each call.
     */
    static String  Version   = " - CreatePgfCal - Ver.:4.0";
    static String  Copyright = "(c) by J.Doe 1999-2009";

    TextField  RMIserver = null; 
    TextField  DBserver  = null;
    TextField  driver    = null;
    TextField  dbase     = null;
    TextField  user      = null;
    TextField  password  = null;

    //setup und gets, for pgf-communication
    ConfigDomParser  setup   = null;
    /**
     * Set only by start; getDay reads the request through it, so getDay must not run before start.
     */
    private WWWGets gets    = null;

    /**
     * Static, so one connection value is shared by every instance; start overwrites it on each
     * call.
     */
    private static Connection   con         = null;
    private static OutputStream out         = null;

    /**
     * Defaults that start replaces with the current year and month and then with the request
     * parameters; getDates and getDatesWDH put them into their SQL.
     */
    private static int year                = 1999;
    private static int month               = 12;

    /**
     * Static and changed only when the matching request parameter is present, so a colour set by
     * one request is kept for later calls.
     */
    private static String inactiveWeekBg   = "#eeeeee";
    private static String activeWeekBg     = "#CCFFFF";
    private static String inactiveSatBg    = "#AA8888";  
    private static String inactiveSunBg    = "#BB8888";  
    private static String activeSatBg      = "#FF8888";  
    private static String activeSunBg      = "#FFBBBB";  
    private static String inactiveWeekFont = "#aaaaaa";  
    private static String activeWeekFont   = "#000000";  
    private static String inactiveSatFont  = "#ccaaaa";  
    private static String inactiveSunFont  = "#ffaaaa";  
    private static String activeSatFont    = "#000000";
    private static String activeSunFont    = "#000000";
    private static String kwFont           = "#000000";
    private static String headerWeekFont   = "#000000";

    private static String headerSatFont    = "#000000";
    private static String headerSunFont    = "#000000";
    private static String tableBg          = "#ffffff";
    private static String kwBg             = "#ffffff";

    private static String headerKWBg       = "#e0e0e0";
    private static String headerWeekBg     = "#e8e8e8";
    private static String headerSatBg      = "#F07070";
    private static String headerSunBg      = "#Ff2020";

    /**
     * start replaces this with a fresh instance, fills it from getDates and getDate reads it by
     * day of month.
     */
    private static TerminsOfMonth terminsOfMonth = new TerminsOfMonth();

    /**
     * Number of days of the requested month emitted so far; getDay increments it once per in-month
     * cell, so it equals the day of month of that cell.
     */
    private static int dayCounter          = 0;

    /**
     * Overwritten by the request parameters h1 to h6 and then, for a recognised font size, h1, h2
     * and h6 are set again.
     */
    private static String h1               = "6";
    private static String h2               = "2";
    private static String h3               = "3";
    private static String h4               = "4";
    private static String h5               = "5";
    private static String h6               = "1";

    /**
     * Taken from the request parameter username and inserted into the queries through sqlQuote.
     */
    private static String username = "";

    /**
     * Static prefix from the request parameter followup, kept between calls when the parameter is
     * absent.
     */
    private static String followup = "";

    private Debug debug             = null;

    public  CreatePgfCalNew(){
    }

    /**
     * start assigns setup and debug again, so the values given here matter only for calls made
     * before start.
     */
    public CreatePgfCalNew(ConfigDomParser _setup, Debug _debug) {
	setup = _setup;
	debug = _debug;
    }

    /**
     * Verdoppelt Backslashes und einfache Anführungszeichen, damit der Wert in einem
     * SQL-Escape-Stringliteral (E'...') steht.
     */
    private static String sqlQuote(String value){
	// E'...' literals treat the backslash as an escape, so both it and the quote are doubled:
	// it's\x becomes it''s\\x. Null is returned unchanged.
	if(value == null)
	    return null;
	return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Maskiert HTML-Sonderzeichen für die Ausgabe als Text.
     */
    private static String htmlEncode(String value){
	// Replaces the five characters &, <, >, " and ' with entities, e.g. a<b & "c" becomes a&lt;b
	// &amp; &quot;c&quot;. Null is returned unchanged.
	if(value == null)
	    return null;
	StringBuilder sb = new StringBuilder(value.length());
	for(int i=0;i<value.length();i++){
	    char ch = value.charAt(i);
	    switch(ch){
	    case '&':  sb.append("&amp;");  break;
	    case '<':  sb.append("&lt;");   break;
	    case '>':  sb.append("&gt;");   break;
	    case '"':  sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;");  break;
	    default:   sb.append(ch);
	    }
	}
	return sb.toString();
    }


    /**
     * Liefert zu einem bestimmten Tag <B>day</B> die Termine welche dazu gebucht sind
     * @param      day die wievielte Tag des Monats
     * @return     Terminliste welche direkt in die HTML-Tagelle eingebaut wird 
     */
    public String getDate(int day){
	// Days above 31 give a marker text instead of a lookup.
	if(day > 31)
	    return "---->32!!";
	String font="face=\"Arial,Helvetica,Univers\"";
	String result="";
						
	// A day counts as empty when its first entry is null; only otherwise are its entries walked.
	if(terminsOfMonth.get(day).get(0) != null){
	    TerminsOfDay dayTermins = terminsOfMonth.get(day);
	    //wir haben 1-n Termine an diesem Tag
	    for(int i=0;i<dayTermins.size();i++){
		result+="";
		// Each appointment links to termine2.whtml with its oid.
		result+="<termin><a href=\""+"termine2.whtml?oid="+terminsOfMonth.get(day).get(i).getOid()+"\">";
		// The short text is padded with 15 dots and cut to 15 characters before encoding, so
		// Meeting becomes Meeting........ and longer texts are truncated.
		result+= terminsOfMonth.get(day).get(i).getZeitraum()+
		    " "+
		    htmlEncode((terminsOfMonth.get(day).get(i).getKurz()+"...............").substring(0,15))+
		    "...."+
		    "<BR>\n";
		result+= "</a></termin>";
	    }
	}
	// The wrapper is written only when at least one appointment was found, otherwise the day
	// yields an empty string.
	if(result.length()>0)
	    return "<terminsOfDay>"+result+"</terminsOfDay>";
	return "";
    }

    /**
     * Diese Methode liefert ein. Resultset welches alle zu diesem User noch assoziierten
     * Termine enthält
     * @param c WWWConnection - welche Verbindung wird benutzt
     * @param g WWWGets       - da sind alle WWW-HyperText-QueryStrings drinn 
     */
    public ResultSet getDates(Connection c, WWWGets g){
	System.out.println("CAL - con  :"+c);
	System.out.println("CAL - gets :"+g);
	System.out.println("CAL - setup:"+setup);
	System.out.println("CAL - debug:"+debug);
				
	QueryHandler qh = new QueryHandler(c,g,setup,debug);
				
	// Selects appointments of the user or with an empty username whose start lies in the static
	// month and year, limited to man empty or aktman of the user. Times come back both as text and
	// as epoch milliseconds, plus their day, hour and minute parts; an appointment that starts in
	// the previous month is not matched.
	ResultSet rs = qh.executeQueryToResultSet(
		      "select oid,wo,kurz,lang,wiederholung,mailto,parameter," +
		      "von as vonStr,bis as bisStr," +
		      "date_part('epoch',von)*1000 as von,"+
		      "date_part('epoch',bis)*1000 as bis, "+
		      "date_part('day',von) as dayvon, "+
		      "date_part('day',bis) as daybis, "+
		      "date_part('hour',von) as hvon, "+
		      "date_part('hour',bis) as hbis, "+
		      "date_part('minute',von) as mvon, "+
		      "date_part('minute',bis) as mbis "+
		      "from pgf_termine where (username=E'"+sqlQuote(username)+"' or username='') and "+
		      "date_part('month',von)="+month+" and (man='' or man=aktman(E'"+sqlQuote(username)+"')) and "+
		      "date_part('year',von)="+year+";"
		      );
	// The statement stays open; start closes it through rs.getStatement() after reading.
	return rs;
    }

	
    /**
     * Diese Methode liefert ein. Resultset welches alle zu diesem User noch assoziierten
     * Termine enthält
     * @param c WWWConnection - welche Verbindung wird benutzt
     * @param g WWWGets       - da sind alle WWW-HyperText-QueryStrings drinn 
     */
    public ResultSet getDatesWDH(Connection c, WWWGets g){
	QueryHandler qh = new QueryHandler(c,g,setup,debug);
				
	// Same column layout as getDates, but the times are taken from the repetition table and the
	// filter has no man condition.
	ResultSet rs = qh.executeQueryToResultSet(
		      "select wdhtermine.oid as oid,wo,kurz,lang,wiederholung,mailto,parameter," +
		      "wdhtermine.von as vonStr,wdhtermine.bis as bisStr," +
		      "date_part('epoch',wdhtermine.von)*1000 as von,"+
		      "date_part('epoch',wdhtermine.bis)*1000 as bis, "+
		      "date_part('day',wdhtermine.von) as dayvon, "+
		      "date_part('day',wdhtermine.bis) as daybis, "+
		      "date_part('hour',wdhtermine.von) as hvon, "+
		      "date_part('hour',wdhtermine.bis) as hbis, "+
		      "date_part('minute',wdhtermine.von) as mvon, "+
		      "date_part('minute',wdhtermine.bis) as mbis "+
		      "from pgf_termine,pgf_wdhtermine where (username=E'"+sqlQuote(username)+"' or username='') and "+
		      "date_part('month',wdhtermine.von)="+month+" and "+
		      "date_part('year',wdhtermine.von)="+year+";"
		      );
	return rs;
    }


    /**
     * getDay liefert eine String, welcher einer bestimmten einer <td></td> des Kalenders
     * beinhaltet. Also d.h. ohne Tabelen-D bzw. ROW-Steuerungen
     * Dabei werden auch gleich die KW, die Wochenenden etc. in den Styles berücksichtigt.
     * @param    year - das Anweisungsjahr des Tages
     * @param    month - der Anweisungsmonat des Tages
     * @param    dayOfYear - der Tag des Jahres, also annual day (1..366) welcher angezeigt werden soll.
     * @return   der Tages text-token welche in einer HTML-Zelle des Kalenders einzufügen ist
     */
    public String getDay(int year,int month,int dayOfYear){
	String result="";
	Date dd;
	// The cell date is 1 January plus dayOfYear-1 days, so values of 0 or below fall into the
	// previous year and values past the year's end into the next one.
	GregorianCalendar gc = new GregorianCalendar(year,0/*Jan.*/,1/*1.*/,0,0,0);
	Date startDate = gc.getTime();
	Calendar now = Calendar.getInstance();
	int aktYear = now.get(Calendar.YEAR);
	int aktDay = now.get(Calendar.DAY_OF_MONTH);
	// Calendar months are 0-based, which is why the today test compares aktMonth with month-1.
	int aktMonth = now.get(Calendar.MONTH);
	gc.setTime(startDate);
	gc.add(Calendar.DAY_OF_YEAR,dayOfYear-1);
	dd = gc.getTime();
	String classTag="class=inactiveWeek";
	// The formatter is reused with different patterns; E yields the weekday abbreviation of the
	// default locale, and only Sa/So or Sat/Sun mark weekends, other locales get the plain week
	// classes.
	SimpleDateFormat mf = new SimpleDateFormat("MM");
	mf.applyPattern("E");
	String wt = mf.format(dd);
			
	mf.applyPattern("MM");
	boolean outPutTag=false;
	// Only cells of the requested month advance dayCounter and get a link and appointments; the
	// neighbouring months' days are shown greyed.
	if(month == Integer.parseInt(mf.format(dd))){
	    dayCounter++;
	    outPutTag=true;
	    classTag = "class=activeWeek";
	    if(wt.equals("Sa") || wt.equals("Sat")){classTag="class=activeSat";}
	    if(wt.equals("So") || wt.equals("Sun")){classTag="class=activeSun";}
	}
	else{
	    if(wt.equals("Sa") || wt.equals("Sat")){classTag="class=inactiveSat";}
	    if(wt.equals("So") || wt.equals("Sun")){classTag="class=inactiveSun";}
	}
	// Marked as today only when year, 0-based month and the running day counter all match the
	// current date.
	if(outPutTag && (aktYear == year) && aktMonth == (month-1) && dayCounter==aktDay ) {
	    classTag="class=today";
	}
	mf.applyPattern("dd");
			
	// The caller has already written "<td ", so the returned text starts with the class and the
	// closing >, e.g. class=activeSat>.
	result=classTag+">" + result;
	String newDate = gets.get("newdate");
	if(newDate==null)
	    newDate="";
	if(newDate.length()==0){
	    newDate = followup+"newDate.whtml";
	}
	// In-month days link to tag.whtml with year, month and the day counter.
	if(outPutTag)
	    result+="<a href=\"tag.whtml?"+
		"year="+year+"&"+
		"month="+month+"&"+
		"day="+dayCounter+"\">";
	// Two-digit day of month, written for every cell, linked or not.
	String tmp = mf.format(dd);
	result+=tmp;
	if(outPutTag)
	    result +="</A> ";
	// Appointments are appended only for in-month cells with a counter from 1 to 31.
	if(dayCounter>0 && dayCounter<32)
	    if(outPutTag){
		String datesStr= getDate(dayCounter);
		result+= datesStr+" ";
	    }
	return result;
    }
	
	
    /**
     * The third argument is used as a day of the year, not of the month. The weekday is mapped to
     * 0 for Monday up to 6 for Sunday by German prefixes or English abbreviations; any other name
     * gives 0.
     */
    public int getDayOfWeek(int year,int month,int day){
	GregorianCalendar gc = new GregorianCalendar(year,0/*Jan.*/,1/*1.*/,0,0,0);

	Date currentDate;
	currentDate = gc.getTime();
	gc.setTime(currentDate);
    	gc.add(Calendar.DAY_OF_YEAR,day-1);
	currentDate = gc.getTime();
	SimpleDateFormat mf = new SimpleDateFormat("E");
	String wt = mf.format(currentDate);
	if(wt.startsWith("Mo") || wt.equals("Mon")){return 0;}
	if(wt.startsWith("Di") || wt.equals("Tue")){return 1;}
	if(wt.startsWith("Mi") || wt.equals("Wed")){return 2;}
	if(wt.startsWith("Do") || wt.equals("Thu")){return 3;}
	if(wt.startsWith("Fr") || wt.equals("Fri")){return 4;}
	if(wt.startsWith("Sa") || wt.equals("Sat")){return 5;}
	if(wt.startsWith("So") || wt.equals("Sun")){return 6;}
	return 0;
    }
	
    /**
     * getDayOfYear liefert den Kalender DayOfAnnum, also 1 .. 366 für den ersten Tag eines Monats
     * @param     year der Jahrgang des Kalendertages
     * @param     month der Monat des Kalendertages 
     * @param     day wird nicht ausgewertet, es wird immer der 1. des Monats genommen
     * @return    Liefert den KalenderTag im Jahreslauf
     */
    public int getDayOfYear(int year,int month,int day){
	// month is 1-based and converted to Calendar's 0-based month; day is ignored. For 1 March 2024
	// the pattern DDD gives 061, parsed to 61.
	GregorianCalendar gc = new GregorianCalendar(year,month-1,/*1.*/1,0,0,0);

	SimpleDateFormat mf = new SimpleDateFormat("yyyy.mm.dd");
	Date currentDate = gc.getTime();
	mf.applyPattern("DDD");
	String doy = mf.format(currentDate);
	return Integer.parseInt(doy);
    }
	
    /**
     * getKW liefert den KalenderWeek für einen bestimmten Tag des Jahres
     * Bemerkung: Die Methode geht davon aus, dass der Sonntag des einen Jahres in gleicher
     * KW ist wie der folgende Montag.
     * @param     year der Jahrgang des Kalendertages
     * @param     month der Monat des Kalendertages 
     * @param     doy der Tag des Jahres
     * @return    Liefert die Kalenderwoche
     */

    public String getKW(int year,int month,int doy){
	// Weeks start on Sunday and week 1 is the first week lying wholly in the year, so days before
	// the first Sunday belong to the previous year's last week. Example: 2024 starts on a Monday,
	// its first Sunday is 7 January, so Monday 8 January gives "1".
	String result ="";
	GregorianCalendar gc = new GregorianCalendar(year,0/*Jan.*/,1/*1.*/,0,0,0);
	Date aktDate= gc.getTime();
	gc.setFirstDayOfWeek(Calendar.SUNDAY);
	gc.setMinimalDaysInFirstWeek(7);
		
	gc.setTime(aktDate);
	gc.add(Calendar.DAY_OF_YEAR,doy-1);
	result +=""+gc.get(Calendar.WEEK_OF_YEAR);
	return result;
    }

    /*
     * TEST-Methode
     */
    public String test(int p1,int p2,int p3){
	System.out.println(Version);
	return "TEST-invoke:"+p1+" "+p2+" "+p3;
    }
	
    /**
     *Methode, die für ein ein www Begehren
     * den Kalender liefert.
     */
    public String start(OutputStream pout, Connection c,WWWGets g,ConfigDomParser _setup, Debug _debug){
	System.out.println(Version);
	// These fields must be set before getDay and getDates run, since both read them.
	debug     = _debug;
	setup     = _setup;
	gets      = g;
	con       = c;
	ErrorHandler eHandler = new ErrorHandler(pout,setup,debug);

	String result="";

	//Font-CONSTANTEN
	inactiveWeekFont="#aaaaaa";
	activeWeekFont  ="#000000";
	inactiveSatFont ="#ccaaaa";
	inactiveSunFont ="#ffaaaa";
	activeSatFont    ="#000000";
	activeSunFont    ="#000000";
	kwFont = "#000000";
	headerWeekFont="#000000";
	headerSatFont = "#000000";
	headerSunFont = "#000000";

	// A fresh container per call keeps appointments of an earlier request out of this month.
	terminsOfMonth = new TerminsOfMonth(); //wird per Query später gefüllt.
	ResultSet rs  = null;
	int rsLength  = 0; 
	String query  ="";

	Object wdhObject = null;
	username=g.get("username");
	//Default Parameter versorgen ...
	Date                aktDate       = new Date();
	SimpleDateFormat    sm            = new SimpleDateFormat("yyyy");
	// Current year and month are the defaults when the request gives none.
	year=Integer.parseInt( sm.format(aktDate));
	month=Integer.parseInt(   new  SimpleDateFormat("M").format( aktDate));
	int dayOfCurrentYear=Integer.parseInt( new  SimpleDateFormat("D").format( aktDate));
	
	// A non-numeric year throws NumberFormatException, which is not caught inside start.
	if(g.get("year") != null)
	    year=Integer.parseInt(g.get("year"));
					
	try{
	    // Accepts German month names in any case (Maerz for March) or an integer, possibly
	    // negative; other text leaves the current month.
	    if(g.get("month") != null){
		if(g.get("month").equalsIgnoreCase("Januar"))
		    month=1;
		if(g.get("month").equalsIgnoreCase("Februar"))
		    month=2;
		if(g.get("month").equalsIgnoreCase("Maerz"))
		    month=3;
		if(g.get("month").equalsIgnoreCase("April"))
		    month=4;
		if(g.get("month").equalsIgnoreCase("Mai"))
		    month=5;
		if(g.get("month").equalsIgnoreCase("Juni"))
		    month=6;
		if(g.get("month").equalsIgnoreCase("Juli"))
		    month=7;
		if(g.get("month").equalsIgnoreCase("August"))
		    month=8;
		if(g.get("month").equalsIgnoreCase("September"))
		    month=9;
		if(g.get("month").equalsIgnoreCase("Oktober"))
		    month=10;
		if(g.get("month").equalsIgnoreCase("November"))
		    month=11;
		if(g.get("month").equalsIgnoreCase("Dezember"))
		    month=12;
		// Out-of-range numbers are corrected by a single step below: 13 or 14 become January of
		// the next year, 0 or -3 become December of the previous year.
		if(g.get("month").matches("-?[0-9]+"))
		    month=Integer.parseInt(g.get("month"));
	    }
	}catch( Exception e){eHandler.handle(e,"Error gettig gets");};

	QueryHandler qh = new QueryHandler(con,g,setup,debug);

	//Defautwerte werden in die entsprechenden Variablen gepasst.
	query="select * from pgf_caldefaults where username='' or username=E'"+sqlQuote(username)+"';";

	qh.executeQueryToString(query,eHandler,null);

	if(g.get("followup") != null)
	    followup=g.get("followup");
				

	if(g.get("h1") != null)	h1 = g.get("h1");
	if(g.get("h2") != null)	h2 = g.get("h2");
	if(g.get("h3") != null)	h3 = g.get("h3");
	if(g.get("h4") != null)	h4 = g.get("h4");
	if(g.get("h5") != null)	h5 = g.get("h5");
	if(g.get("h6") != null)	h6 = g.get("h6");

	// Gross gives 3, Mittel 2, Klein 1; exact case matters, anything else leaves 0.
	int fontSize=0;
	if(g.get("fontsize") != null)	{
	    if(g.get("fontsize").equals("Gross"))
		fontSize=3;
	    if(g.get("fontsize").equals("Mittel"))
		fontSize=2;
	    if(g.get("fontsize").equals("Klein"))
		fontSize=1;
	}
	if(g.get("inactiveweekbg") != null)
	    inactiveWeekBg=g.get("inactiveweekbg");
	if(g.get("activeweekbg") != null)
	    activeWeekBg=g.get("activeweekbg");
	if(g.get("inactivesatbg") != null)
	    inactiveSatBg=g.get("inactivesatbg");
	if(g.get("inactivesunbg") != null)
	    inactiveSunBg=g.get("inactivesunbg");
	if(g.get("activesatbg") != null)
	    activeSatBg=g.get("activesatbg");
	if(g.get("activesunbg") != null)
	    activeSunBg=g.get("activesunbg");
				
	if(g.get("inactiveweekfont") != null)
	    inactiveWeekFont=g.get("inactiveweekfont");
	if(g.get("activeweekfont") != null)
	    activeWeekFont=g.get("activeweekfont");
	if(g.get("inactivesatfont") != null)
	    inactiveSatFont=g.get("inactivesatfont");
	if(g.get("inactivesunfont") != null)
	    inactiveSunFont=g.get("inactivesunfont");
	if(g.get("activesatfont") != null)
	    activeSatFont=g.get("activesatfont");
	if(g.get("activesunfont") != null)
	    activeSunFont=g.get("activesunfont");
	if(g.get("kwfont") != null)
	    kwFont=g.get("kwfont");
	if(g.get("headerweekfont") != null)
	    headerWeekFont=g.get("headerweekfont");
	if(g.get("headersatfont") != null)
	    headerSatFont = g.get("headersatfont");
	if(g.get("headersunfont") != null)
	    headerSunFont = g.get("headersunfont");
	if(g.get("tablebg") != null)
	    tableBg=g.get("tablebg");
	if(g.get("kwbg") != null)
	    kwBg=g.get("kwbg");

	if(g.get("headerkwbg") != null)
	    headerKWBg=g.get("headerkwbg");
	if(g.get("headerweekbg") != null)
	    headerWeekBg=g.get("headerweekbg");
	if(g.get("headersatbg") != null)
	    headerSatBg = g.get("headersatbg");
	if(g.get("headersunbg") != null)
	    headerSunBg = g.get("headersunbg");

	// Each font value receives a size suffix, e.g. #000000 size=+7 for Gross; size 0 adds only a
	// space.
	String sizeAdds=" ";
	if(fontSize==1){
	    h1="6";
	    h2="6";
	    h6="6";
	    sizeAdds=" size=-7";
	}
	if(fontSize==2){
	    h1="3";
	    h2="3";
	    h6="3";
	    sizeAdds=" size=+0";
	}
	if(fontSize==3){
	    h1="1";
	    h2="2";
	    h6="3";
	    sizeAdds=" size=+7";
	}
	inactiveWeekFont+=sizeAdds;
	activeWeekFont  +=sizeAdds;
	inactiveSatFont +=sizeAdds;
	inactiveSunFont +=sizeAdds;
	activeSatFont   +=sizeAdds;
	activeSunFont   +=sizeAdds;
	kwFont+=sizeAdds; 
	headerWeekFont  +=sizeAdds;
	headerSatFont   +=sizeAdds;
	headerSunFont   +=sizeAdds;

	//Startstring mit passender Art aufbauen
	result="";


	if (month>12){
	    month=1;
	    year++;
	}
	if (month<1){
	    month=12;
	    year--;
	}
	// For March 2024 the 1st is day 61, a Friday (4), so dayOfYear0 is 57, Monday 26 February. For
	// January it can be 0 or negative, which getDay resolves into the previous December.
	int dayOfYear  = getDayOfYear(year,month,1);
	int dayOfWeek  = getDayOfWeek(year,month,dayOfYear);
	int dayOfYear0 = dayOfYear - dayOfWeek; //Pointer auf den Montag der ersten KW des Monats

	int monthPlusOne = month+1;
	int monthMinusOne = month-1;
	int yearPlusOne = year+1;
	int yearMinusOne = year-1;

	//Zunächst die Termine zeichnen - an diesem Tag ...
	try{
	    // Alle non-WDH-Termine
	    rs=getDates(con,g);
	    // Each row becomes a Termin filed into terminsOfMonth.
	    while(rs.next()){
		Termin t = new Termin(rs,setup,debug);
		int tage = t.getDayVon();
		terminsOfMonth.put(new Termin(rs,setup,debug));
	    }
	    rs.getStatement().close();

	    for(int i=1;i<32;i++){
		TerminsOfDay wt = terminsOfMonth.get(i);
		Termin ht = wt.get(0);
	    }

	}catch(Exception e){
	    eHandler.handle(e,query);
	    ExceptionHandler eh = new ExceptionHandler(setup,debug);
	    eh.handle(e);
	}
			

	// DEFINE: Jahr, Monat und Tageliste links/rechts
	String prozMonth="";
	switch(month){
	case 1:  {prozMonth="Januar";   break;}
	case 2:  {prozMonth="Februar";  break;}
	case 3:  {prozMonth="Maerz";    break;}
	case 4:  {prozMonth="April";    break;}
	case 5:  {prozMonth="Mai";      break;}
	case 6:  {prozMonth="Juni";     break;}
	case 7:  {prozMonth="Juli";     break;}
	case 8:  {prozMonth="August";   break;}
	case 9:  {prozMonth="September";break;}
	case 10: {prozMonth="Oktober";  break;}
	case 11: {prozMonth="November"; break;}
	case 12: {prozMonth="Dezember"; break;}
	}
	String prozSize="";
	switch(fontSize){
	case 0: {prozSize="Mittel"; break;}
	case 1: {prozSize="Klein";  break;}
	case 2: {prozSize="Mittel"; break;}
	case 3: {prozSize="Gross";  break;}
	}
				
	// The counter must start at 0 before the first cell, since getDay counts the month's days
	// while cells are produced.
	dayCounter=0;
	// The loop runs while i < dayOfYear0+tageZeilen in steps of 7, giving 5 rows for 32 and 6 rows
	// for 36. Six are needed when the 1st is a Saturday or Sunday (offset 5 or 6), since 6+30 days
	// exceed 35; March 2024 with offset 4 fits in 5 rows, 26 February to 31 March.
	int tageZeilen=32;
	if(dayOfWeek>4)
	    tageZeilen=36;
	for(int i=dayOfYear0;i<(dayOfYear0)+tageZeilen;i=i+7){

	    result+="<TR>\n";
	    //WOCHE
	    result+="<td class=KW>";

	    // The week number and its woche.whtml link use the row's Monday.
	    result+="<a href=\"woche.whtml?"+
		"year="+year+"&"+
		"week="+getKW(year,month,i)+"\">";
                    
            result+=
		    getKW(year,month,i)+
		    "</a>"+
		    "</td>"+
		    "\n";
	    // Tage
	    result+="<td "+
		getDay(year,month,i)+
		" </td>\n";
	    result+="\n<td "+
		getDay(year,month,i+1)+
		"</td>\n";
	    result+="<td "+
		getDay(year,month,i+2)+
		"</td>\n";
	    result+="<td "+
		getDay(year,month,i+3)+
		"</td>\n";
	    result+="<td "+
		getDay(year,month,i+4)+
		"</td>\n";
	    result+="<td "+
		getDay(year,month,i+5)+
		"</td>\n";
	    result+="<td "+
		getDay(year,month,i+6)+
		"</td>";
	    result+="</TR>\n";
	}
	result+= "</table>";
	try{
	    // Written as ISO-8859-1 with a leading space; characters outside Latin-1 become ?, and
	    // write errors are only printed.
	    pout.write((" "+result).getBytes("ISO-8859-1"));
	}catch(Exception e){e.printStackTrace();}
	return "";
    }
}
