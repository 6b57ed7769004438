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

/**
 * Variant of EingabeApplet whose idle loop scrolls the last match list in the result label.
 */
public class EingabeAppletTest extends JApplet {
    // defines an Applet using Swing Components
	JTextField eingabe;
	JLabel ausgabe;
	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	Thread run;
  public void init() {
  	  setBackground(Color.blue);
      // defines layout of the Applet
      showStatus("public void init() wird geladen");
  	  JLabel label86 = new JLabel("EingabeApplet");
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
      // The PrimeRun class defined below is never started here; CheckInput is used instead.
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
  class CheckInput implements Runnable {
    int f=0;
    public void run() {
    	// Split rule as elsewhere: only comma-terminated items are kept, at most 10000.
    	String ws[] = new String[10000];
    	String last = "";
    	// An absent "words" parameter causes a NullPointerException and ends the thread.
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
    	String lastret = eingabe.getText();
    	// p is the scroll offset into last. It persists across passes.
    	int p = 0;
    	while(true){
    		// idle stays true on passes where the text did not change. Only those passes scroll
    		// the label.
    		boolean idle = true;
    		repaint();
    		invalidate();
    	    setVisible(true);
    		ip = "";
    		int ip2 = 0;
    		if(!lastret.equals(eingabe.getText())){
    			idle = false;
    	    	if((eingabe.getText()).indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<faktor){
    				if(ws[f]!=null && eingabe.getText()!=null){
        				if(eingabe.getText().length()>0&&ws[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1){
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
    			// Unlike the other versions, a found match writes nothing here. The label is
    			// filled by the idle branch on later passes.
    			if(ip.length()==0&&eingabe.getText().length()!=0){
    				last = "Dieser Suchbegriff existiert nicht";
    				ausgabe.setText(last);
    			}
   		        lastret = eingabe.getText();
    		}
    		System.out.println("idle:"+idle+" ip:"+p+" last:"+lastret+" lastret:"+last);
    		// Resetting once p exceeds the length keeps substring(p) in range. p equal to the
    		// length gives an empty tail.
    		if(p>last.length())p=0;
    		if(idle){
   			    // Shows the tail from p followed by the full text. For last = "abc" and p = 1 this
   			    // gives "bc    abc    ", so the text appears to scroll.
   			    ausgabe.setText("Begriffe: "+last.substring(p,last.length())+"    "+last+"    ");
    		}
    		p++;
    	    try{
    	       Thread.sleep(250);			
    	    } catch( Exception e){
    	    	e.printStackTrace(); return;
    	    }    		
   			// last is updated after the sleep, so a new match list shows up on the following idle
   			// pass. Occurrences of the typed text are upper-cased, case-sensitively.
   			if(ip.length()>0){
    			 last = ip.replace(eingabe.getText(), eingabe.getText().toUpperCase());
   			}
    	}
    }
  }  
  /**
   * Not started anywhere in this class.
   */
  class PrimeRun implements Runnable {
    long minPrime;
    PrimeRun(long minPrime) {
      this.minPrime = minPrime;
    }
    int f=0;
    public void run() {
    	String ws[] = new String[10000]; 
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
    		boolean idle = true;
    		System.out.println("idle:"+idle);
    		// p is reset to 0 on every pass, so the substring below always starts at 0.
    		int p = 0;
    		repaint();
    		invalidate();
    	    setVisible(true);
    		last = ip;
    		ip = "";
    		int ip2 = 0;
    		if(!lastret.equals(eingabe.getText())){
    			idle = false;
    	    	if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1){
    	    		eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein", ""));
    	    	    eingabe.setCaretPosition(eingabe.getText().length());
    	    	}
    			f=0;
    			while(f<faktor){
    				if(ws[f]!=null && eingabe.getText()!=null){
        				if(eingabe.getText().length()>0&&ws[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1){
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
    			if(ip.length()==0&&eingabe.getText().length()!=0){
    				ausgabe.setText("Dieser Suchbegriff existiert nicht");
    			}
   		        lastret = eingabe.getText();
    		}
    		System.out.println("idle:"+idle+" ip:"+p+" last:"+lastret);
    		if(idle){
   			  ausgabe.setText("Begriffe: "+lastret.substring(p,lastret.length()));
    		}
    		p++;
    		// This is true for any p under length + 50, so p returns to 0 here as well.
    		if(p<lastret.length()+50){
    			p=0;
    		}
    	    try{
    	       Thread.sleep(100);			
    	    } catch( Exception e){
    	    	e.printStackTrace();
    	    }    		
    	}
    }
  }
}
