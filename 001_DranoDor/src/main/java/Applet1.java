import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Swing applet that suggests up to three words from the "words" parameter matching the typed text
 * and opens a search page for a clicked suggestion.
 */
public class Applet1 extends JApplet {
    // defines an Applet using Swing Components
	JTextField eingabe;
	JLabel ausgabe;
	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	Thread run;
  public void init() {
  	  // defines layout of the Applet
  	  for(int i=1;i<=20000;i++){
          showStatus("public void init() wird geladen");
  	  }
  	  JLabel label86 = new JLabel("xDEMOx!");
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
      // The constructor argument is stored in minPrime, but run() never reads it.
      PrimeRun p = new PrimeRun(10);
	  
      // The thread reads eingabe, so the fields must be assigned before start().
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
          }
        }
  	    );	
 	  
      // The background thread strips this prompt from the field once the text differs from the
      // text it last saw.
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
  /**
   * Builds the URL from the applet parameters requestedHost, missing_page and parms. A missing
   * parameter is concatenated as "null". Any exception is only printed.
   */
  void klicked(String such){
	  try{
	   	String requestedHost = getParameter("requestedHost");
	   	String missing_page = getParameter("missing_page");
	   	String parms = getParameter("parms");
	   	// Only the four German letters are percent-escaped, using single-byte Latin-1 codes.
	   	// Spaces and '&' pass through unchanged.
	   	such = such.replaceAll("ä","%E4").replaceAll("ö","%F6").replaceAll("ü","%FC").replaceAll("ß","%DF");
		URL u = new URL("http://"+requestedHost+missing_page+"?"+parms+"&such="+such+"&wg=");
		System.out.println(u);
		getAppletContext().showDocument(u,"_self");
	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }
  
  /**
   * Runs forever, polling the input field every 100 ms and updating the buttons and the result
   * label.
   */
  class PrimeRun implements Runnable {
    long minPrime;
    PrimeRun(long minPrime) {
      this.minPrime = minPrime;
    }
    int f=0;
    public void run() {
    	String ws[] = new String[10000]; 
    	// A missing "words" parameter throws a NullPointerException here and ends the thread.
    	String words = getParameter("words").replaceAll("&auml;", "ä").replaceAll("&ouml;","ö").replaceAll("&uuml;","ü").replaceAll("&szlig;","ß");
    	repaint();
    	// split the comma-separated word list
    	while(words.indexOf(',')>-1){
    		String nach  = words.substring(0,words.indexOf(','));
    		ws[f] = nach;
    		words = words.substring(nach.length()+1,words.length());
    		f++;
    	}
    	int faktor  = f;
    	System.out.println("f:"+f);
    	String ip ="";
    	String last = ip;
    	String lastret = eingabe.getText();
    	while(true){
    		repaint();
    		invalidate();
    	    setVisible(true);
    		last = ip;
    		ip = "";
    		int ip2 = 0;
    		// Matching only runs when the text has changed since the previous pass.
    		if(!lastret.equals(eingabe.getText())){
    	    	if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<faktor){
    				if(ws[f]!=null && eingabe.getText()!=null){
        				if(eingabe.getText().length()>0&&ws[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1){
            				// The first three matches go to the West, Center and East buttons.
            				// Buttons keep old labels when there are fewer matches.
            				if(ip2 == 0) gotobw.setText(ws[f]);
            				if(ip2 == 1) gotobc.setText(ws[f]);
            				if(ip2 == 2) gotobe.setText(ws[f]);
        					ip2++;
        					if(ip.length()==0){
        						ip = ws[f];
        					}else{
        						ip = ip +", "+ws[f]; 	
        					}
        				}
        			}
    			    f++;
    			}
   		        lastret = eingabe.getText();
    			// Empty input shows "Begriffe: " with nothing after it.
    			if(ip.length()==0&&eingabe.getText().length()!=0){
    				ausgabe.setText("Dieser Suchbegriff existiert nicht");
    			}else{
    			    ausgabe.setText("Begriffe: "+ip);
    			}
    		}
    	    try{
    	       Thread.sleep(100);			
    	    } catch( Exception e){
    	    	e.printStackTrace(); return;
    	    }    		
    	}
 }
  }
}
