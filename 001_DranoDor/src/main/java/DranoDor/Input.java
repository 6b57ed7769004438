/*
 * Applet that builds a search page from its parameters: a text field at the top, either a result
 * list or a centre button in the middle, optional west and east buttons, and a status label at the
 * bottom. init starts a CheckInput thread that filters the word list as the user types and keeps
 * the list and button labels current. A double click on the list or a button press passes the
 * chosen word to klicked, which builds a URL from protokoll, host, topage and parms and opens it
 * in the same window. updateList forwards the shared vector to a ResultList applet on the same
 * page.
 */
package DranoDor;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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

public class Input extends JApplet {
	JTextField eingabe;
	JLabel ausgabe;
	JButton gotobw;
	JButton gotobc;
	JButton gotobe;
	Vector<Object> listvec;
	JList list;
	JScrollPane listScrollPane;
	JFrame jf;
	JPanel jp;
	String host;
	String protokoll;
	String pages;
	String topage;
	String parms;
	String runspeed;
	String ListInNewFrame;
	/**
	 * Tick interval in milliseconds for CheckInput; stays 100 unless runspeed parses as an
	 * integer.
	 */
	int speed = 100;
	String debugstr;
	String suchhinweis;
	Thread run;

	@SuppressWarnings("unchecked")
	public void init() {

		setBackground(Color.blue);
		showStatus("public void init() wird geladen");

		JLabel label = new JLabel("Input");

		listvec = new Vector<Object>(0);
		listvec.addElement("Eins");
		listvec.addElement("Zwei");
		listvec.addElement("Drei");
		listvec.addElement("Vier");
		list = new JList(listvec);
		list.setVisibleRowCount(5);
		JScrollPane listScrollPane = new JScrollPane(list);

		host = getParameter("requestedHost");
		protokoll = getParameter("protokoll");
		if (protokoll == null)
			protokoll = "http://";
		pages = getParameter("missing_page");
		topage = getParameter("topage");
		System.out.println("topage:" + topage);
		if (topage == null)
			topage = pages;
		System.out.println("topage:" + topage);
		parms = getParameter("parms");

		runspeed = getParameter("runspeed");
		// A missing or non-numeric runspeed makes valueOf throw; the exception is ignored and
		// speed keeps its default.
		try {
			speed = Integer.valueOf(runspeed);
		} catch (Exception e) {
		}

		suchhinweis = getParameter("suchhinweis");
		// A missing parameter becomes the string "null" here, so the default hint is used.
		if (("" + suchhinweis).equals("null"))
			suchhinweis = "Bitte geben Sie Ihren Suchbegriff ein";
		gotobe = new JButton("");
		gotobc = new JButton("");
		gotobw = new JButton("");
		gotobw.setSize(50, 200);
		gotobe.setSize(50, 200);
		gotobc.setSize(50, 200);

		String btextw = getParameter("btextw");
		String btextc = getParameter("btextc");
		String btexte = getParameter("btexte");
		if (btextw != null)
			gotobw.setText(btextw);
		if (btextc != null)
			gotobc.setText(btextc);
		if (btexte != null)
			gotobe.setText(btexte);
		// Any value disables the button; CheckInput then never relabels it.
		if (getParameter("BDisableW") != null)
			gotobw.setEnabled(false);
		if (getParameter("BDisableE") != null)
			gotobe.setEnabled(false);
		if (getParameter("BDisableC") != null)
			gotobc.setEnabled(false);
		debugstr = getParameter("debugstr");

		System.out.println("runspeed:" + runspeed);
		System.out.println("speed:" + speed);

		eingabe = new JTextField(suchhinweis);

		ausgabe = new JLabel("Gefunde Begriffe:");

		setLayout(new BorderLayout());
		add("North", eingabe);
		// liste=1 takes precedence, so the centre button is not added even when btextc is set.
		if (("" + getParameter("liste")).equals("1")) {
			System.out.println("add(BorderLayout.CENTER,listScrollPane)");
			add("Center", listScrollPane);
			MouseAdapter mouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						// The index refers to listvec, which CheckInput refills on each text
						// change.
						int index = list.locationToIndex(e.getPoint());
						System.out.println("Double clicked on Item " + index);
						klicked("" + listvec.elementAt(index));
					}
				}
			};
			list.addMouseListener(mouseListener);
		} else if (btextc != null) {
			add("Center", gotobc);
			gotobc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println(e);
					klickedc();
				}
			});
		}
		if (btextw != null) {
			add("West", gotobw);
			gotobw.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println(e);
					klickedw();
				}
			});
		}
		if (btexte != null) {
			add("East", gotobe);
			gotobe.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println(e);
					klickede();
				}
			});
		}
		add("South", ausgabe);

		// Pressing Enter restores the hint text; the next CheckInput tick sees the changed text
		// and refilters.
		eingabe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				eingabe.setText(suchhinweis);
			}
		});
		update(getGraphics());
		invalidate();
		setVisible(true);
		repaint();

		System.out.println("vor CheckInput ausg:" + ausgabe.getText());
		// initialize runs here and again at the start of run, each time reading the words
		// parameter afresh.
		CheckInput checkInput = new CheckInput(this, listvec, eingabe, ausgabe);
		checkInput.initialize();
		run = new Thread(checkInput);
		run.start();

	}

	/**
	 * Stops the checking thread when the page is left; it ends its loop when interrupted.
	 */
	public void destroy() {
		if (run != null)
			run.interrupt();
	}

	void klickedw() {
		if (gotobw != null) {
			klicked(gotobw.getText());
		}
	}

	void klickedc() {
		if (gotobc != null) {
			klicked(gotobc.getText());
		}
	}

	void klickede() {
		if (gotobe != null) {
			klicked(gotobe.getText());
		}
	}

	/**
	 * Upper-case umlauts get the lower-case codes, e.g. "Größe" becomes "Gr%F6%DFe".
	 */
	@SuppressWarnings("deprecation")
	public void klicked(String s) {
		try {
			s = s.replaceAll("ä", "%E4");
			s = s.replaceAll("ö", "%F6");
			s = s.replaceAll("ü", "%FC");
			s = s.replaceAll("ß", "%DF");
			s = s.replaceAll("Ä", "%E4");
			s = s.replaceAll("Ö", "%F6");
			s = s.replaceAll("Ü", "%FC");
			s = s.replaceAll(":", "");
			URL nextURL = new URL(protokoll + host + topage + "?" + parms
					+ "&such=" + s + "&wg=");
			System.out.println("GOTO:" + nextURL);
			AppletContext ctx = getAppletContext();
			ctx.showDocument(nextURL, "_self");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListVector(Vector<Object> listvec) {
		this.listvec = listvec;
	}

	@SuppressWarnings("rawtypes")
	public Vector getListVector() {
		return listvec;
	}

	public void updateList() {
		System.out.println("Input.updateList()");
		AppletContext ctx;
		try {
			ctx = getAppletContext();
		} catch (Exception e) {
			System.out.println("No Applet");
			return;
		}
		setVisible(true);

		// Finds the applet registered under the name "ResultList" in the same context; if none is
		// found, nothing is forwarded.
		ResultList resultApplet = (ResultList) ctx.getApplet("ResultList");
		System.out.println("resultApplet:" + resultApplet);
		if (resultApplet != null) {
			resultApplet.updateList(this);
			System.out.println("updateList()");
		} else
			return;
	}
}
