/*
 * Applet that suggests terms while the user types. init reads the page parameters, lays out a text
 * field, three buttons and a status label, moves the result list into its own frame and starts a
 * CheckInput thread. That thread splits the comma-separated words parameter into a term array and
 * the list model. It then sleeps speed milliseconds between passes, and on each pass compares the
 * field text with the text it saw last. On a change it does a case-insensitive substring search,
 * puts the first three hits on the buttons and refills the list; on unchanged passes it scrolls
 * the hit text through the label. A button click sends the browser to a search page for that
 * button's text.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class Input extends JApplet
{
	JTextField eingabe;
	JLabel ausgabe;

	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	/**
	 * Model of the result list: it holds every term after initialize and only the matches after
	 * each changed input; updateList copies it into list.
	 */
	Vector listvec;
	JList  list;
	JScrollPane listScrollPane;

	JFrame jf;
	JPanel jp;
	Thread run;

	String host;
	String protokoll;
	String pages;
	String topage;
	String parms;
	String runspeed;
	int    speed = 100;
	String debugstr;
	public void init()
	{
		setBackground(Color.blue);
		showStatus("public void init() wird geladen");

		JLabel label   = new JLabel("Input");
		gotobe     = new JButton("");
		gotobc     = new JButton("Bitte geben Sie Ihren Suchberiff im Eingabefeld ein");
		gotobw     = new JButton("");

		listvec = new Vector(0);
		listvec.addElement("Eins");
		listvec.addElement("Zwei");
		listvec.addElement("Drei");
		listvec.addElement("Vier");
		list  = new JList(listvec);
		list.setVisibleRowCount(5);
		// This is a local variable, so the listScrollPane field is never set here; the frame below
		// receives this local instance.
		JScrollPane listScrollPane = new JScrollPane(list);

		host          = getParameter("requestedHost");
		protokoll     = getParameter("protokoll");
		if (protokoll==null)
		{	protokoll = "http://";
		}
		pages         = getParameter("missing_page");
		topage        = getParameter("topage");
		// Without a topage parameter, the button links go to the missing_page value.
		if(topage==null ) topage = pages;

		parms         = getParameter("parms");

		runspeed      = getParameter("runspeed");
		// A missing or non-numeric runspeed makes valueOf throw; the exception is dropped and
		// speed keeps its default of 100 milliseconds.
		try {	speed = Integer.valueOf(runspeed);	}
		catch(Exception e) {}

		String btw    = getParameter("btextw");
		String btc    = getParameter("btextc");
		String bte    = getParameter("btexte");
		if(btw==null) btw="";
		if(btc==null) btc="";
		if(bte==null) bte="";

		debugstr      = getParameter("debugstr");

		System.out.println("runspeed:"+runspeed);
		System.out.println("speed:"+speed);
	    gotobw.setText(btw);
	    gotobc.setText(btc);
	    gotobe.setText(bte);

		eingabe    = new JTextField("");
		ausgabe      = new JLabel();
		setLayout(new BorderLayout());
		add("North", eingabe);
		add("East",  gotobe);
		add(listScrollPane,    "Center");
		add("Center", gotobc);
		add("West",  gotobw);
		add("South", ausgabe);

		gotobw.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent ev)
										{
											klickedw();
										}
									}
								  );
		gotobc.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent ev)
										{
											klickedc();
										}
									}
								  );
		gotobe.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent ev)
										{
											klickede();
										}
									}
								  );
		eingabe.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent ev)
										{
											// Pressing Enter fills the field with the prompt text;
											// the checker's next pass sees a changed field and
											// strips that text, so the field ends empty with the
											// caret at its end.
											eingabe.setText("Bitte geben Sie hier Ihren Suchbegriff ein");
										}
									}
								  );
		update(getGraphics());
		this.repaint();
		this.invalidate();
		this.setVisible(true);

        CheckInput checkInput = new CheckInput();

        // Aufbau des Ausgangsfensters der Liste
        jf = new JFrame("Gefundene Begriffe");
        jp = new JPanel(new BorderLayout());
        System.out.println("listScrollPane"+listScrollPane);
        // The scroll pane moves from the applet's centre area into the frame: a Swing component
        // has only one parent.
        jf.getContentPane().add(listScrollPane, BorderLayout.CENTER);
        jf.setLocation(300,300);
        jf.pack();
        jf.setVisible(true);

        jp.setLocation(400,400);
        jp.setVisible(true);

        // initialize runs here and again at the start of run; it starts counting from 0 each time.
        checkInput.initialize();
		run = new Thread(checkInput);
		run.start();
	}

	/**
	 * Stops the checking thread and closes the frame of the list when the page is left.
	 */
	public void destroy()
	{
		run.interrupt();
		jf.dispose();
	}
    /**
     * Runnable that parses the words parameter into a local array, then every 100 milliseconds
     * repeats the match pass of CheckInput.do_check. It sets the buttons and the label but not the
     * list or the scrolling text.
     */
    class PrimeRun implements Runnable
    {
        long minPrime;
        PrimeRun(long minPrime) {
            this.minPrime = minPrime;
        }
		int	f = 0; // Nummer des gefundenen Begriffs

		public void run()
		{
			long wrds = 0; // Anzahl der Begriffe
			String[] wrd = new String[10000]; // alle Begriffe

			String alleWoerter = getParameter("words");
			alleWoerter = alleWoerter.replaceAll("&auml;" ,"ä");
			alleWoerter = alleWoerter.replaceAll("&ouml;" ,"ö");
			alleWoerter = alleWoerter.replaceAll("&uuml;" ,"ü");
			alleWoerter = alleWoerter.replaceAll("&szlig;","ß");
			Input.this.repaint();

			// alle Worte, die zur Kontrolle benutzt werden
			while(alleWoerter.indexOf(',')>-1)
			{
				String s = alleWoerter.substring(0,alleWoerter.indexOf(','));
				wrd[f]=s;
				alleWoerter = alleWoerter.substring(s.length()+1,alleWoerter.length());
				f++;
			}
			wrds = f;
			System.out.println("f:"+f);


				String ret = ""; // gefundene Begriffe für die Ausgabezeile
				String rets = ret;
				String last   = eingabe.getText();

				while(true)
				{
					Input.this.repaint();
					Input.this.invalidate();
					Input.this.setVisible(true);

					rets = ret;
					ret = "";
					int i = 0;
					if(!last.equals(eingabe.getText()))
					{
						if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1)
						{
							eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein",""));
							eingabe.setCaretPosition(eingabe.getText().length());
						}

						for (f=0; f<wrds; f++)
						{
				            if(wrd[f]!=null
						    &&eingabe.getText()!=null
				            &&eingabe.getText().length()>0
				            &&wrd[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1
				            )
	                        {
								// Only the first three hits reach the buttons; with fewer hits,
								// the remaining buttons keep their earlier texts.
								if(i==0) gotobw.setText(wrd[f]);
								if(i==1) gotobc.setText(wrd[f]);
								if(i==2) gotobe.setText(wrd[f]);
								i++;
								if (ret.length()==0)
								{
									ret = wrd[f];
								}
								else
								{
									ret += ", "+wrd[f];
								}
	                        }
						}
						last = eingabe.getText();


				        // An empty field writes "Begriffe: " with no terms instead of the
				        // not-found message.
				        if(ret.length()==0&&eingabe.getText().length()!=0)
				        {
				            ausgabe.setText("Dieser Suchbegriff existiert nicht");
				        }
				        else
				        {
							ausgabe.setText("Begriffe: "+ret);
						}
					}

					try { Thread.sleep(100); }
					catch(Exception ex) {ex.printStackTrace();}
				}
			}
	}

    void klickedw() {klicked(gotobw.getText());}
    void klickedc() {klicked(gotobc.getText());}
    void klickede() {klicked(gotobe.getText());}
    /**
     * Builds the search link from protokoll, host, topage and parms and opens it in the applet's
     * own window. Before that, ä, ö, ü, ß and the colon become percent codes, so the word Bär is
     * sent as such=B%E4r. A malformed URL or a failed call is printed and the page stays.
     */
    void klicked(String ur)
    {
		try {
		ur = ur.replaceAll("ä","%E4");
		ur = ur.replaceAll("ö","%F6");
		ur = ur.replaceAll("ü","%FC");
		ur = ur.replaceAll("ß","%DF");
		ur = ur.replaceAll(":","%3A");
		URL einURL = new URL(protokoll + host + topage + "?" + parms + "&such=" + ur+"&wg=");
		System.out.println(einURL);
		getAppletContext().showDocument(einURL, "_self"); // Web-Browser öffnet die Seite
		}catch(Exception ex) {ex.printStackTrace();}
	}


	public class CheckInput implements Runnable
	{
		int  wrds = 10000; // max. Zahl der prüfbaren Begriffe
		/**
		 * Fixed at 10000 slots; initialize lowers wrds to the parsed count while the array keeps
		 * its size.
		 */
		String wrd[] = new String[wrds];
		String lastret = "";
		String words = "";
		String ret   = "";
		String rets  = ret; // vorherige gefundene Begriffe

		/**
		 * Splits words at commas: each piece before a comma goes to wrd and listvec, and text
		 * after the last comma is dropped. So "Haus,Baum,Rad" yields Haus and Baum, while
		 * "Haus,Baum,Rad," yields all three. Resetting last to "" makes the next do_check treat
		 * any non-empty field as changed.
		 */
		public void initialize()
		{
			f = 0;
			last = "";
			// A missing words parameter becomes the text "null" instead of throwing.
			words = "" + getParameter("words");
			// Entity forms of the umlauts are turned into characters before splitting, so matching
			// and the button texts use ä, ö, ü and ß.
			words = words.replaceAll("&auml;" ,"ä");
			words = words.replaceAll("&ouml;" ,"ö");
			words = words.replaceAll("&uuml;" ,"ü");
			words = words.replaceAll("&szlig;","ß");
			listvec.clear();

			// alle Worte, die zur Kontrolle benutzt werden
			while(words.indexOf(',')>-1)
			{
				String s = words.substring(0,words.indexOf(','));
				listvec.addElement(s);
				wrd[f]=s;
				words = words.substring(s.length()+1,words.length());
				f++;
			}
			wrds = f; // setzen der tatsächlichen Anzahl der Begriffe
			System.out.println("f:"+f);
			updateList();
		}

		int	f   = 0; // Nummer des gefundenen Begriffs
		/**
		 * Field text from the previous changed pass; do_check searches only when the field differs
		 * from it.
		 */
		String last;
		/**
		 * Start offset into lastret for the scrolling label text; it advances by one each pass and
		 * wraps to 0.
		 */
		int    ip  = 0;
		int    fc  = 0; // Anzahl der gefindenen Werte

		public void run()
		{
			initialize();
			while(true)
			{
				do_check();

				// je häufiger    diese Methode aufgerufen wird, desto schneller scrollt die Anzeige
				Input.this.repaint();
				Input.this.invalidate();
				Input.this.setVisible(true);

				// The interrupt from destroy makes this sleep throw, even if it arrives during
				// do_check, and the return ends the thread.
				try { Thread.sleep(speed); }
				catch(Exception ex) {ex.printStackTrace(); return;}
			}
		}

		public  void do_check()
		{
			// idle stays true only on passes where the input did not change; only those passes
			// write the scrolling text.
			boolean idle = true;
			// ret is rebuilt from scratch, so it is non-empty only on passes where the input
			// changed and matched something.
			rets = ret;
			ret  = "";

			int i = 0;
			String se = "";
			if(!last.equals(eingabe.getText()))
			{
				idle = false;
				if(eingabe.getText().indexOf("Bitte geben Sie hier Ihren Suchbegriff ein")>-1)
				{
					eingabe.setText(eingabe.getText().replace("Bitte geben Sie hier Ihren Suchbegriff ein",""));
					eingabe.setCaretPosition(eingabe.getText().length());
				}

				fc = 0; // Anzahl der gefindenen Werte
				listvec.clear();
				for (f=0; f<wrds; f++)
				{
		            // The length check keeps an empty field from matching every term, since
		            // indexOf of an empty string is 0.
		            if(wrd[f]!=null
				    &&eingabe.getText()!=null
		            &&eingabe.getText().length()>0
		            &&wrd[f].toLowerCase().indexOf(eingabe.getText().toLowerCase())>-1
		            )
                    {
						// Buttons mit Begriffen füllen
						if(i==0) gotobw.setText(wrd[f]);
						if(i==1) gotobc.setText(wrd[f]);
						if(i==2) gotobe.setText(wrd[f]);

						i++;
						fc++;

						listvec.addElement(wrd[f]);
						if (ret.length()==0)
						{
							ret = wrd[f];
						}
						else
						{
							ret += ", "+wrd[f];
						}
                    }
				}
		        // With no hit, the message replaces lastret, so idle passes then scroll the
		        // message. An emptied field leaves lastret and the label as they were.
		        if(ret.length()==0&&eingabe.getText().length()!=0)
		        {
		            lastret = "Dieser Suchbegriff existiert nicht";
		            ausgabe.setText(lastret);
		        }
				last = eingabe.getText();
				updateList();
			}
			if(debugstr!=null)
				System.out.println("idle:"+idle+" ip:"+ip+" last:"+last+" lastret:"+lastret); // dient zum Debuggen
			// Wraps the offset once it passes the text length: for lastret Haus, ip runs from 0 to
			// 4 and then starts again at 0.
			if(ip>lastret.length()) ip = 0;

			String fcs = fc+"";
			if(fcs.equals("0")) fcs = "";
			// Shows the text from ip onward followed by the whole text, so the words seem to move
			// left: ip 1 on Haus gives "aus    Haus    ".
			if(idle) ausgabe.setText(fcs+" Begriffe: "
			  +lastret.substring(ip,lastret.length())+"    "
			  +lastret+"    ");
			ip ++;
			// Marks the typed text in the hits by upper-casing it, case-sensitively: typing haus
			// with hits Haus and Rathaus gives "Haus, RatHAUS" for the scrolling text.
			if(ret.length()>0)
				lastret = ret.replace(eingabe.getText(),eingabe.getText().toUpperCase());
		}
    }

	/**
	 * Copies listvec into the JList and re-packs the frame so the window resizes to the current
	 * entries; it runs after each parse and each changed input.
	 */
	public void updateList()
    {
		 //Neuen Inhalt der JList zuweisen
        list.setListData(listvec);
			jf.invalidate();
			jf.doLayout();
			jf.pack();
			jf.setVisible(true);
			jf.transferFocusBackward();

		jp.invalidate();
		jp.doLayout();
		jp.setVisible(true);
		jp.transferFocusBackward();
	}

	/**
	 * Second applet class whose init assigns the enclosing Input's listvec and list fields and
	 * shows a four-entry placeholder list.
	 */
	class ResultList extends JApplet
	{
		public void init()
		{
			setBackground(Color.blue);
			showStatus("public void init() wird geladen");

			JLabel label   = new JLabel("Input");

			listvec = new Vector(0);
			listvec.addElement("Eins");
			listvec.addElement("Zwei");
			listvec.addElement("Drei");
			listvec.addElement("Vier");
			list  = new JList(listvec);
			list.setVisibleRowCount(5);
			JScrollPane listScrollPane = new JScrollPane(list);


			setLayout(new BorderLayout());
			getContentPane().add(listScrollPane, BorderLayout.CENTER);

			this.setVisible(true);
		}
	}
}
