/*
 * Applet declaring most of Input's fields. Its init only sets a blue background and puts a scroll
 * pane in the content pane centre, holding a five-row list of four fixed entries; it reads no
 * parameters and starts no thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class List extends JApplet
{
	JTextField eingabe;
	JLabel ausgabe;

	JButton gotobc;
	JButton gotobe;
	JButton gotobw;
	Vector listvec;
	JList  list;
	JScrollPane listScrollPane;

	JFrame jf;
	JPanel jp;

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

		// listvec is the model the JList is built from.
		listvec = new Vector(0);
		listvec.addElement("Eins");
		listvec.addElement("Zwei");
		listvec.addElement("Drei");
		listvec.addElement("Vier");
		list  = new JList(listvec);
		list.setVisibleRowCount(5);
		// The scroll pane is held in a local variable, so the listScrollPane field is not set
		// here.
		JScrollPane listScrollPane = new JScrollPane(list);


		setLayout(new BorderLayout());
		getContentPane().add(listScrollPane, BorderLayout.CENTER);

		this.setVisible(true);
	}
}
