/*
 * Swing applet on a blue background that suggests entries from the comma-separated words parameter
 * and opens a search page for the chosen one. init places the input field, three buttons and a
 * result label in a BorderLayout and starts a worker thread. Every 100 ms the worker compares the
 * field text with its last snapshot. On a change, it matches case-insensitively, labels the
 * buttons with the first three hits and lists all hits below. Pressing Enter puts the prompt into
 * the field, which the worker then strips. Button presses go through klicked to a URL built from
 * applet parameters.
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

public class EingabeApplet extends JApplet {
    // defines an Applet using Swing Components
	JTextField eingabe;
	/**
	 * Shows "Begriffe: " plus every hit, or the not-found message when nonempty input matches
	 * nothing.
	 */
	JLabel ausgabe;
	/**
	 * Center starts with an instruction text and later carries the second hit; West and East start
	 * empty and carry the first and third.
	 */
	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	/**
	 * Worker thread; interrupting it from destroy ends its loop at the sleep.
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
      PrimeRun p = new PrimeRun(10);
	  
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
  	    
        // Enter puts the prompt into the field. On its next pass the worker sees the change and
        // removes the prompt, leaving "", so Enter clears the input and the label shows "Begriffe:
        // ".
        eingabe.addActionListener(
		        
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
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
   * Worker body: parses the word list once, then polls the field until interrupted.
   */
  class PrimeRun implements Runnable {
    long minPrime;
    PrimeRun(long minPrime) {
      this.minPrime = minPrime;
    }
    int f=0;
    public void run() {
    	String wrd[] = new String[10000]; 
    	// Entities for umlauts and ß become characters so they can match typed text. If words is
    	// absent, this throws and the worker stops.
    	String words = getParameter("words").replaceAll("&auml;", "ä").replaceAll("&ouml;","ö").replaceAll("&uuml;","ü").replaceAll("&szlig;","ß");
    	repaint();
    	// split the comma-separated word list
    	while(words.indexOf(',')>-1){
    		// Stores each piece ending in a comma: "a,b,c" yields a and b only, f = 2. More than
    		// 10000 pieces exceed the array.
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
    		repaint();
    		invalidate();
    	    setVisible(true);
    		rets = ret;
    		ret = "";
    		int i = 0;
    		// Unchanged text skips matching, so the buttons and label keep their last state.
    		if(!last.equals(eingabe.getText())){
    	    	// The prompt is removed wherever it occurs, and the caret moves to the end of what
    	    	// remains.
    	    	if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<wrds){
    				if(wrd[f]!=null && eingabe.getText()!=null){
        				// Case-insensitive substring test in list order; input OR matches Tor and
        				// Ort, giving buttons West = Tor, Center = Ort.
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
   		        // Snapshot taken after stripping, so the stripped text is not seen as a new
   		        // change.
   		        last = eingabe.getText();
    			if(ret.length()==0&&eingabe.getText().length()!=0){
    				ausgabe.setText("Dieser Suchbegriff existiert nicht");
    			}else{
    			    ausgabe.setText("Begriffe: "+ret);
    			}
    		}
    	    // Polls every 100 ms; an interrupt ends the thread through the return.
    	    try{
    	       Thread.sleep(100);			
    	    } catch( Exception e){
    	    	e.printStackTrace(); return;
    	    }    		
    	}
    }
  }
}
