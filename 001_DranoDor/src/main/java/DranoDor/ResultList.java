/*
 * Second applet that shows the search results in a list, either embedded or, with external=1, in a
 * separate window. It starts with placeholder entries. Input.updateList calls updateList, which
 * takes the Input's vector as list data and stores that Input. Double clicks then pass the chosen
 * entry to the Input's klicked for navigation.
 */
package DranoDor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class ResultList extends Input {
	/**
	 * Set only by updateList.
	 */
	Input input;

	@SuppressWarnings({ "deprecation", "unchecked" })
	public void init() {
		setBackground(Color.blue);
		showStatus("public void init() wird geladen");
		listvec = new Vector<Object>(0);
		listvec.addElement("    Liste der Suchergebnisse  ");
		listvec.addElement("Zwei");
		listvec.addElement("Drei");
		listvec.addElement("Vier");
		listvec.addElement("Fuenf");
		listvec.addElement("Sechs");
		listvec.addElement("Sieben");
		listvec.addElement("Acht");
		listvec.add("Neun");
		list = new JList(listvec);
		list.setVisibleRowCount(5);
		JScrollPane listScrollPane = new JScrollPane(list);
		setLayout(new BorderLayout());
		getContentPane().add(listScrollPane, BorderLayout.CENTER);
		// Adding the scroll pane to the frame moves it out of this applet's content pane, since a
		// Swing component has only one parent.
		if ((""+getParameter("external")).equals("1")) {
			jf = new JFrame("External Frame");
			jf.add(listScrollPane,BorderLayout.CENTER);
			jf.invalidate();
			jf.doLayout();
			jf.setVisible(true);
			jf.pack();
			jf.show();
		} else {
			setVisible(true);
			add(listScrollPane,BorderLayout.CENTER);
		}
		// MouseListener einbauen, auf momentan gewählte ListItems beziehen
		MouseAdapter mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = list.locationToIndex(e.getPoint());
					System.out.println("Double clicked on Item " + index);
					// Indexes the vector most recently taken from the Input.
					input.klicked("" + listvec.elementAt(index));
				}
			}
		};
		list.addMouseListener(mouseListener);
		setVisible(true);

	}

	@SuppressWarnings("unchecked")
	public void updateList(Input inp) {
		// ResultList kann nun bei Input.klicked() delegieren
		input = inp;
		// The list now shows the Input's vector object.
		listvec = input.getListVector();

		list.setListData(listvec);
	}

}
