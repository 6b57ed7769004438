/*
 * Decides whether a request for a file may be served, using HTTP Basic credentials from the
 * Authorization header. checkAuth reads requestedHost, filePath and fileName from gets and the
 * host's settings from setup. It rejects names that lead outside filePath, and asks for
 * credentials only when the file's directory text occurs inside the host's AuthDir setting.
 * Credentials are tried in turn against a .htaccess file in that directory, the auth table and
 * then the pgf_pk table. checkPWauth stores brUser and brPass, and checkPgfUser reads them along
 * with the filePath and fileName that checkAuth stored, so these calls must run in that order. A
 * missing or failed login gets a 401 response with a WWW-Authenticate challenge.
 */
package burger.pgfs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * <b>Auth</b>entification Provides Authorisation and Authentification against Database.</br>
 */

public class Auth {
    /**
     * Request parameters; query results such as dbpass and dbauth are read back from it, and
     * username and mandir are written into it.
     */
    private WWWGets gets = null;
    /**
     * Set by checkPWauth and read by checkPgfUser; stays empty until checkPWauth has split a valid
     * user:password pair.
     */
    private String brUser = "";
    private String brPass = "";
    /**
     * Set by checkAuth from gets; checkPgfUser rebuilds the requested path from these two fields.
     */
    private String fileName = "";
    private String filePath = "";
    private Connection dbcon = null;
    private BufferedOutputStream out = null;
    private String requestedHostname = null;
    private HttpServletResponse response = null;
    private HttpServletRequest request = null;
    private ConfigDomParser setup = null;
    private Debug debug = null;
    /**
     * Default-Constructor
     */
    //--------------------------------------
    public Auth() {
    }
    /**
     * Supplies every collaborator at once; checkAuth needs gets, setup, debug, request and
     * response to be non-null.
     */
    public Auth(WWWGets gets,Connection dbcon,HttpServletRequest request,HttpServletResponse response,ConfigDomParser setup,Debug debug) {
        this.debug = debug;
        this.gets = gets;
        this.setup = setup;
        this.dbcon = dbcon;
        this.request = request;
        this.response = response;
    }
    public void setDebug(Debug d) {
        debug = d;
    }
    public void setGets(WWWGets gets) {
        this.gets = gets;
    }
    public void setSetup(ConfigDomParser setup) {
        this.setup = setup;
    }
    public void setConnection(Connection dbcon) {
        this.dbcon = dbcon;
    }
    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
    }
    public void setHttpServletResponse(HttpServletResponse response) {
        this.response = response;
    }
    public Connection getConnection() {
        return dbcon;
    }

    /**
     * Authentification and Authorisation of logins
      * @return boolean 
     */
    //-------------------------------------
    public boolean checkAuth() {
        //------------------------------------------------------
        String requestedHost = gets.get("requestedHost");
        // Runs before filePath and fileName are read below, so it logs the values left by any
        // earlier call (empty strings at first).
        debug.println("PARSER-PWAUTH","",""," Auth by checkAuth(): " + requestedHost + " " + this.filePath + " " + fileName);
        String authMsgFile = setup.getParm(requestedHost, "AuthMsgFile");
        String ServerRoot = setup.getParm(requestedHost, "ServerRoot");
        // AuthDir is searched as plain text for the requested directory, so it can list several
        // directories in one string.
        String authDir = setup.getParm(requestedHost, "AuthDir");
        //------------------------------------------------------
        filePath = gets.get("filePath");
        fileName = gets.get("fileName");
        debug.println("PARSER-AUTH","","","fileName  :" + fileName);
        // Runs before anything else uses the name, so a fileName containing ".." cannot reach a
        // file outside filePath.
        if (!isInsideBase(filePath, fileName)) {
            debug.println("PARSER-PWAUTH - RETURN FALSE 5a (path outside filePath)","",""," ");
            return false;
        }
        // A fileName of length 0 or 1 needs no login and falls through to return true.
        if (fileName.length() > 1) {
            // Directory part with a trailing '/', taken after normalizing: "sub/./dir/page.html"
            // gives "sub/dir/". A name without '/' gives "", which needs no login.
            String name = normalizedName(fileName);
            int pos = name.lastIndexOf("/");
            String fname = name;
            if (pos < name.length()) fname = name.substring(0, pos + 1);
            debug.println("PARSER-AUTH","","","fname     :" + fname);
            if (fname.length() > 1) {
                debug.println("PARSER-AUTH","","","filePath  :" + filePath);
                debug.println("PARSER-AUTH","","","authDir   :" + authDir);
                // A substring test: the directory counts as protected if its text appears anywhere
                // in authDir. For example, "/sub/dir/" is found in "/sub/dir/ /other/".
                pos = authDir.indexOf(fname);
                debug.println("PARSER-AUTH","","","pos       :" + pos);
                if (pos >= 0) {
                    //------------------------------------------
                    debug.println("PARSER-AUTH","","","getAuthMsg:" + ServerRoot + authMsgFile);
                    String BasicPass = "Basic";
                    // Challenge sent with every 401 so the browser asks the user for a name and
                    // password.
                    String BasicPat  = "BASIC realm=\"Zugangspassort erforderlich\"";
                    String authorization = request.getHeader("Authorization");
                    debug.println("PARSER-AUTH","","","authorization:<" + (authorization == null ? null : "***") + ">");
                    try {
                        if (authorization != null && !authorization.equals("")) {
                            //-----------------------------------
                            // for htaccess
                            //-----------------------------------
                            authorization = authorization.substring(6, authorization.length());
                            debug.println("PARSER-AUTH","","","authorization:<***>");
                            //-----------------------------------
                            Base64 b64dc = new Base64();
                            debug.println("PARSER-AUTH","","","b64dc: " + b64dc);
                            byte b64string[] = null;
                            // Decoded "user:password" text, built with the platform default
                            // charset.
                            String brstring = new String(b64dc.decode(authorization));
                            debug.println("PARSER-AUTH","","","a1) username: ***");
                            //-----------------------
                            //without DB-Connection
                            //-----------------------
                            if (checkPWFile(filePath + fname + ".htaccess", brstring)){
                                debug.println("PARSER-PWAUTH - RETURN TRUE 1a","",""," ");
                                return true;
                            }
                            //-----------------------
                            //with DB-Connection
                            //-----------------------
                            if (dbcon == null)
                                dbcon = new DBConnect(gets.get("requestedHost"), setup, debug).getConnection();
                            // Also stores brUser and brPass, which checkPgfUser relies on, so this
                            // call must come first.
                            if (checkPWauth(filePath, brstring)){
                                return true;
                            }
                            // A successful pgf_pk check skips this block and reaches the final
                            // return true.
                            if (checkPgfUser() == false) {
                                debug.println("PARSER-PWAUTH - RETURN FALSE 6a (wrong pw)","",""," ");
                                response.setHeader("WWW-Authenticate", BasicPat);
                                response.sendError(response.SC_UNAUTHORIZED);
                                response.flushBuffer();
                                return false;
                            }
                        }
                        else {
                            // No header, or an empty one: send a challenge so the client prompts
                            // for credentials.
                            response.setHeader("WWW-Authenticate", BasicPat);
                            response.sendError(response.SC_UNAUTHORIZED);
                            response.flushBuffer();
                            debug.println("PARSER-PWAUTH - RETURN FALSE 7a (no pw)","",""," ");
                            return false;
                        }
                    } catch (Exception e) {
                        // Any failure, including one from sendError, ends in false with no
                        // challenge sent.
                        e.printStackTrace();
                        debug.println("PARSER-PWAUTH - RETURN FALSE 6b","",""," ");
                        return false;
                    }
                    debug.println("PARSER-PWAUTH - RETURN TRUE  6c","",""," ");
                    return true;
                }
                else {
                    // The directory is not listed in authDir, so the file is public.
                    return true;
                }
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    } //public boolean checkAuth() {

    /**
     * Resolves base and base+name against the working directory and removes "." and ".." before
     * comparing element by element. "/srv/www/" with "../etc/x" gives "/srv/etc/x", which is not
     * under "/srv/www", so the result is false. Because name is appended directly, base must end
     * with a separator: "/srv/www" + "x" gives "/srv/wwwx", which also fails. A null base means
     * the working directory, and an unparsable path gives false.
     */
    private static boolean isInsideBase(String base, String name) {
        String b = base == null ? "" : base;
        try {
            Path basePath = Paths.get(b).toAbsolutePath().normalize();
            Path path = Paths.get(b + name).toAbsolutePath().normalize();
            return path.startsWith(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Path drops a trailing slash, so it is added back here. The caller cuts at the last '/', and
     * "a/./b/" must become "a/b/", not "a/b". Unparsable names are returned unchanged.
     */
    private static String normalizedName(String name) {
        try {
            String norm = Paths.get(name).normalize().toString().replace(File.separatorChar, '/');
            return name.endsWith("/") && !norm.endsWith("/") ? norm + "/" : norm;
        } catch (InvalidPathException e) {
            return name;
        }
    }
    /**
     * Authentification by .htaccess-File.</br>
     * @param htaccess String path of .htaccess.
     * @param brstring String decoded credentials (user:password).
     * @return boolean
     */

    //-----------------------------
    public boolean checkPWFile(String htaccess,String brstring){
        //-----------------------------
        try {
            debug.println("PARSER-PWAUTH","",""," Auth by .htaccess-File '" + "" + "' - .htacces: " + htaccess);
            File file = new File(htaccess);
            // A missing file is not an error: returning false lets the database checks run next.
            if (!file.exists()) {
                debug.println("PARSER-AUTH","","","" + " does not exist! " + htaccess);
                return false;
            }
            RandomAccessFile reader =
                new RandomAccessFile(new File(htaccess), "r");
            // Starts as " " so the first length check passes. Reading stops when readLine returns
            // null at end of file, or after a blank line, because the next check breaks before any
            // later lines are compared.
            String pwLine = " ";
            do {
                if(pwLine.length() <= 0) break;
                pwLine = reader.readLine();
                debug.println("PARSER-AUTH","","","" + " base64Auth: ***");
                debug.println("PARSER-AUTH","","","" + " pwline    : ***");
                // The whole line must equal the decoded "user:password" exactly; nothing is hashed
                // or trimmed.
                if (brstring.equals(pwLine)) {
                    reader.close();
                    return true;
                }
            }
            while (pwLine != null);
            reader.close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
      * Authentification by Database-Table auth.</br>
      * @param filePath String
      * @param base64Auth String
      * @return boolean
     */
     //------------------------------------------------
     public boolean checkPWauth(String filePath,String base64Auth){
     //------------------------------------------------
     QueryHandler runQuery     = new QueryHandler(dbcon,gets,setup,debug);
     debug.println("PARSER-PWAUTH","","",""+ " Auth by Database-Table 'auth' - base64Auth : ***");
     // Splits at the first ':' only, so the password may contain colons: "anna:a:b" gives "anna"
     // and "a:b". Text with no colon gives one token, which is rejected.
     String [] token = base64Auth.split(":", 2);
     debug.println("PARSER-PWAUTH","","",""+ " token[0]   : " + token[0]);
     debug.println("PARSER-PWAUTH","","",""+ " token[1]   : ***");
     if (token.length < 2 ) {
         debug.println("PARSER-PWAUTH - RETURN FALSE 1","","",""+ " faild to split string : ***");
         return false;
     }
     else if (token[0] == null || token[0].equals("")) {
         debug.println("PARSER-PWAUTH - RETURN FALSE 2","","",""+ " faild to split string : ***");
         return false;
     }
     else {
         brUser = token[0];
         brPass = token[1];
         debug.println("PARSER-PWAUTH","","",""+ " brUser    : " + brUser);
         debug.println("PARSER-PWAUTH","","",""+ " brPass    : ***");
         // The user name is published into gets before the password is checked, so it is set even
         // when the login fails.
         gets.put("username",brUser);
         // Single quotes are doubled so the name stays inside the SQL literal: o'neil becomes
         // 'o''neil'. The passwd column comes back under the alias dbpass.
         String query = "select passwd as dbpass,passwd,dir,aktman from auth where auth='" + brUser.replace("'", "''") + "'";
         debug.println("PARSER-PWAUTH","","",""+ " query     : " + query);
         String dbPassDecoded = "";
         //----------- Pasword from DB:
         ErrorHandler errorHandler  = new ErrorHandler(dbcon,gets,setup,debug);
         try {
             debug.println("PARSER-PWAUTH","","",""+ " brUser    : " + brUser);
             debug.println("PARSER-PWAUTH","","",""+ " brPass    : ***");
             runQuery.executeQueryToString(query, errorHandler , out);
             // Null means no matching row was put into gets.
             String dbPass = gets.get("dbpass");
             debug.println("PARSER-PWAUTH","","",""+ " dbPass    : ***");
             if (dbPass == null) {
                 debug.println("PARSER-PWAUTH - RETURN FALSE 3","","",""+ " faild to split string : ***");
                 return false;
             }
             // The stored password is base64 encoded, so it is decoded before the plain-text
             // comparison.
             dbPassDecoded = new String(new Base64().decode(dbPass));
             debug.println("PARSER-PWAUTH","","",""+ " dbPass    : ***");
             if (dbPassDecoded == null) {
                 debug.println("PARSER-PWAUTH - RETURN FALSE 5","",""," ");
                 return false;
             }
             else if (dbPassDecoded.equals(brPass) ) {
                 debug.println("PARSER-PWAUTH - RETURN TRUE 1","",""," ");
                 return true;
             }
             else {
                 return false;
             }
         } catch (Exception e) {
                e.printStackTrace();
                debug.println("PARSER-PWAUTH - RETURN FALSE 4","",""," ");
                return false;
         }
     }
 }


     /**
      * Authorisation by Database-Table pgf_pk.</br>
      * @return boolean
      */

    public boolean checkPgfUser() {
         debug.println("PARSER-PWAUTH","","",""+ " Auth by checkPgfUser() - DB-Table pgf_pk User:" + brUser);
         int result = 0;
         // Rebuilt from the fields checkAuth stored, so checkAuth must have run first; the text
         // before the last '/' is the directory.
         String file = filePath + fileName;
         String tst = file.substring(0, file.lastIndexOf("/"));
         debug.println("AWWW","","","" + "mandir:  " + tst );
         String mandir = tst;
         // mandir is the text after the last "/pgfuser/". "/srv/pgfuser/123/docs/x.html" gives the
         // directory "/srv/pgfuser/123/docs" and mandir "123/docs". With no such segment, mandir
         // stays the whole directory and the check below fails.
         if (tst != null && tst.lastIndexOf("/pgfuser/") > 0 &&
             tst.lastIndexOf("/pgfuser/") + 9 < tst.length()) {

             mandir =
                 tst.substring(tst.lastIndexOf("/pgfuser/") + 9, tst.length());
             }
     String Dir = file.substring(0, file.lastIndexOf("/"));
     debug.println("AWWW","","","" + "dir   :  " + Dir );
     debug.println("AWWW","","","" + "mandir:  " + mandir );
     //check if the acces is under pgfuser; (for security reasons)
     if (Dir.endsWith("/pgfuser/" + mandir) == false) {
         debug.println("PARSER-PWAUTH - RETURN FALSE 6","",""," ");
         return false;
     }
     debug.println("AWWW","","","checkPgfUser(gets):"+ gets.toString());
     if (gets == null) {
         debug.println("AWWW","","","checkPgfUser(gets): No gets!!!");
         debug.println("PARSER-PWAUTH - RETURN FALSE 7","",""," ");
         return false;
     }
     // Still empty when checkPWauth rejected the credentials before splitting them.
     if (brUser.length() == 0) {
         debug.println("AWWW","","","checkPgfUser() username empty!!!");
         debug.println("PARSER-PWAUTH - RETURN FALSE 8","",""," ");
         return false;
     }
     QueryHandler queryHandler = new QueryHandler(dbcon, gets, setup, debug);
     ErrorHandler errorHandler = new ErrorHandler(dbcon,gets,setup,debug);
     String sqlUser     = brUser.replace("'", "''");
     String sqlMandir   = mandir.replace("'", "''");
     // The database builds base64 of "kdnr:passwort" so it can be compared with the raw header
     // token. man must equal mandir or its part before the first '/': for "123/docs",
     // substring('123/docs',0,4) is "123". Rows whose name1 begins with the NEUKUNDE: marker are
     // left out.
     String q           = "select encode(decode(kdnr||':'||passwort,'escape'),'base64') as dbauth"
     + " from pgf_pk"
     + " where kdnr='" + sqlUser +"'"
     + " and (man='" + sqlMandir + "' or man=substring('" + sqlMandir + "',0,position('/' in '" + sqlMandir + "')))"
     + " and position('NEUKUNDE:' in name1)<>1;";

     String dbauth = "";
     try {
         queryHandler.executeQueryToString(q, errorHandler , new BufferedOutputStream(out));
         dbauth =  gets.get("dbauth");
     } catch (Exception e)   {}
     if (dbauth == null)  {
         debug.println("AWWW","","","checkPgfUser() no password !!!");
         debug.println("PARSER-PWAUTH - RETURN FALSE 9","",""," ");
         return false;

     }
     // This comparison with brPass is only logged; the decision below uses the header token.
     debug.println("AWWW","","","" + "passwd.equals(brPass):"+dbauth.equals(brPass)+" brPass:***"+" brUser:"+brUser);
     // mandir is published into gets even when the comparison below fails.
     gets.put("mandir",mandir);
     // Compares with the still-encoded header token, so the database's base64 text must match the
     // client's exactly.
     if (dbauth.equals(request.getHeader("Authorization").substring(6)) ) {
         debug.println("PARSER-PWAUTH - RETURN TRUE 10","",""," ");
         return true;
     }
     debug.println("PARSER-PWAUTH - RETURN FALSE 10","",""," ");
     return false;
 }
}
