/*
 * Loads a class by name at runtime and calls its first public method whose name begins with
 * "start". The name string may carry a query string and space-separated words. loadClass puts
 * "?a=1&b=2" pairs into gets, takes the first word as the class name, and stores the other words
 * as argv[0], argv[1], and so on. The class is created with its no-argument constructor, and the
 * method gets out, con, gets, setup and debug. Its result, cast to String, comes back behind a
 * prefix; a missing method or a failure inside the try yields a message string instead.
 */
package burger.pgfs;

import java.awt.TextField;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.StringTokenizer;

/**
 * <b>ClassHandler</b> to dynamically load Java Classes.</br>
 * The first method of the loaded class whose name starts with "start"
 * is invoked with out, con, gets, setup and debug.
 */

//=========================
public class ClassHandler {
 //======================


  static String Version   = "- Ver.:4.1o";
  static String Copyright = "(c) by J.Doe 1998-2010";
  TextField RMIserver=null, DBserver=null, driver=null, dbase=null, user=null, password=null;
  private WWWGets gets       = null;
  private Connection con     = null;
  private OutputStream out   = null;
  private String classToStart = null;
  private ConfigDomParser setup = null;
  private Debug debug = null;

 /**
  * Constructor, start Values
  * @param classToStart to load to.
  * @param out the output stream passed to the class.
  * @param con the target DB-Connection.
  * @param gets HashMap with Parameters for the class.
  * @param setup the configuration.
  * @param debug the debug output.
  */
  //----------------------------------------------------
  public ClassHandler(String classToStart,OutputStream out, Connection con,
     WWWGets  gets,ConfigDomParser setup,Debug debug) {
  //----------------------------------------------------
     this.setup = setup;
     this.debug = debug;
     this.con   = null;
     this.out   = null;
     this.classToStart   = null;
     this.out   = out;
     this.con   = con;
     this.gets  = gets;
     if (gets == null) {
        debug.println("ALL","","","ALERT!!!!!!!!!!!!!!!!!!!!!!!!");
        debug.println("ALL","","","empty WWWgets!");
        this.gets  = gets;
     }
     this.classToStart = classToStart;
   }
    /**
    * Constructor, start Values
    * @param classToStart to load to.
    * @param out the output stream passed to the class.
    * @param con the target DB-Connection.
    * @param setup the configuration.
    * @param debug the debug output.
    */
     //----------------------------------------------------
     public ClassHandler(String classToStart,OutputStream out, Connection con,
      ConfigDomParser setup,Debug debug) {
     //----------------------------------------------------
        this.setup = setup;
        this.debug = debug;
        this.con   = null;
        this.out   = null;
        this.classToStart   = null;
        this.out   = out;
        this.con   = con;
        gets = new WWWGets(setup,debug);
        if (gets == null) {
           debug.println("ALL","","","ALERT!!!!!!!!!!!!!!!!!!!!!!!!");
           debug.println("ALL","","","empty WWWgets!");
           gets  = new WWWGets(setup,debug);

        }
        this.classToStart = classToStart;
     }

