package burger.pgfs;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnect{
    private static String        dburl      = null;
    private        Connection    con        = null;
    /**
     * Set only by the second constructor; otherwise null is passed to the exception handler.
     */
    private BufferedOutputStream bout       = null;
    private        ConfigDomParser setup  	= null; 
    /**
     * Key under which all connection settings are looked up.
     */
    private        String        requestedHostname= null;
    private Debug debug             = null;

    public DBConnect(String _hostname, ConfigDomParser _setup,Debug _debug){
	requestedHostname=_hostname; // Hostname in der Session im www-Server
        setup   = _setup;
        debug   = _debug;
    }

    public DBConnect(String _hostname, BufferedOutputStream _bout, ConfigDomParser _setup, Debug _debug){
	requestedHostname=_hostname; // Hostname in der Session im www-Server
        bout    = _bout;
        setup   = _setup;
        debug   = _debug;
    }

    public Connection getConnection(){
        try{
	    debug.println("DBCONNECT","getConnection()",requestedHostname, " setup:"+setup);
		
            //1) Connect-Parameter holen ...
            //-------------------------------------------------------
            debug.println("DBCONNECT","","","hostTable("+requestedHostname+"):"+setup.getParm("virtualHostTable_"+requestedHostname));

            String driver	= setup.getParm(requestedHostname,"Driver");
            String dbServer	= setup.getParm(requestedHostname,"DBserver");	
            String db		= setup.getParm(requestedHostname,"Dbase");
            
            String user  = setup.getParm(requestedHostname,"DBuser");
            String passw = setup.getParm(requestedHostname,"Passwd");
			
            String dburl = "" + driver 
		+"://"
		+dbServer
		+"/"
		+db;

            debug.println("DBCONNECT","","","driver   :"+driver);
            debug.println("DBCONNECT","","","dbserver :"+dbServer);
            debug.println("DBCONNECT","","","dbase    :"+db);
            debug.println("DBCONNECT","","","user     :"+user);
            debug.println("DBCONNECT","","","password :"+"****");
            debug.println("DBCONNECT","","","dburl    :"+dburl);
			
            debug.println("DBCONNECT","","","hostTable("+requestedHostname+"):"+setup.getParm("virtualHostTable_"+requestedHostname));

            //2) Verbindung erstellen
            //------------------------------------------------------
            debug.println("DBCONNECT","1) getConnection","","dburl:"+dburl+ " user:"+user+" pass:"+"****");
            // The driver class is fixed to PostgreSQL; only the URL prefix comes from
            // configuration.
            Class.forName("org.postgresql.Driver");
            con = DriverManager.getConnection(dburl,user,passw);
            //3) Ende - con zurück
            debug.println("DBCONNECT","","","2) got:"+con);
        }catch(Exception e){
            debug.println("DBCONNECT","","","got:"+con);
            e.printStackTrace();
			
            ExceptionHandler eh = new ExceptionHandler(setup,debug);
            eh.handle( e ,bout);
        }
        return con;
    }

    /**
     * Leaves setup and debug null, while getConnection needs both.
     */
    public  DBConnect(){
    }
}
