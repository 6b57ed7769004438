/*
 * Runs an external script for a request as a configured system user and copies what it prints to a
 * caller's output stream. The constructor stores the stream, the parameters and the properties,
 * and reads the host's cgi-user setting. execute builds a su command line and turns the properties
 * plus every request parameter into NAME=value environment entries. It then starts the process,
 * copies all of its standard output and then all of its standard error into the stream, and waits
 * for it to exit.
 */
package burger.pgfs;

import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * <b>CGIHandler</b> runs a CGI script as the configured cgi user
 * and writes the script's output to the output stream.
 * After construction, use execute(controler) to start
 */
public class CGIHandler {

    public ConfigDomParser setup = null;
    public Debug debug = null;
    static String Version = "csb - QueryHandler - Ver.:0.3";
    static String Copyright = "(c) by J.Doe 1998-2006";
    TextField RMIserver, DBserver, driver, dbase, user, password;
    private WWWGets gets = null;
    private Connection con = null;
    private OutputStream out = null;
    private Vector fieldnames = null;
    private Vector fieldvalues = null;
    private String filename = null;
    private Properties prop = null;
    /**
     * Replaced in the constructor by the host's cgi-user setting.
     */
    private String cgiUser = "nobody";

    /**
    * Constructor, load Values
    * @param out the stream the script output is written to.
    * @param con the target DB-Connection.
    * @param gets HashMap with Parameters, passed as environment vars.
    * @param filename the script to run.
    * @param properties will be passed as environment vars.
    * @param setup the configuration.
    * @param debug the debug output.
    */
    //--------------------------------------------------------
    public CGIHandler(BufferedOutputStream out, Connection con, WWWGets gets,
        String filename,
        Properties properties, ConfigDomParser setup,
        Debug debug) {
        //--------------------------------------------------------
        this.setup = setup;
        this.debug = debug;
        // gets must contain requestedHost; it selects the per-host cgi-user and cgi-root settings.
        String requestedHost = gets.get("requestedHost");
        this.cgiUser =setup.getParm(requestedHost, "cgi-user");
        this.out = out;
        this.con = con;
        this.gets = gets;
        fieldnames = new Vector (1);
        fieldvalues = new Vector (1);
        this.filename = filename;
        this.prop = properties;
        debug.println("CGIH5","Execute:" + setup.getParm(requestedHost, "cgi-root") + filename);
        String[] TheExec = new String[4];
        TheExec[0] = "su";
        TheExec[1] = "-";
        TheExec[2] = cgiUser;
        TheExec[3] = setup.getParm(requestedHost, "cgi-root") + filename;
        debug.println("CGIH5","TheExec[0]: " + TheExec[0]);
        debug.println("CGIH5","TheExec[1]: " + TheExec[1]);
        debug.println("CGIH5","TheExec[2]: " + TheExec[2]);
        debug.println("CGIH5","TheExec[3]: " + TheExec[3]);


    }

    /**
     * Runs the script.
     * @param controler null runs the script directly, otherwise it is run through the exec of cgi-dir.
     */
    //--------------------------------------------------------
    public void execute(String controler) {
        //--------------------------------------------------------
        String requestedHost = gets.get("requestedHost");
        String[] TheExec;
        // Without a controler the script runs directly: cgi-root "/srv/cgi/" and filename "a.sh"
        // give "su nobody /srv/cgi/a.sh". Otherwise the exec program in cgi-dir is run with the
        // file name as its argument; only the null test reads controler.
        if (controler == null) {
            TheExec = new String[3];
            TheExec[0] = "su";
            TheExec[1] = cgiUser;
            TheExec[2] = setup.getParm(requestedHost, "cgi-root") + filename;
            debug.println("CGIH5","cgi - TheExec:" + TheExec[0]);
        } else {
            TheExec = new String[4];
            TheExec[0] = "su";
            TheExec[1] = cgiUser;
            TheExec[2] = setup.getParm(requestedHost, "cgi-root") + setup.getParm(requestedHost, "cgi-dir") +
                "/exec";
            TheExec[3] = filename;
            debug.println("CGIH5","exec - TheExec:" + TheExec[0]);
        }
        Process pr = null;
        try {
            // environment for the script from properties and request parameters
            Runtime run = Runtime.getRuntime();
            debug.println("CGIH5","pr            :" + pr);
            debug.println("CGIH5","Props         :" + prop);
            debug.println("CGIH5","Gets          :" + gets);
            // Adds SCRIPT_NAME to the caller's own Properties object, which then keeps the entry.
            prop.put("SCRIPT_NAME",this.filename);
            // Sized after SCRIPT_NAME is added. Properties come first and request parameters
            // follow, so a key present in both appears twice.
            String[] env = new String[prop.size() + gets.getSize()];
            String tmpEnv = "";
            int i = 0;
            for (Enumeration e = prop.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                env[i] = key + "=" + prop.get(key);
                i++;
            }

            for (Enumeration e = gets.keys(); e.hasMoreElements(); ) {
                String key = "" + e.nextElement();
                env[i] = key + "=" + gets.get(key);
                debug.println("CGIH5","env [" +i+"]: " + env[i]);
                i++;
            }
            debug.println("CGIH5","env []: " + env);
            //Processs-running:
            debug.println("CGIH5","run: " + run);
            debug.println("CGIH5","TheExec[0]: " + TheExec[0]);
            debug.println("CGIH5","TheExec[1]: " + TheExec[1]);
            debug.println("CGIH5","TheExec[2]: " + TheExec[2]);
            // A non-null env array replaces the whole environment, so the script sees only these
            // variables.
            pr = run.exec(TheExec, env);
            debug.println("CGIH5","pr: " + pr);
            //InputStreams from the script
            BufferedInputStream StdIn = new BufferedInputStream(pr.getInputStream());
            BufferedInputStream StdErr = new BufferedInputStream(pr.getErrorStream());
            int rdCount;
            String ret = "";
            int rdSize = 10000;
            byte [] buf_text_from_stdin = new byte [rdSize];
            rdCount = 0;
            // Reads stdout in chunks of up to 10000 bytes until read returns -1 at end of stream.
            // Only then is stderr read, and its bytes are appended to the same output.
            while (rdCount != -1) {
                rdCount = StdIn.read(buf_text_from_stdin, 0, rdSize);
                debug.println("CGIH5","StdIn.read:" + rdCount + " Bytes");
                if (rdCount > 0) {
                    out.write(buf_text_from_stdin,0,rdCount);
                }
            }

            rdCount = 0;
            while (rdCount != -1) {
                rdCount = StdErr.read(buf_text_from_stdin, 0, rdSize);
                debug.println("CGIH5","StdErr.read:" + rdCount + " Bytes");
                if (rdCount > 0) {
                    out.write(buf_text_from_stdin,0,rdCount);
                }
            }

            // Waits only after both streams have reached their end; the exit value is only logged.
            pr.waitFor();
            debug.println("CGIH5","pr ready:" + pr);
            debug.println("CGIH5","pr.exitValue  :" + pr.exitValue());
            debug.println("CGIH5","pr            :" + pr);
            int status = 0;

        } catch (Exception e) {
            // Failures are only printed; the caller gets no error and may have received partial
            // output.
            e.printStackTrace();
        } finally {
            // Destroys the process on every path, including after an exception.
            if (pr != null)
                pr.destroy();
        }
    } //public void execute(String controler) {

}
