/*
 * These JUnit tests run the texttransporter applet without a browser. applet() builds a page from
 * name/value pairs and hosts the applet in a Frame behind a proxy that acts as both stub and
 * context. frame() advances the applet by one step and paints it into an off-screen 200x100 image,
 * which ink() and pixel() read back. The shown and status lists record what the applet asks of its
 * context, for the link test. close() disposes every frame after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class texttransporterTest {
    /**
     * Parameter name for the credit check; CREDIT is a value the tests expect it to accept.
     */
    static final String AUTHOR = "AUTHOR";
    static final String CREDIT = "Sample_Writer";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept so close() can dispose each frame that applet() creates.
     */
    final List<Frame> frames = new ArrayList<>();
    /**
     * showDocument calls, recorded as "url target".
     */
    final List<String> shown = new ArrayList<>();
    final List<String> status = new ArrayList<>();
    /**
     * Same size as the applet, so pixel coordinates here match the applet's own.
     */
    final BufferedImage screen = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);

    // The host's part: the page's parameters and bases, and an applet context that records what
    // the applet asks of it; the applet sits in a Frame whose peer exists before init().
    texttransporter applet(String... params) throws Exception {
        Map<String, String> page = new HashMap<>();
        // Params alternate name, value; an odd count throws ArrayIndexOutOfBoundsException. A null
        // value is stored, so getParameter gives null just as for a missing name.
        for (int i = 0; i < params.length; i += 2)
            page.put(params[i], params[i + 1]);
        // The temporary folder is the base, so relative BGIMAGE and link values resolve into it.
        URL base = folder.getRoot().toURI().toURL();
        // One proxy serves as both stub and context, so getAppletContext returns the proxy itself;
        // every unlisted method returns null.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return page.get(args[0]);
                        case "getDocumentBase": case "getCodeBase": return base;
                        case "getAppletContext": return proxy;
                        // Toolkit images load asynchronously, which is why the background test
                        // waits on the applet's mediaTracker.
                        case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                        case "showDocument": shown.add(args[0] + " " + args[1]); return null;
                        case "showStatus": status.add((String) args[0]); return null;
                        default: return null;
                    }
                });
        texttransporter a = new texttransporter();
        // The stub must be set before init(), which reads the parameters through it.
        a.setStub((AppletStub) host);
        a.setSize(200, 100);
        Frame frame = new Frame();
        frames.add(frame);
        frame.add(a);
        frame.addNotify();
        a.init();
        return a;
    }

    @After
    public void close() {
        for (Frame frame : frames)
            frame.dispose();
    }

    // One frame as the applet's thread makes it: a step further, then a repaint.
    void frame(texttransporter a) {
        a.step++;
        // update() draws into the off-screen image, so the checks that follow see exactly this
        // frame.
        a.update(screen.getGraphics());
    }

    /**
     * Counts pixels in rows top to bottom-1, across all 200 columns, that differ from the
     * background; 0 means nothing was drawn there.
     */
    int ink(texttransporter a, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < 200; x++)
                if (screen.getRGB(x, y) != a.bgcolor.getRGB()) n++;
        return n;
    }

    Color pixel(int x, int y) {
        return new Color(screen.getRGB(x, y));
    }

    @Test
    public void creditAndDelay() throws Exception {
        // A missing or wrong credit must stop the applet: start() makes no thread, and even at
        // step 1000 the green background is not painted and y0 stays 0.
        for (String author : new String[] {null, "someone else"}) {
            texttransporter a = applet(AUTHOR, author, "BGCOLOR", "00ff00", "TEXT0", "text");
            a.start();
            assertNull(a.mythread);
            a.step = 1000;
            frame(a);
            assertNotEquals(Color.green, pixel(199, 99));
            assertEquals(0, a.y0, 0);
        }
        // A non-numeric DELAY falls back to 100.
        assertEquals(100, applet(AUTHOR, CREDIT, "DELAY", "fast", "TEXT0", "text").delay);

        // The credit is still accepted when it appears upper-cased inside longer text.
        texttransporter a = applet(AUTHOR, "page by " + CREDIT.toUpperCase(), "DELAY", "5", "TEXT0", "text");
        assertEquals(5, a.delay);
        a.start();
        Thread thread = a.mythread;
        // Waits at most 200 × 10 ms = 2 s for the thread to reach step 5.
        for (int i = 0; i < 200 && a.step < 5; i++)
            Thread.sleep(10);
        assertTrue(a.step >= 5);
        a.stop();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void textsInTurn() throws Exception {
        String first = "one two three four five six seven eight nine ten";
        texttransporter a = applet(AUTHOR, CREDIT, "TEXT0", first, "TEXT1", "|move=0|second");
        assertEquals(first, a.text);
        int line = a.metrics.getHeight();
        // 49 characters + 1 = 50 steps. After frame() raises step to 49 the wrapped text reaches
        // the second line. At step 50 y0 is still 0, and at step 51 the text has moved by one dy,
        // upward.
        int count = first.length() + 1;

        frame(a);
        assertTrue(ink(a, 0, line) > 0);
        assertEquals(0, ink(a, line, 100));
        while (a.step < count - 1)
            frame(a);
        assertTrue(ink(a, line, 2 * line) > 0);
        frame(a);
        assertEquals(0, a.y0, 0);
        frame(a);
        assertEquals(a.dy, a.y0, 0);
        assertTrue(a.dy < 0);

        // Texts rotate: the first leads to the second with step reset to 0, and the second leads
        // back to the first.
        for (int i = 0; i < 1000 && a.text.equals(first); i++)
            frame(a);
        assertEquals("second", a.text);
        assertEquals(0, a.step);
        for (int i = 0; i < 1000 && a.text.equals("second"); i++)
            frame(a);
        assertEquals(first, a.text);
    }

    @Test
    public void tags() throws Exception {
        texttransporter a = applet(AUTHOR, CREDIT,
                "TEXT0", "|color=ff0000 size=20||style=2 font=Serif align=left move=0|Hello | world",
                "TEXT1", "|color=zz move=270||lone");
        assertEquals("Hello | world", a.text);
        assertEquals(Color.red, a.textcolor);
        assertEquals(20, a.font.getSize());
        assertEquals(2, a.font.getStyle());
        assertEquals("Serif", a.font.getName());
        assertEquals("LEFT", a.align);
        // move=0 points right (dx > 0, dy 0); move=270 below points down on screen (dx 0, dy > 0).
        assertTrue(a.dx > 0);
        assertEquals(0, a.dy, 0);

        a.nextText();
        assertEquals("|lone", a.text);
        // Settings not named in the next text's tags carry over from the previous text.
        assertEquals(Color.red, a.textcolor);
        assertEquals(20, a.font.getSize());
        assertEquals(0, a.dx, 1e-9);
        assertTrue(a.dy > 0);
    }

    @Test
    public void background() throws Exception {
        texttransporter a = applet(AUTHOR, CREDIT, "BGCOLOR", "00ff00", "TEXT0", "x");
        frame(a);
        assertEquals(Color.green, pixel(199, 99));

        a = applet(AUTHOR, CREDIT, "BGCOLOR", "green", "TEXT0", "x");
        frame(a);
        // Only hex is parsed; a colour name leaves the background white.
        assertEquals(Color.white, pixel(199, 99));

        BufferedImage tile = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                tile.setRGB(x, y, x < 5 ? 0xff0000 : 0x0000ff);
        ImageIO.write(tile, "png", new File(folder.getRoot(), "tile.png"));
        a = applet(AUTHOR, CREDIT, "BGIMAGE", "tile.png", "TEXT0", "x");
        a.mediaTracker.waitForAll();
        frame(a);
        // The 10-pixel tile is repeated from the origin: x 192 is column 2 of a tile (red) and x
        // 197 is column 7 (blue).
        assertEquals(Color.red, pixel(192, 95));
        assertEquals(Color.blue, pixel(197, 95));
    }

    @Test
    public void links() throws Exception {
        texttransporter a = applet(AUTHOR, CREDIT,
                "TEXT0", "|link=page.html target=_blank| Click", "TEXT1", "|link=null| Plain");
        URL link = new URL(folder.getRoot().toURI().toURL(), "page.html");
        assertTrue(a.mouseUp(null, 5, 5));
        assertEquals(Arrays.asList(link + " _blank"), shown);
        // Entering shows the link in the status bar and exiting clears it to "".
        a.mouseEnter(null, 5, 5);
        a.mouseExit(null, 5, 5);
        assertEquals(Arrays.asList(link.toString(), ""), status);

        a.nextText();
        // link=null means no link: mouseUp returns false and opens nothing.
        assertFalse(a.mouseUp(null, 5, 5));
        assertEquals(1, shown.size());
    }
}
