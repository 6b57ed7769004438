/*
 * Polls the search field on a background thread and filters a word list taken from the applet's
 * "words" parameter. initialize splits that parameter into the wrd array and into listvec, the
 * same Vector the applet's JList shows. run then calls do_check once per tick and sleeps between
 * ticks. do_check refilters only when the field text differs from last; it fills listvec, the
 * first three button labels and ret. Every tick it also scrolls lastret through the output label,
 * and an interrupted or failed sleep ends the loop.
 */
package DranoDor;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class CheckInput extends Input implements Runnable {
	/**
	 * Starts as the capacity of wrd; initialize then sets it to the number of parsed words, which
	 * bounds the loop in do_check.
	 */
	int wrds = 10000;
	String wrd[] = new String[wrds];
	String lastret = "";
	String words = "";
	String ret = "";
	String rets = ret;
	String last;
	int ip = 0;
	int fc = 0;
	@SuppressWarnings("rawtypes")
	Vector listvec;
	JTextField eingabe;
	JLabel ausgabe;
	Input applet;
	int f;

	/**
	 * listvec is the applet's own Vector, so clearing or filling it here changes what the applet's
	 * list and klicked see.
	 */
	@SuppressWarnings("rawtypes")
	public CheckInput(final Input applet, Vector listvec, JTextField eingabe,
			JLabel ausgabe) {
		super();
		this.applet = applet;
		this.listvec = listvec;
		this.eingabe = eingabe;
		this.ausgabe = ausgabe;
		System.out.println("CheckInput ausg:" + ausgabe.getText());
		System.out.println("CheckInput eing:" + eingabe);
	}

	/**
	 * Only text followed by a comma becomes a word: "Apfel,Birne,Kiwi" yields Apfel and Birne,
	 * while "Apfel,Birne,Kiwi," yields all three.
	 */
	@SuppressWarnings("unchecked")
	public void initialize() {
		f = 0;
		last = "";
		// run() calls it once more after init() already did; each call reads the parameter afresh.
		words = "" + applet.getParameter("words");
		words = words.replaceAll("&auml;", "ä");
		words = words.replaceAll("&ouml;", "ö");
		words = words.replaceAll("&uuml;", "ü");
		words = words.replaceAll("&szlig;", "ß");
		listvec.clear();
		while (words.indexOf(',') > -1) {
			String w = words.substring(0, words.indexOf(','));
			listvec.addElement(w);
			wrd[f] = w;
			words = words.substring((w.length() + 1), words.length());
			f++;
		}
		// f now holds the word count.
		wrds = f;
		System.out.println("f:" + f);
		updateList();
	}

	public void run() {
		int d = 1;
		initialize();
		while (d == 1) {
			do_check();
			applet.repaint();
			applet.invalidate();
			applet.setVisible(true);
			try {
				// A speed of 0 adds a 100 ms sleep so the loop never spins; a negative speed makes
				// sleep throw, which ends the loop like an interrupt.
				Thread.sleep(applet.speed); // time interval for sleep
				if (applet.speed == 0) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// Reached when destroy interrupts this thread.
				System.out.println("Sleep interrupted - Exiting");
				d = 0;
				applet.stop();
				applet.destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void do_check() {
		boolean idle = true;
		rets = ret;
		ret = "";
		// Work is done only on ticks where the text changed; idle stays true otherwise and selects
		// the scrolling display below.
		if (!last.equals(eingabe.getText())) {
			idle = false;
			System.out.println("last:" + last);
			if (eingabe != null) {
				System.out.println("Eingabe:" + eingabe.getText());
			}
			if (ausgabe != null) {
				System.out.println("Ausgabe:" + ausgabe.getText());
			}
			System.out.println("suchhin:" + applet.suchhinweis);
			System.out.println("indexOf:"
					+ eingabe.getText().indexOf(applet.suchhinweis));
			// Strips the hint the user typed into, e.g. "aBitte geben Sie Ihren Suchbegriff ein"
			// becomes "a" with the caret at the end; text equal to the hint alone is kept.
			if (eingabe.getText().indexOf(applet.suchhinweis) > -1
					&& !eingabe.getText().equals(applet.suchhinweis)) {
				eingabe.setText(eingabe.getText().replace(applet.suchhinweis,
						""));
				eingabe.setCaretPosition(eingabe.getText().length());
			}
			fc = 0;
			listvec.clear();
			for (f = 0; f < wrds; f++) {
				if (wrd[f] != null) {
					if (eingabe.getText() != null) {
						if (eingabe.getText().length() > 0) {
							// Matching is a case-insensitive substring test, so "pf" matches
							// "Apfel"; an empty field matches nothing and leaves the list empty.
							if (wrd[f]
									.toLowerCase()
									.indexOf(eingabe.getText().toLowerCase()) > -1) {
								// The first, second and third matches (fc 0, 1, 2) label the west,
								// centre and east buttons, but only buttons that are enabled.
								if (applet.gotobw != null
										&& applet.gotobw.isEnabled() == true) {
									if (fc == 0)
										applet.gotobw.setText(wrd[f]);
								}
								if (applet.gotobc != null
										&& applet.gotobc.isEnabled() == true) {
									if (fc == 1)
										applet.gotobc.setText(wrd[f]);
								}
								if (applet.gotobe != null
										&& applet.gotobe.isEnabled() == true) {
									if (fc == 2)
										applet.gotobe.setText(wrd[f]);
								}
								fc++;
								listvec.addElement(wrd[f]);
								if (ret.length() == 0) {
									ret = wrd[f];
								} else {
									ret = ret + ", " + wrd[f];
								}
							}
						}
					}
				}
			}
			// On this change tick the message is written to the label directly, because the idle
			// display below is skipped.
			if (ret.length() == 0) {
				if (eingabe.getText().length() != 0) {
					lastret = "Dieser Suchbegriff existiert nicht";
					ausgabe.setText(lastret);
				}
			}
			last = eingabe.getText();
			// Pushes the refreshed vector to a ResultList applet, then reloads this applet's own
			// list from it.
			applet.updateList();
			applet.list.setListData(listvec);
		}
		if (applet.debugstr != null)
			System.out.println("idle:" + idle + " ip:" + ip + " last:" + last
					+ " lastret:" + lastret);
		// scroll the result text by one character per tick
		if (ip > lastret.length()) {
			ip = 0;
		}
		// With speed 0 the text stays unscrolled.
		if (applet.speed == 0) {
			ip = 0;
		}
		// fc keeps the count from the last change tick; a count of 0 is shown as an empty prefix.
		String s = "" + fc;
		if (s.equals("0"))
			s = "";
		// Shows lastret from position ip followed by the whole of lastret, e.g. lastret "AB" with
		// ip 1 gives "B    AB    ".
		if (idle && ausgabe != null) {
			ausgabe.setText(s + " Begriffe: "
					+ lastret.substring(ip, lastret.length()) + "    "
					+ lastret + "    ");
		}
		ip++;
		// ret is non-empty only on change ticks with matches; the typed text is upper-cased where
		// it occurs with the same case, so typing "pf" turns "Apfel" into "APFel".
		if (ret.length() > 0) {
			lastret = ret.replace(eingabe.getText(), eingabe.getText()
					.toUpperCase());
		}
	}
}
