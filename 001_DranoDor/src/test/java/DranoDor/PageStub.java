package DranoDor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Test helper that plays the web page around the applets: their parameters, the documents they
 * ask the browser to show, and the other applets on the page by name.
 */
public class PageStub implements AppletStub, AppletContext {
	public final Map<String, String> parameters = new HashMap<String, String>();
	public final Map<String, Applet> applets = new HashMap<String, Applet>();
	/**
	 * Written on the event thread by showDocument and read by the test thread.
	 */
	public final List<String> shown = new CopyOnWriteArrayList<String>();

	public PageStub(String... namesAndValues) {
		for (int i = 0; i < namesAndValues.length; i += 2)
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
	}

	/** puts the applet on the page, in a window of its own, and starts it */
	public <A extends Applet> A start(A applet) throws Exception {
		// Set before init so that getParameter already works inside init.
		applet.setStub(this);
		// Runs on the event thread and returns only after the window is visible.
		SwingUtilities.invokeAndWait(() -> {
			applet.init();
			JFrame window = new JFrame(applet.getClass().getName());
			window.add(applet);
			window.setSize(500, 200);
			window.setVisible(true);
		});
		Thread.sleep(500); // lets the applet's input thread read the empty field before a test types
		return applet;
	}

	public static void onScreen(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	public static void doubleClick(JList<?> list, int index) throws Exception {
		onScreen(() -> {
			// getCellBounds gives null for an index outside the list.
			Rectangle cell = list.getCellBounds(index, index);
			// Only a MOUSE_CLICKED event with click count 2 is sent, with no press or release, one
			// pixel inside the cell.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 1, cell.y + 1, 2, false));
		});
	}

	/** waits up to five seconds until the value is the expected one, and returns it */
	public static <T> T await(T expected, Supplier<T> value) throws InterruptedException {
		// 100 tries of 50 ms each make five seconds. expected must not be null.
		for (int i = 0; i < 100 && !expected.equals(value.get()); i++)
			Thread.sleep(50);
		// Returns the last value even when it never matched, so the assertion shows what was
		// there.
		return value.get();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return null; }
	public URL getCodeBase() { return null; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return applets.get(name); }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(applets.values()); }
	public void showDocument(URL url) { shown.add(url.toString()); }
	/**
	 * The target frame is ignored; only the URL is recorded.
	 */
	public void showDocument(URL url, String target) { shown.add(url.toString()); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
