/*
 * Drives the applets of the default package on a PageStub page and checks what their fields show
 * and which URLs they ask the page to open. Each test builds the page with page(), starts the
 * applet in a window of its own, and changes its input field on the event thread with onScreen.
 * The output changes only after the call returns, so results are read through await, which polls
 * for up to five seconds.
 */
import static DranoDor.PageStub.await;
import static DranoDor.PageStub.onScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import DranoDor.PageStub;

class AppletsTest {
	/**
	 * A comma-terminated word list with an HTML entity: the tests expect "B&auml;r" to be shown as
	 * Bär and to be sent in URLs as B%E4r, the ISO-8859-1 percent form of ä.
	 */
	static final String WORDS = "Apfel,Birne,B&auml;r,Dattel,";
	/**
	 * The URL the applets should build from requestedHost, missing_page and parms, followed by the
	 * word and an empty wg parameter.
	 */
	static final String SUCHE = "http://localhost:8080/DRANODOR/suche.whtml?x=1&such=";

	/**
	 * more holds name/value pairs that add to or replace the defaults; an odd count makes more[i +
	 * 1] throw on the last name.
	 */
	static PageStub page(String... more) {
		PageStub page = new PageStub("words", WORDS, "requestedHost", "localhost:8080",
				"missing_page", "/DRANODOR/suche.whtml", "parms", "x=1");
		for (int i = 0; i < more.length; i += 2)
			page.parameters.put(more[i], more[i + 1]);
		return page;
	}

	@Test
	void applet1SuggestsWordsAndOpensTheSearch() throws Exception {
		PageStub page = page();
		Applet1 a = page.start(new Applet1());
		onScreen(() -> a.eingabe.setText("b"));
		// await returns the value it last read, so when no match comes within five seconds
		// assertEquals reports the real text; "b" matches Birne and Bär but not Apfel or Dattel.
		assertEquals("Begriffe: Birne, Bär", await("Begriffe: Birne, Bär", a.ausgabe::getText));
		assertEquals("Birne", a.gotobw.getText());
		// gotobw shows the first hit, and clicking gotobc opens the second, Bär, percent-encoded.
		onScreen(a.gotobc::doClick);
		assertEquals(Arrays.asList(SUCHE + "B%E4r&wg="), page.shown);
		onScreen(() -> a.eingabe.setText("xyz"));
		assertEquals("Dieser Suchbegriff existiert nicht", await("Dieser Suchbegriff existiert nicht", a.ausgabe::getText));
	}

	@Test
	void eingabeAppletPutsThePromptBackOnEnter() throws Exception {
		EingabeApplet a = page().start(new EingabeApplet());
		onScreen(() -> a.eingabe.setText("DAT"));
		assertEquals("Begriffe: Dattel", await("Begriffe: Dattel", a.ausgabe::getText));
		// postActionEvent stands for Enter: afterwards the field is empty and the output is back
		// to the bare prompt.
		onScreen(a.eingabe::postActionEvent);
		assertEquals("Begriffe: ", await("Begriffe: ", a.ausgabe::getText));
		assertEquals("", a.eingabe.getText());
	}

	@Test
	void eingabeAppletTestScrollsTheHits() throws Exception {
		EingabeAppletTest a = page().start(new EingabeAppletTest());
		onScreen(() -> a.eingabe.setText("e"));
		// endsWith because this applet pads the hits with four spaces and scrolls them; each hit
		// shows the typed letter upper-cased, and Bär is left out because it has no e.
		assertTrue(await(true, () -> a.ausgabe.getText().endsWith("    ApfEl, BirnE, DattEl    ")), a.ausgabe.getText());
		onScreen(() -> a.eingabe.setText("q"));
		assertTrue(await(true, () -> a.ausgabe.getText().endsWith("    Dieser Suchbegriff existiert nicht    ")),
				a.ausgabe.getText());
	}

	@Test
	void inputListsEachHitOnceInItsFrameAndOpensEast() throws Exception {
		// The words come in a different order, with no trailing comma, and topage takes the place
		// of missing_page in the URL, as the treffer.whtml address below shows.
		PageStub page = page("words", "Apfel,Birne,Dattel,B&auml;r", "topage", "/DRANODOR/treffer.whtml",
				"runspeed", "50", "btextw", "W", "btexte", "O");
		Input a = page.start(new Input());
		onScreen(() -> a.eingabe.setText("e"));
		// listvec must hold each hit once, even though the input field is read again and again.
		assertEquals("[Apfel, Birne, Dattel]", await("[Apfel, Birne, Dattel]", () -> a.listvec.toString()));
		assertEquals(3, a.list.getModel().getSize());
		assertEquals("Gefundene Begriffe", ((JFrame) SwingUtilities.getWindowAncestor(a.list)).getTitle());
		assertEquals("Dattel", await("Dattel", a.gotobe::getText));
		assertTrue(a.gotobc.isShowing() && a.gotobc.getText().equals("Birne"), a.gotobc.getText());
		onScreen(a.gotobe::doClick);
		assertEquals(Arrays.asList("http://localhost:8080/DRANODOR/treffer.whtml?x=1&such=Dattel&wg="), page.shown);
		onScreen(() -> a.eingabe.setText("xyz"));
		assertTrue(await(true, () -> a.ausgabe.getText().endsWith("    Dieser Suchbegriff existiert nicht    ")),
				a.ausgabe.getText());
		// destroy must end the run thread and dispose of the frame; join waits at most two seconds
		// before the check.
		onScreen(a::destroy);
		a.run.join(2000);
		assertTrue(!a.run.isAlive() && !a.jf.isDisplayable());
	}

	@Test
	void listShowsItsFourEntries() throws Exception {
		List a = page().start(new List());
		assertEquals(4, a.list.getModel().getSize());
		// assertSame passes only if the fourth entry is the very String of the literal "Vier",
		// which works because Java interns equal string literals.
		assertSame("Vier", a.list.getModel().getElementAt(3));
	}
}
