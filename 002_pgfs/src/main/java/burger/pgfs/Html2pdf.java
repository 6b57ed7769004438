/*
 * Renders an XHTML page from a URL into a PDF file with the Flying Saucer ITextRenderer, either
 * through an instance configured with source and target or from the command line. Both paths run
 * setDocument, layout and createPDF in that order, since the PDF is written from the computed
 * layout.
 */
package burger.pgfs;

import com.lowagie.text.DocumentException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xhtmlrenderer.pdf.ITextRenderer;

/* 
 *****************************************
  +
  -	Html2pdf --> generiert PDF
  -
*****************************************
 */

public class Html2pdf
{

/**
 * Renders the page at fromUrl into the file toFile; the stream is closed also when setDocument,
 * layout or createPDF throws.
 */
public void doRender() throws IOException, DocumentException
	{
	OutputStream os = new FileOutputStream(toFile);
	try {
	ITextRenderer renderer = new ITextRenderer();
	renderer.setDocument(fromUrl);
	renderer.layout();
	renderer.createPDF(os);
	} finally {
	os.close();
	}
	}

/**
 * Takes no arguments and only prints a line; the String[] overload is the one the JVM starts from
 * the command line.
 */
public static void main()
	{
	System.out.println("Html2pdf - doing nothing...");
	}

public static void doNothing()
	{
	System.out.println("Html2pdf - again doing nothing...");
	}
	
/**
 * Expects args[0] as the page URL and args[1] as the output path; with fewer arguments it fails
 * before any file is created.
 */
public static void main(String[] args) throws IOException, DocumentException	{
	System.out.println("Html2pdf");
	String fromUrl			= args[0];	
	String toFile				= args[1];	
	OutputStream os	= new FileOutputStream(toFile);
	ITextRenderer renderer	= new ITextRenderer();
	renderer.setDocument(fromUrl);
	renderer.layout();
	renderer.createPDF(os);
	os.close();
	}
	
/**
 * Set only by the constructor and read by doRender, which opens toFile for writing and overwrites
 * any existing file there.
 */
private String fromUrl=null;
private String toFile = null;
	
	public Html2pdf(String fu, String tf)	
		{
		fromUrl = fu;
		toFile = tf;
		}

}