  /**
   * loadClass().
   * @return String Message.
    */
  //----------------------------
  public String loadClass() {
    //---------------------------------------------------
    debug.println("CH","","",Version);
    // Example: "pkg.R?a&b=1&c" gives a="" and b="1". The loop then stops at "c", which has neither
    // '=' nor '&', so c is not stored. A pair beginning with '=' also ends the loop.
    if (classToStart.indexOf("?") > -1) {
      String tmp1 =
          classToStart.substring(classToStart.indexOf("?") + 1,
                                 classToStart.length());
      classToStart = classToStart.substring(0, classToStart.indexOf("?"));
      while (tmp1.indexOf("=") > 0 || tmp1.indexOf("&") > 0) {
        String pair = tmp1.indexOf("&") > 0 ? tmp1.substring(0, tmp1.indexOf("&")) : tmp1;
        if (pair.indexOf("=") < 0)
          pair += "="; // a parameter without a value gets an empty one
        String var = pair.substring(0, pair.indexOf("="));
        String value = pair.substring(pair.indexOf("=") + 1, pair.length());
        if (value.indexOf("&") > 0) {
          value = value.substring(0, value.indexOf("&"));
        }
        gets.put(var, value);
        debug.println("CH","","","gets.put(" + var + "," + value + ")" );
        if (tmp1.indexOf("&") > 0)
          tmp1 = tmp1.substring(tmp1.indexOf("&") + 1, tmp1.length());
        else
          tmp1 = "";
        debug.println("CH","","","tmp1:" + tmp1);
      }
    }

    debug.println("CH","","","classToStart:" + classToStart);

    String errtext = "Try to start classToStart";



    int i = 0;
    StringTokenizer tok = null;
    String flname = "";
    // Holds at most 512 words; a 513th word throws ArrayIndexOutOfBoundsException.
    String[] argv = new String[512];
    // "pkg.R x y" gives the class "pkg.R" with argv[0]="x" and argv[1]="y" in gets. An empty or
    // all-space string throws NoSuchElementException here, outside the try.
    tok = new StringTokenizer(classToStart, " ");
    classToStart = tok.nextToken();
    i = 0;
    while (tok.hasMoreTokens()) {
      flname = tok.nextToken();
      debug.println("CH","","","Token:" + flname);
      argv[i] = flname;
      gets.put("argv[" + (i++) + "]", flname);
    }

    Method TheMain = null;
    Method[] meth = null;

    Object[] args = new Object[3];
    args[0] = out;
    args[1] = con;
    args[2] = gets;

    try {
      // Uses this class's loader; newInstance needs an accessible no-argument constructor, and a
      // failure lands in the catch.
      Class cl = Class.forName(classToStart);
      Object obj = cl.newInstance();

      // getMethods returns public methods, inherited ones included, in no fixed order, so if there
      // are several start* methods, which one runs is not fixed.
      meth = cl.getMethods();
      debug.println("CH","","","Methods  :" + meth.length);
      for (i = 0; i < meth.length; i++) {
        String methoden = meth[i].getName();
        debug.println("CH","","","Method(d):" + methoden);
        errtext += " " + methoden;
        if (methoden.startsWith("start")) {
          debug.println("CH","","","Method found:" + methoden);
          TheMain = meth[i];

          debug.println("CH","","","START found - TheMain:" + TheMain);
          debug.println("CH","","","START found - args:" + args);
          debug.println("CH","","","START found getParameterTypes()            :" + TheMain.getParameterTypes());
          debug.println("CH","","","START found getParameterTypes().length     :" + TheMain.getParameterTypes().length);
          for (int y = 0; y < TheMain.getParameterTypes().length; ++y) {
            debug.println("CH","","","Param " + y + " annotation @" + TheMain.getParameterTypes()[y].getName());
          }
          debug.println("CH","","","args[0] :" + args[0]);
          debug.println("CH","","","args[1] :" + args[1]);
          debug.println("CH","","","args[2] :" + args[2]);
          // The target must take five parameters compatible with (out, con, gets, setup, debug) in
          // that order. A void method gives "RESULT of INVOKE:null", and a non-String result
          // throws ClassCastException into the catch.
          return "RESULT of INVOKE:" + (String)TheMain.invoke(obj, out, con, gets,setup,debug);

        }
      }
      // No public method name begins with "start".
      return "loadClassDynamic()" + classToStart + " not found!";
    } catch (Exception e) {
      // Exceptions are logged and printed, then turned into the ERROR message below.
      debug.println("ALL","","",e + "");
      e.printStackTrace();
    }
    debug.println("CH5","","","loadClass()" + classToStart + " ERROR!");
    return "loadClass()" + classToStart + " ERROR!";
  } //public void loadClass()
}
