/*
 * Tests the Input and ResultList applets of the DranoDor package on a PageStub page whose runspeed
 * is 50. One test checks how the options liste, btextw, btexte and BDisableE shape the buttons,
 * the list and the count of hits. The other registers a ResultList under its name before Input
 * starts, so that the page can hand it to Input and Input's hits appear in its list.
 */
package DranoDor;

import static DranoDor.PageStub.await;
import static DranoDor.PageStub.doubleClick;
import static DranoDor.PageStub.onScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DranoDorTest {
	static final String SUCHE = "http://localhost:8080/DRANODOR/suche.whtml?x=1&such=";

	static PageStub page(String... more) {
		PageStub page = new PageStub("words", "Apfel,Birne,B&auml;r,Dattel,", "requestedHost", "localhost:8080",
				"missing_page", "/DRANODOR/suche.whtml", "parms", "x=1", "runspeed", "50");
		for (int i = 0; i < more.length; i += 2)
			page.parameters.put(more[i], more[i + 1]);
		return page;
	}

	@Test
	void inputFillsEnabledButtonsListAndCount() throws Exception {
		// btexte Ost stays the label of gotobe, while gotobw shows the first hit, Apfel.
		PageStub page = page("liste", "1", "btextw", "West", "btexte", "Ost", "BDisableE", "1");
		Input a = page.start(new Input());
		onScreen(() -> a.eingabe.setText("e"));
		// With these options the output begins with the number of hits, here three for "e".
		assertTrue(await(true, () -> a.ausgabe.getText().startsWith("3 Begriffe: ")), a.ausgabe.getText());
		assertEquals("Apfel", a.gotobw.getText());
		assertEquals("Ost", a.gotobe.getText());
		assertEquals("[Apfel, Birne, Dattel]", a.listvec.toString());
		// The double click on index 1 opens Birne before the gotobw click opens Apfel, which is
		// why shown lists them in that order.
		doubleClick(a.list, 1);
		onScreen(a.gotobw::doClick);
		assertEquals(Arrays.asList(SUCHE + "Birne&wg=", SUCHE + "Apfel&wg="), page.shown);
		onScreen(() -> a.eingabe.setText("xyz"));
		// With no hit the count is empty, so the text starts with the space that follows it.
		assertTrue(await(true, () -> a.ausgabe.getText().startsWith(" Begriffe: Dieser Suchbegriff existiert nicht")),
				a.ausgabe.getText());
	}

	@Test
	void resultListShowsTheHitsOfTheInputOnItsPage() throws Exception {
		PageStub page = page("btextw", "West", "external", "1");
		ResultList results = new ResultList();
		// Registered under its name before Input is started, so Input finds it on the page.
		page.applets.put("ResultList", results);
		page.start(results);
		Input input = page.start(new Input());
		onScreen(() -> input.eingabe.setText("b"));
		// The cast unboxes await's Integer, so the call matches assertEquals(int, int) rather than
		// an ambiguous overload.
		assertEquals(2, (int) await(2, () -> results.list.getModel().getSize()));
		assertEquals("Bär", results.list.getModel().getElementAt(1));
		doubleClick(results.list, 1);
		assertEquals(Arrays.asList(SUCHE + "B%E4r&wg="), page.shown);
	}
}
