/*
 * Renders page text from XML through per-session XSLT layout files and draws bar charts as PNG
 * images. emptyLayout and filledLayout both end in transform, which loads the stylesheet saved as
 * layout path, session id, '.', name, passes the browser attributes as parameters and returns the
 * output. Every failure is logged at level X and gives an empty string, so callers never see an
 * exception from these methods.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LDProcessor {
	private String m_sSessionId;
	private boolean m_bSSL;

	public LDProcessor(String sessionId, boolean ssl) {
		m_sSessionId = sessionId;
		m_bSSL = ssl;
	}

	// the layout transforms an empty root element of its own name
	public String emptyLayout(String name, BROWSERTag browser) {
		// For name "menu" the source is "<menu/>" and the stylesheet read is the session's file
		// ending in ".menu".
		return transform(name, new StreamSource(new StringReader("<" + name + "/>")), browser);
	}

	// the root element of the data names the layout
	public String filledLayout(String xml, BROWSERTag browser) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// The root element picks the layout, so <orders>...</orders> is transformed by the
			// session's ".orders" file; a parse error returns "".
			return transform(doc.getDocumentElement().getNodeName(), new DOMSource(doc), browser);
		} catch (Exception e) {
			us_pyra.uLog.Log("X", "LDProcessor.filledLayout: " + e);
			return "";
		}
	}

	private String transform(String name, Source src, BROWSERTag browser) {
		// Same path scheme as UnikumReply.saveLayout, so only layouts already received for this
		// session are found.
		String sLayoutFileName = us_pyra.m_sTmpLayoutPath + us_pyra.m_fileSep + m_sSessionId + "." + name;
		try {
			FileReader fr = new FileReader(sLayoutFileName);
			Transformer t;
			try {
				// The stylesheet is fully read here, so the reader can be closed before
				// transforming; finally closes it even when compiling fails.
				t = TransformerFactory.newInstance().newTransformer(new StreamSource(fr));
			} finally {
				fr.close();
			}
			// Without a browser tag the stylesheet gets no parameters.
			if (browser != null) {
				t.setParameter("browser", browser.m_browser);
				t.setParameter("os", browser.m_OS);
				Enumeration e = browser.m_hAttr.keys();
				while (e.hasMoreElements()) {
					String sKey = (String) e.nextElement();
					t.setParameter(sKey, browser.m_hAttr.get(sKey));
				}
			}
			StringWriter out = new StringWriter();
			t.transform(src, new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			us_pyra.uLog.Log("X", "LDProcessor layout " + sLayoutFileName + ": " + e);
			return "";
		}
	}

	// draws <graphic title=".."><bar label=".." value=".."/>..</graphic> as a bar chart
	public String doXmlGraphic(String xml) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();
			String sTitle = root.getAttribute("title");
			NodeList bars = root.getElementsByTagName("bar");
			int n = bars.getLength();
			String[] labels = new String[n];
			String[] sValues = new String[n];
			double[] values = new double[n];
			double max = 0;
			for (int i=0; i<n; i++) {
				Element bar = (Element) bars.item(i);
				labels[i] = bar.getAttribute("label");
				sValues[i] = bar.getAttribute("value");
				// A missing or non-numeric value throws here and the whole chart becomes "".
				values[i] = Double.parseDouble(sValues[i]);
				if (values[i] > max) max = values[i];
			}

			// Set before any AWT drawing so images can be made on a server without a display.
			System.setProperty("java.awt.headless", "true");
			// Each bar takes a 60-pixel slot after a 30-pixel margin: 3 bars fit in the minimum
			// 300, 6 bars give 40+360=400.
			int width = Math.max(300, 40 + 60*n);
			int height = 260;
			int top = 50;
			int bottom = height - 30;
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			FontMetrics fm = g.getFontMetrics();
			g.setColor(Color.black);
			g.drawString(sTitle, (width - fm.stringWidth(sTitle))/2, 25);
			g.drawLine(20, bottom, width-20, bottom);
			for (int i=0; i<n; i++) {
				int x = 30 + 60*i;
				// The largest value fills the 180 pixels between top and bottom; with max 90 a
				// value of 45 gets 90 pixels.
				int h = (int) (values[i] * (bottom - top) / max);
				g.setColor(Color.blue);
				g.fillRect(x, bottom - h, 40, h);
				g.setColor(Color.black);
				g.drawString(sValues[i], x + (40 - fm.stringWidth(sValues[i]))/2, bottom - h - 4);
				g.drawString(labels[i], x + (40 - fm.stringWidth(labels[i]))/2, bottom + 15);
			}
			g.dispose();

			new File(us_pyra.m_sTmpImgPath).mkdirs();
			// One file per session, so each new chart replaces the session's previous one.
			ImageIO.write(img, "png", new File(us_pyra.m_sTmpImgPath + us_pyra.m_fileSep + m_sSessionId + ".png"));
			return new StringBuffer("<IMG SRC=\"").append(us_pyra.m_sTmpImgDir).append(us_pyra.m_fileSep)
				.append(m_sSessionId).append(".png\" ALT=\"").append(sTitle).append("\">").toString();
		} catch (Exception e) {
			us_pyra.uLog.Log("X", "LDProcessor.doXmlGraphic: " + e);
			return "";
		}
	}
}
