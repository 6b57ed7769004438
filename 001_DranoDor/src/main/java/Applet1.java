/*
 * Swing applet that suggests entries from a comma-separated word list in the words parameter and
 * opens a search page for the chosen entry. init lays out an input field on top, three buttons and
 * a result label in a BorderLayout, then starts a worker thread from the inner runnable. Every 100
 * ms the worker checks whether the field text has changed. If it has, it matches the text
 * case-insensitively against the words, puts the first three hits on the buttons and lists every
 * hit in the label. A button press hands its label to klicked, which builds a URL from applet
 * parameters and shows it in the same frame; destroy interrupts the worker to stop it.
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Applet1 extends JApplet {
    // defines an Applet using Swing Components
	JTextField eingabe;
	/**
	 * Result line: the comma-separated list of every hit, or the not-found message.
	 */
	JLabel ausgabe;
	/**
	 * The West, Center and East buttons carry the first, second and third hit in list order. With
	 * fewer hits, the remaining buttons keep whatever label they had before.
	 */
	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	/**
	 * Worker thread started in init; destroy interrupts it, which ends its loop at the next sleep.
	 */
	Thread run;
  public void init() {
  	  // defines layout of the Applet
  	  for(int i=1;i<=20000;i++){
          showStatus("public void init() wird geladen");
  	  }
  	  JLabel label = new JLabel("xDEMOx!");
   	  gotobe = new JButton("LOS! suchen!");
   	  gotobc = new JButton("LOS! suchen!");
   	  gotobw = new JButton("LOS! suchen!");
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

        // Pressing Enter does nothing; suggestions come only from the polling worker.
        eingabe.addActionListener(
        new ActionListener(){
          public void actionPerformed( ActionEvent e ){
          }
        }
  	    );	
 	  
      // The worker removes this prompt as soon as the field text differs from its last snapshot,
      // so typing into the field strips it.
      eingabe.setText("Bitte geben Sie hier Ihren Suchbegriff ein");
  	  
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
   * Matching loop run by the worker thread; it owns the parsed word array for the thread's
   * lifetime.
   */
  class PrimeRun implements Runnable {
    long minPrime;
    PrimeRun(long minPrime) {
      this.minPrime = minPrime;
    }
    /**
     * Reused: first as the count of parsed words, then as the scan index in each matching pass.
     */
    int f=0;
    public void run() {
    	String wrd[] = new String[10000]; 
    	// HTML entities for umlauts and ß are turned back into characters so they can match typed
    	// text. A missing words parameter throws here and ends the thread.
    	String words = getParameter("words").replaceAll("&auml;", "ä").replaceAll("&ouml;","ö").replaceAll("&uuml;","ü").replaceAll("&szlig;","ß");
    	repaint();
    	// split the comma-separated word list
    	while(words.indexOf(',')>-1){
    		// Each pass cuts off the text up to the next comma. For "Haus,Maus," this stores Haus
    		// and Maus, and f ends at 2. Text after the last comma is not stored, and more than
    		// 10000 entries exceed the array.
    		String s  = words.substring(0,words.indexOf(','));
    		wrd[f] = s;
    		words = words.substring(s.length()+1,words.length());
    		f++;
    	}
    	int wrds  = f;
    	System.out.println("f:"+f);
    	String ret ="";
    	String rets = ret;
    	// Snapshot of the field; a pass does work only when the current text differs from it.
    	String last = eingabe.getText();
    	while(true){
    		repaint();
    		invalidate();
    	    setVisible(true);
    		rets = ret;
    		ret = "";
    		int i = 0;
    		if(!last.equals(eingabe.getText())){
    	    	if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<wrds){
    				if(wrd[f]!=null && eingabe.getText()!=null){
        				// An empty field matches nothing. For input au over Haus and Maus, Haus
        				// goes to West, Maus to Center, and ret becomes "Haus, Maus".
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
   		        // Taken after the prompt is stripped, so the stripped text becomes the baseline
   		        // for the next comparison.
   		        last = eingabe.getText();
    			// Empty input shows "Begriffe: " with nothing after it; nonempty input without
    			// hits shows the not-found message.
    			if(ret.length()==0&&eingabe.getText().length()!=0){
    				ausgabe.setText("Dieser Suchbegriff existiert nicht");
    			}else{
    			    ausgabe.setText("Begriffe: "+ret);
    			}
    		}
    	    // The sleep sets the 100 ms polling rate. An interrupt from destroy surfaces here and
    	    // returns, ending the thread.
    	    try{
    	       Thread.sleep(100);			
    	    } catch( Exception e){
    	    	e.printStackTrace(); return;
    	    }    		
    	}
 }
  }
}
