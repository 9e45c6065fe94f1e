/*
 * Animates a series of texts taken from the TEXT0, TEXT1, … applet parameters. Each text may begin
 * with |…| tag blocks that set its colour, font, alignment, link and movement for that text and
 * the ones after it. A low-priority thread raises step and repaints. Each repaint fills an
 * offscreen frame with a solid colour or a tiled image and reveals the word-wrapped text up to
 * step characters. Once fully shown, the text drifts by dx,dy each frame until no line touches the
 * applet, then the next text loads. Nothing animates unless the AUTHOR check sets lock.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class texttransporter extends Applet implements Runnable {
    /**
     * Sleep between frames in milliseconds; a DELAY parameter that is not an integer leaves 100.
     */
    int delay = 100; // Delay between screen updates (msec)

    int ntext;
    int width;
    int height;
    /**
     * Angle in degrees with its sign flipped, so a tag of move=90 is stored as -90, which gives a
     * negative dy and moves the text up the screen.
     */
    int direction = -90;
    /**
     * Number of characters revealed so far; the thread and draw share it under this object's
     * monitor.
     */
    int step;

    Image frameImage;
    Image backImage;
    Image tiledImage;
    Graphics frameGraphics;
    Graphics tiledGraphics;
    Thread mythread;

    boolean lock = false;
    Color bgcolor;
    Color textcolor;
    MediaTracker mediaTracker;
    Font font;
    FontMetrics metrics;
    String text = "";
    String target = "_self";
    String fontname = "TimesRoman";
    int fontsize = 14;
    int fontstyle = Font.BOLD;
    String align = "CENTER";
    URL link;
    boolean tiled = false;
    Rectangle bounds;

    /**
     * Offset of the text block from the applet's top-left corner, accumulated by move.
     */
    double x0;
    double y0;

    double dx;
    double dy = -1;

    public void init() {
        width = size().width;
        height = size().height;
        bounds = new Rectangle(0, 0, width, height);
        // TextColor:
        textcolor = Color.black;

        frameImage = createImage(width, height);
        frameGraphics = frameImage.getGraphics();

        tiledImage = createImage(width, height);
        tiledGraphics = tiledImage.getGraphics();

        // Must run before start(), which only launches the thread when lock is true.
        lock = unlock();

        String str = getParameter("DELAY"); // DELAY :
        if (str != null) {
            try {
                delay = Integer.parseInt(str);
            } catch (NumberFormatException e) {
            }
        }

        // BackGround Color
        bgcolor = Color.white;
        str = getParameter("BGCOLOR"); // BGCOLOR :
        if (str != null) {
            try {
                // Parsed as hex, so BGCOLOR=ff0000 gives red.
                bgcolor = new Color(Integer.parseInt(str, 16));
            } catch (NumberFormatException e) {
            }
        }

        str = getParameter("BGIMAGE");
        if (str != null) {
            backImage = getImage(getCodeBase(), str);
            mediaTracker = new MediaTracker(this);
            mediaTracker.addImage(backImage, 0);
            // Passing true starts loading the image; update later waits for the load before
            // tiling.
            mediaTracker.checkAll(true);
        }
        // Initialize text storage stuff:
        font = new Font(fontname, fontstyle, fontsize);
        frameGraphics.setFont(font);
        metrics = frameGraphics.getFontMetrics();
        // frameGraphics must exist first, because parsetext sets the font on it.
        nextText();
    }

    // Parse an embedded |...| tag for desired text properties:
    public void parsetag(String tag) {
        String param;
        tag = tag.trim(); // Remove leading & trailing whitespace.

        StringTokenizer st = new StringTokenizer(tag);

        while (st.hasMoreTokens()) {
            param = st.nextToken();

            // Each key is matched by prefix, ignoring case, and its value is everything after the
            // first '='. A token with no '=' uses the whole token as its value.
            if (param.toLowerCase().startsWith("color=")) {
                try {
                    // The colour is hex, so color=0000ff gives blue. A bad value keeps the
                    // previous colour.
                    textcolor = new Color(Integer.parseInt(param.substring(param.indexOf("=")+1, param.length()), 16));
                } catch (NumberFormatException e) {
                } // Bad format - keep current color
            }

            if (param.toLowerCase().startsWith("size"))
            try {
                    fontsize = Integer.parseInt(param.substring(param.indexOf("=")+1, param.length()));
                } catch (NumberFormatException e) {
                }

            if (param.toLowerCase().startsWith("style"))
             try {
                    // Also parsed as hex and used as Font style bits, so style=3 gives
                    // BOLD|ITALIC.
                    fontstyle = Integer.parseInt(param.substring(param.indexOf("=")+1, param.length()), 16);
                } catch (NumberFormatException e) {
                }

            if (param.toLowerCase().startsWith("font")) {
                fontname = param.substring(param.indexOf("=")+1, param.length());
            }

            if (param.toLowerCase().startsWith("align")) {
                align = param.substring(param.indexOf("=")+1, param.length()).toUpperCase();
            }

            if (param.toLowerCase().startsWith("link")) { // Extract link
                String linkurl = param.substring(param.indexOf("=")+1, param.length());

                // The literal word null clears the link, which turns mouse clicks off again.
                if (linkurl.equalsIgnoreCase("null"))
                    link = null;
                else {
                    try {
                        // Relative links resolve against the page that holds the applet.
                        link = new URL(getDocumentBase(), linkurl);
                    } catch (MalformedURLException e) {
                    } // Ignore mangled URLs
                }
            }
            if (param.toLowerCase().startsWith("target")) { // Extract link target
                   target = param.substring(param.indexOf("=")+1, param.length());
            }
            if (param.toLowerCase().startsWith("move")) {
                try {
                    direction = Integer.parseInt(param.substring(param.indexOf("=")+1, param.length()));
                    direction = -direction;
                } // Ignore bad formats
                catch (NumberFormatException e) {
                }
            }
        }
    }

    // Parse the given text for embedded |...| tags and return the actual text to be scrolled.
    public String parsetext(String src) {
        src = src.trim(); // Remove leading & trailing whitespace.

        // Consumes leading |…| blocks. "|color=ff0000 move=0|Hi" sends "color=ff0000 move=0" to
        // parsetag and leaves "Hi". A bar with no closing bar stays in the text.
        while (src.startsWith("|") && src.indexOf("|", 1) != -1) {
            parsetag(src.substring(1, src.indexOf("|", 1)));

            if (src.indexOf("|", 1)+1 < src.length())
                src = src.substring(src.indexOf("|", 1)+1, src.length());
            else
                src = "";
        }
        font = new Font(fontname, fontstyle, fontsize);
        frameGraphics.setFont(font);
        // For italic styles the metrics come from the same font with the italic bit cleared.
        if ((fontstyle & Font.ITALIC) != 0)
            metrics = frameGraphics.getFontMetrics(new Font(fontname,fontstyle & ~Font.ITALIC, fontsize));
        else metrics = frameGraphics.getFontMetrics();
        // Speed is one eighth of the line height but at least 2 px. With a 32 px line and
        // direction -90, dx≈0 and dy=-4.
        dx = Math.max(2,metrics.getHeight() >> 3) * Math.cos(Math.PI * direction / 180.0);
        dy = Math.max(2,metrics.getHeight() >> 3) * Math.sin(Math.PI * direction / 180.0);
        return src; // Return string with tags removed
    }

    public synchronized void draw(Graphics g) {
        int lx = (int)x0;
        boolean visible = false;

        // ly is the baseline, so the top of the first line sits at y0.
        int ly = (int)y0 + metrics.getMaxAscent();

        StringTokenizer st = new StringTokenizer(text);
        String curstr = "";
        String str = "";

        int count = 0;

        // Draw this sucker:
        g.setColor(textcolor);

        while (st.hasMoreTokens()) {
            str = st.nextToken() + " ";
            // Wraps a line once it would exceed width-10, which leaves 5 px margins. count
            // includes each token's trailing space.
            if (metrics.stringWidth(curstr) + metrics.stringWidth(str) > width-10) { // Draw this line
                if (count>step) break;
                // Shift binds looser than minus, so this is (width-w)/2. With width 200 and w 100
                // it gives 50+x0+5.
                lx = (width - metrics.stringWidth(curstr)>>1) + (int)x0 + 5;
                if (align.equalsIgnoreCase("LEFT")) lx = (int)x0+ 5;
                if (align.equalsIgnoreCase("RIGHT"))  lx = width-metrics.stringWidth(curstr) + (int)x0 - 5;

                g.drawString(curstr, lx, ly);
                // A text block counts as visible if any corner of any drawn line is inside the
                // applet.
                if (!visible) visible = onscreen(curstr, lx, ly);
                curstr = "";
                ly += metrics.getHeight();
            }

            curstr += str;

            count+=str.length();
        }

        lx = (width - metrics.stringWidth(curstr)>>1) + (int)x0 + 5;
        if (align.equalsIgnoreCase("LEFT")) lx = (int)x0+5;
        if (align.equalsIgnoreCase("RIGHT"))  lx = width-metrics.stringWidth(curstr) + (int)x0 - 5;
        // count>step means the text is still being revealed. The last line is cut to its first
        // characters up to step. For "Hello world " with count 12 and step 8, it keeps 12-12+8=8
        // chars, "Hello wo".
        if(count>step) {
            // When the current line begins below the applet, step jumps to count so the hidden
            // remainder finishes revealing at once.
            if (ly-metrics.getMaxAscent()>height) step = count;
            curstr = curstr.substring(0,  curstr.length()-count+step);
        }

        g.drawString(curstr, lx, ly);

        if (!visible) visible = onscreen(curstr, lx, ly);

        // The text is fully revealed only once the thread pushes step past the total count. From
        // then on each frame moves it, and the next text loads when nothing is visible.
        if (count<step) {
            move(direction);
            if (!visible) nextText();
        }
    }

    public void move(int direction) {
        // The direction argument is not used; dx and dy were already derived from the field in
        // parsetext.
        x0+=dx;
        y0+=dy;
    }

    public boolean onscreen(String s, int x, int y) {
        // Tests the four corners of the line's box, from baseline+descent up to
        // baseline-maxAscent.
        if (bounds.inside(x, y + metrics.getDescent()) ||
                bounds.inside(x + metrics.stringWidth(s), y + metrics.getDescent()) ||
                bounds.inside(x + metrics.stringWidth(s), y - metrics.getMaxAscent()) ||
                bounds.inside(x, y - metrics.getMaxAscent())
                ) return true;
        else return false;
    }

    public void nextText() {
        // Parameters are read in sequence, and the count goes back to TEXT0 when the next TEXT<n>
        // is absent.
        text = getParameter("TEXT"+ntext);
        if (text == null) {
            ntext = 0;
            text = getParameter("TEXT"+ntext);
        }
        ntext++;
        text = parsetext(text); // Separate text from tags
        step = 0;
        // Each new text starts hidden at the top-left corner. Tag settings carry over to later
        // texts, because they live in fields.
        x0 = y0 = 0;
    }

    public void update(Graphics g) {
        // Without lock the frame is never drawn into; only the frame image as created is shown.
        if (lock) {
            if (mediaTracker != null)
                if (mediaTracker.checkAll(true) && !mediaTracker.isErrorAny() && !tiled) {
                    // Tiles the background image across the applet once; tiled then keeps the copy
                    // in tiledImage and skips retiling on later frames.
                    for (int i = 0; i<width; i += backImage.getWidth(this))
                        for (int j = 0; j<height; j += backImage.getHeight(this)) {
                            tiledGraphics.drawImage(backImage,i,j,this);
                            tiled = true;
                        }
                }
            // After tiling, each frame begins by copying the cached tiled image rather than
            // redrawing the tiles.
            if (tiled)frameGraphics.drawImage(tiledImage,0,0,this);
            else {
                frameGraphics.setColor(bgcolor);
                frameGraphics.fillRect(0, 0, width, height);
            }
            // Painting into the offscreen frame and copying it afterwards avoids flicker.
            draw(frameGraphics);
        }
        // Draw the buffered image:
        g.drawImage(frameImage, 0, 0, this);
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void start() {
        if (lock) {
            // Reuses the existing Thread object if stop() has not cleared it.
            if (mythread ==null) mythread = new Thread(this);
            mythread.start();
        }
    }

    public void stop() {
        // run compares the current thread with this field, so clearing it ends the loop after the
        // current sleep.
        mythread = null;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        thisThread.setPriority(Thread.MIN_PRIORITY);

        while (thisThread==mythread) {
            synchronized (this) {
                // Held on the same monitor as the synchronized draw, so step never changes partway
                // through a frame.
                step++;
            }
            repaint();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public boolean mouseUp(Event evt, int x, int y) {
        if (link != null) {
            // Opens the link in the frame named by the last target tag, "_self" by default.
            getAppletContext().showDocument(link, target);
            return true;
        } else
            return false;
    }

    public boolean mouseEnter(Event evt, int x, int y) {
        if (link != null)
            showStatus(link.toString());
        // The event counts as handled even with no link set.
        return true;
    }

    public boolean mouseExit(Event evt, int x, int y) {
        if (link != null)
            showStatus("");
        return true;
    }

    // Animation runs only when the AUTHOR parameter contains a recognized name.
    private final boolean unlock() {
        String s;
        s = getParameter("AUTHOR");
        if (s == null) return false;
        s = s.toLowerCase();
        // Returns true only if the lower-cased AUTHOR value contains one of the two fixed names.
        if (!(s.indexOf("sample_writer") != -1)) if (!(s.indexOf("examplename") != -1))
            return false;
        return true;
    }
}
