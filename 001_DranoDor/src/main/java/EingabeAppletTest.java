/*
 * Swing applet that suggests entries from the comma-separated words parameter and opens a search
 * page for the chosen one, with the result text scrolling in the label. init builds the field,
 * three buttons and a label in a BorderLayout and starts a CheckInput worker. Every 250 ms the
 * worker checks whether the field text changed. On a change, it fills the buttons with the first
 * three case-insensitive hits and, after the sleep, stores the hit list with the typed text
 * upper-cased. On unchanged passes, it redraws that stored text from a moving offset so it
 * scrolls. Buttons call klicked with their label; Enter refills the prompt, which the worker
 * strips again.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EingabeAppletTest extends JApplet {
    // defines an Applet using Swing Components
	JTextField eingabe;
	/**
	 * Label updated by the worker, either with the not-found message or with the scrolling text.
	 */
	JLabel ausgabe;
	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	/**
	 * Worker running CheckInput; destroy interrupts it, and the sleep's catch then returns.
	 */
	Thread run;
  public void init() {
  	  setBackground(Color.blue);
      // defines layout of the Applet
      showStatus("public void init() wird geladen");
  	  JLabel label = new JLabel("EingabeApplet");
   	  gotobe = new JButton("");
   	  gotobc = new JButton("Bitte geben Sie Ihren Suchberiff im Eingabefeld ein");
   	  gotobw = new JButton("");
  	  eingabe = new JTextField("");
  	  ausgabe = new JLabel(); 
  	    
      setLayout(new BorderLayout() );
    
      add("North", eingabe );
      add("East", gotobe );
      add("Center", gotobc );
      add("West", gotobw );
      add("South", ausgabe );
      CheckInput p = new CheckInput();
	  
      run = new Thread(p);
      run.start();
        gotobw.addActionListener(
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
        	  klickedw();
          }
        }
  	    );	
        
        gotobc.addActionListener(
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
        	  klickedc();
          }
        }
  	    );	
        gotobe.addActionListener(
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
        	  klickede();
          }
        }
  	    );	
  	    
        eingabe.addActionListener(
		        
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
        	  // The worker removes this prompt on its next pass, leaving an empty field.
        	  eingabe.setText("Bitte geben Sie hier Ihren Suchbegriff ein");
          }
        }
  	    );	
  	    
      Graphics g = this.getGraphics();
      update(g);
      repaint();
      invalidate();
      setVisible(true);
  }	    	
  /**
   * Stops the checking thread when the page is left.
   */
  public void destroy(){
	  run.interrupt();
  }
  void klickedw(){
	  klicked(gotobw.getText());
  }
  void klickedc(){
	  klicked(gotobc.getText());
  }
  void klickede(){
	  klicked(gotobe.getText());
  }
  void klicked(String such){
	  try{
	   	String requestedHost = getParameter("requestedHost");
	   	String missing_page = getParameter("missing_page");
	   	String parms = getParameter("parms");
	   	such = such.replaceAll("ä","%E4").replaceAll("ö","%F6").replaceAll("ü","%FC").replaceAll("ß","%DF");
		URL u = new URL("http://"+requestedHost+missing_page+"?"+parms+"&such="+such+"&wg=");
		System.out.println(u);
		getAppletContext().showDocument(u,"_self");
	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }  
  /**
   * Worker with a 250 ms cycle. It keeps the parsed words, the field snapshot, the scroll text and
   * the scroll offset as locals across passes.
   */
  class CheckInput implements Runnable {
    int f=0;
    public void run() {
    	String wrd[] = new String[10000];
    	// Text scrolled on idle passes. It starts empty, then holds the not-found message or the
    	// last nonempty hit list.
    	String lastret = "";
    	// Entities become umlauts and ß; a missing words parameter throws and ends the worker.
    	String words = getParameter("words").replaceAll("&auml;", "ä").replaceAll("&ouml;","ö").replaceAll("&uuml;","ü").replaceAll("&szlig;","ß");
    	repaint();
    	// split the comma-separated word list
    	while(words.indexOf(',')>-1){
    		// Keeps only pieces followed by a comma: "x,y," gives two words. The array holds at
    		// most 10000.
    		String s  = words.substring(0,words.indexOf(','));
    		wrd[f] = s;
    		words = words.substring(s.length()+1,words.length());
    		f++;
    	}
    	int wrds  = f;
    	System.out.println("f:"+f);
    	String ret ="";
    	String last = eingabe.getText();
    	// ip is the scroll offset into lastret. It persists across passes.
    	int ip = 0;
    	while(true){
    		// A pass is idle when the text equals the snapshot. Only idle passes write the
    		// scrolling text, so the first pass after an edit leaves the label as it was, apart
    		// from the not-found case.
    		boolean idle = true;
    		repaint();
    		invalidate();
    	    setVisible(true);
    		ret = "";
    		int i = 0;
    		if(!last.equals(eingabe.getText())){
    			idle = false;
    	    	if((eingabe.getText()).indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<wrds){
    				if(wrd[f]!=null && eingabe.getText()!=null){
        				// Case-insensitive substring match in list order; the first three hits
        				// label the West, Center and East buttons.
        				if(eingabe.getText().length()>0&&wrd[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1){
            				if(i == 0) gotobw.setText(wrd[f]);
            				if(i == 1) gotobc.setText(wrd[f]);
            				if(i == 2) gotobe.setText(wrd[f]);
        					i++;
        					if(ret.length()==0){
        						ret = wrd[f];
        					}else{
        						ret = ret +", "+wrd[f]; 	
        					}
        				}
        			}
    			    f++;
    			}
    			// Empty input leaves both ret and lastret untouched, so the previous text keeps
    			// scrolling.
    			if(ret.length()==0&&eingabe.getText().length()!=0){
    				lastret = "Dieser Suchbegriff existiert nicht";
    				ausgabe.setText(lastret);
    			}
   		        last = eingabe.getText();
    		}
    		System.out.println("idle:"+idle+" ip:"+ip+" last:"+last+" lastret:"+lastret);
    		// Resetting once ip exceeds the length keeps substring(ip) in range. ip equal to the
    		// length gives an empty tail.
    		if(ip>lastret.length())ip=0;
    		if(idle){
   			    // Shows the tail from ip followed by the full text. For lastret = "abc" and ip = 1 this
   			    // gives "bc    abc    ", so the text appears to scroll.
   			    ausgabe.setText("Begriffe: "+lastret.substring(ip,lastret.length())+"    "+lastret+"    ");
    		}
    		// Advances on every pass, idle or not. For lastret "abc", idle passes show offsets 0
    		// to 3 and then reset, a four-pass cycle of about one second.
    		ip++;
    	    try{
    	       // An interrupt from destroy ends the worker through the return in the catch.
    	       Thread.sleep(250);			
    	    } catch( Exception e){
    	    	e.printStackTrace(); return;
    	    }    		
   			// lastret is updated after the sleep, so a new match list shows up on the following idle
   			// pass. Occurrences of the typed text are upper-cased, case-sensitively.
   			if(ret.length()>0){
    			 // The field is read again after the sleep. For typed au, "Haus, Maus" becomes
    			 // "HAUs, MAUs", while typed HA leaves "haus" as it is.
    			 lastret = ret.replace(eingabe.getText(), eingabe.getText().toUpperCase());
   			}
    	}
    }
  }  
  /**
   * Poller with a 100 ms cycle. On idle passes it shows the typed text itself instead of a hit
   * list; on a change pass it writes only the not-found message to the label.
   */
  class PrimeRun implements Runnable {
    long minPrime;
    PrimeRun(long minPrime) {
      this.minPrime = minPrime;
    }
    int f=0;
    public void run() {
    	String wrd[] = new String[10000]; 
    	// Same parsing as CheckInput: entities become characters, and each comma-terminated piece
    	// becomes one word.
    	String words = getParameter("words").replaceAll("&auml;", "ä").replaceAll("&ouml;","ö").replaceAll("&uuml;","ü").replaceAll("&szlig;","ß");
    	repaint();
    	// split the comma-separated word list
    	while(words.indexOf(',')>-1){
    		String s  = words.substring(0,words.indexOf(','));
    		wrd[f] = s;
    		words = words.substring(s.length()+1,words.length());
    		f++;
    	}
    	int wrds  = f;
    	System.out.println("f:"+f);
    	String ret ="";
    	String rets = ret;
    	String last = eingabe.getText();
    	while(true){
    		boolean idle = true;
    		System.out.println("idle:"+idle);
    		// ip is reset to 0 on every pass, so the substring below always starts at 0.
    		int ip = 0;
    		repaint();
    		invalidate();
    	    setVisible(true);
    		rets = ret;
    		ret = "";
    		int i = 0;
    		// A changed text strips the prompt, relabels up to three buttons with hits and records
    		// the new snapshot.
    		if(!last.equals(eingabe.getText())){
    			idle = false;
    	    	if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<wrds){
    				if(wrd[f]!=null && eingabe.getText()!=null){
        				if(eingabe.getText().length()>0&&wrd[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1){
            				if(i == 0) gotobw.setText(wrd[f]);
            				if(i == 1) gotobc.setText(wrd[f]);
            				if(i == 2) gotobe.setText(wrd[f]);
        					i++;
        					if(ret.length()==0){
        						ret = wrd[f];
        					}else{
        						ret = ret +", "+wrd[f]; 	
        					}
        				}
        			}
    			    f++;
    			}
    			if(ret.length()==0&&eingabe.getText().length()!=0){
    				ausgabe.setText("Dieser Suchbegriff existiert nicht");
    			}
   		        last = eingabe.getText();
    		}
    		System.out.println("idle:"+idle+" ip:"+ip+" last:"+last);
    		if(idle){
   			  // With ip at 0, this shows the whole typed text; input au displays "Begriffe: au".
   			  ausgabe.setText("Begriffe: "+last.substring(ip,last.length()));
    		}
    		ip++;
    		// This is true for any ip under length + 50, so ip returns to 0 here as well.
    		if(ip<last.length()+50){
    			ip=0;
    		}
    	    try{
    	       // Sets the 100 ms polling interval.
    	       Thread.sleep(100);			
    	    } catch( Exception e){
    	    	e.printStackTrace();
    	    }    		
    	}
    }
  }
}
