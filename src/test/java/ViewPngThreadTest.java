/*
 * Runs the ViewPngThread MIDlet end to end in MicroEmulator's headless host, and serves its two
 * images from a local HTTP server that the JVM reaches through the http proxy properties.
 * startMidlet writes noise JPEGs into a temp folder, starts the server, launches the MIDlet and
 * keeps its menu. Tests pick entries with choose or view, send commands through give, which reads
 * the MIDlet's command fields by reflection, and wait for screens with await. The static canvas
 * field is set by view and read later, so t8 works on the canvas that t7 left, and t9 ends the
 * MIDlet after the others.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of shared/JOBS.md, one MIDlet started by MicroEmulator's headless host for the whole class;
 * the tests run in name order, each from the menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewPngThreadTest {
  /**
   * Paths relative to the served temp folder; ImageServer maps each request's URI path onto them.
   */
  private static final String ASIA = "digital-typhoon/region/SEasia/1/images/640x480/latest.jpg";
  private static final String GLOBE = "digital-typhoon/latest/globe/512x512/vis.jpg";

  private static File images;
  private static HttpServer server;
  private static ViewPngThread midlet;
  private static Display display;
  private static List menu;
  /**
   * The ScrollCanvas last returned by view; assertSize, t4 and t8 read it.
   */
  private static ScrollCanvas canvas;

  @BeforeClass
  public static void startMidlet() throws Exception {
    images = Files.createTempDirectory("images").toFile();
    writeImage(ASIA, 640, 480);
    writeImage(GLOBE, 512, 512);
    server = ImageServer.start(0, images);
    // With the proxy on localhost, each request for the MIDlet's fixed URLs reaches this server,
    // and only its path picks the file.
    System.setProperty("http.proxyHost", "localhost");
    proxyPort(server.getAddress().getPort());
    Headless.main(new String[] {"--appclassloader", "system", "ViewPngThread"});
    // The cast works only if the headless host loaded ViewPngThread through the same class loader
    // as this test.
    midlet = (ViewPngThread) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    menu = (List) await(List.class);
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Test
  public void t1_startShowsMenu() throws Exception {
    assertEquals("Menu:", menu.getTitle());
    assertEquals(2, menu.size());
    assertEquals("1.Anh may ve tinh - asia", menu.getString(0));
    assertEquals("2.Anh may toan cau", menu.getString(1));
    assertEquals(asList("Exit"), commands(menu));
  }

  @Test
  public void t2_viewScalesWideImageToScreenHeight() throws Exception {
    view(1);
    // Entry 1 is 512x512, scaled to the 176-pixel screen height as 176x176; entry 0 is 640x480,
    // and 640*176/480 = 234.67 truncates to 234.
    assertSize(176, 176);
    back();
    view(0);
    assertSize(234, 176);
    assertEquals(asList("Back", "Zoom(+)"), commands(canvas));
    back();
  }

  @Test
  public void t3_selectKeySwitchesZoomCommand() throws Exception {
    view(0);
    give("cmZoomIn");
    // Zooming in here adds 40 to the width and 30 to the height, and zooming out takes them away.
    assertSize(274, 206);
    // Releasing key code -5 on the canvas swaps Zoom(+) for Zoom(-) in the command list.
    canvas.keyReleased(-5);
    assertEquals(asList("Back", "Zoom(-)"), commands(canvas));
    give("cmZoomOut");
    assertSize(234, 176);
    for (int i = 0; i < 6; i++) {
      give("cmZoomOut"); // the sixth would leave no width: the image stays
    }
    // 234 - 5*40 = 34 and 176 - 5*30 = 26; a sixth step would make the width -6.
    assertSize(34, 26);
    back();
    view(1); // a new canvas starts at Zoom(+), whatever the last one showed
    canvas.keyReleased(-5);
    assertEquals(asList("Back", "Zoom(-)"), commands(canvas));
    canvas.keyReleased(-5);
    assertEquals(asList("Back", "Zoom(+)"), commands(canvas));
    back();
  }

  @Test
  public void t4_scrollMovesTwentyPixelsWithinEdges() throws Exception {
    view(0);
    give("cmZoomIn"); // 274x206 on the 176x176 screen: x from 0 to -98, y from 0 to -30
    int up = canvas.getKeyCode(Canvas.UP), down = canvas.getKeyCode(Canvas.DOWN);
    int left = canvas.getKeyCode(Canvas.LEFT), right = canvas.getKeyCode(Canvas.RIGHT);
    // Each row holds a key code, then the x and y expected for the image afterwards. Moves are 20
    // pixels and stop at the last multiple of 20 inside the edge, -80 for x and -20 for y. The
    // number keys act like the arrows.
    int[][] keyAndPlace = {
      {up, 0, 0}, {left, 0, 0}, {right, -20, 0}, {Canvas.KEY_NUM6, -40, 0}, {Canvas.KEY_NUM6, -60, 0},
      {Canvas.KEY_NUM6, -80, 0}, {right, -80, 0}, {Canvas.KEY_NUM8, -80, -20}, {down, -80, -20},
      {Canvas.KEY_NUM2, -80, 0}, {down, -80, -20}, {up, -80, 0}, {Canvas.KEY_NUM4, -60, 0}, {left, -40, 0},
    };
    for (int[] step : keyAndPlace) {
      canvas.keyReleased(step[0]);
      // Paints onto a fresh screen-sized image, then compares its top 20 rows with the big image
      // read at the negated offset.
      Image shown = Image.createImage(176, 176);
      canvas.paint(shown.getGraphics());
      assertArrayEquals("key " + step[0], pixels(canvas.bigImage, -step[1], -step[2]), pixels(shown, 0, 0));
    }
    back();
  }

  @Test
  public void t5_backKeepsLoadedImage() throws Exception {
    ScrollCanvas shown = view(0);
    back();
    // The same canvas object comes back, so the image is not loaded again.
    assertSame(shown, view(0));
    back();
  }

  @Test
  public void t6_cancelShowsMessageAndLaterDownloadKeepsScreen() throws Exception {
    // Accepts the MIDlet's connection but answers only when the test writes; the 5 s timeout keeps
    // accept from blocking forever.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      proxyPort(silent.getLocalPort());
      silent.setSoTimeout(5000);
      choose(1);
      Form progress = (Form) await(Form.class);
      assertEquals("2.Anh may toan cau", progress.getTitle());
      assertEquals("Loading images...", progress.get(0).getLabel());
      assertEquals(asList("Cancel"), commands(progress));
      // Once accept returns, the download has started, so the cancel hits a request in progress.
      try (Socket download = silent.accept()) {
        give("cmCancel");
        Alert alert = (Alert) await(Alert.class);
        assertEquals("Loading images cancelled.", alert.getString());
        assertEquals(1000, alert.getTimeout());
        // Halfway through the alert's 1000 ms timeout the alert must still be showing.
        Thread.sleep(500);
        assertSame(alert, display.getCurrent());
        await(List.class);
        proxyPort(server.getAddress().getPort());
        ScrollCanvas other = view(0); // while the cancelled download still loads
        byte[] jpeg = Files.readAllBytes(new File(images, GLOBE).toPath());
        // A minimal HTTP/1.0 reply with the globe JPEG; shutdownOutput ends the body so the
        // cancelled download can finish.
        download.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: "
            + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
        download.getOutputStream().write(jpeg);
        download.shutdownOutput();
        Thread.sleep(500); // the download has ended by now
        // The finished cancelled download must not replace the screen shown since then.
        assertSame(other, display.getCurrent());
        back();
        assertSame(other, view(0));
        back();
      }
      // Second round: the same entry is cancelled and then reopened, and its socket closes without
      // any reply.
      proxyPort(silent.getLocalPort());
      choose(1);
      try (Socket download = silent.accept()) {
        give("cmCancel");
        await(List.class);
        proxyPort(server.getAddress().getPort());
        view(1); // the same entry again, while its cancelled download still loads
        assertSize(176, 176);
        back();
      }
    } finally {
      // Puts the proxy back on the real server even when an assertion fails, so the later tests
      // still get images.
      proxyPort(server.getAddress().getPort());
    }
  }

  @Test
  public void t7_failedDownloadShowsFailureUntilDismissed() throws Exception {
    // With the file gone, ImageServer answers 404.
    assertTrue(new File(images, ASIA).delete());
    choose(0);
    Alert alert = (Alert) await(Alert.class);
    assertEquals("Download Failure !", alert.getString());
    assertEquals(Alert.FOREVER, alert.getTimeout());
    ((CommandListener) call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
    await(List.class);
    // Entry 0 loads again after its failure, so a failure is not kept for that entry.
    writeImage(ASIA, 640, 480); // back on the server: the entry loads again
    view(0);
    assertSize(234, 176);
    back();
    Files.write(new File(images, GLOBE).toPath(), "no image".getBytes()); // an answer that is no image fails too, showing no earlier image
    choose(1);
    assertEquals("Download Failure !", ((Alert) await(Alert.class)).getString());
  }

  @Test
  public void t8_zoomOutDoublesAndZoomInTransposes() {
    // Opaque pixels 1 to 6 in row-major order.
    int[] rgb = {0xff000001, 0xff000002, 0xff000003, 0xff000004, 0xff000005, 0xff000006}; // 3 wide, 2 high
    Image image = Image.createRGBImage(rgb, 3, 2, true);
    Image doubled = canvas.zoomOut(image);
    int[] big = new int[24];
    doubled.getRGB(big, 0, 6, 0, 0, 6, 4);
    for (int i = 0; i < 24; i++) {
      // In the 6x4 result, pixel i comes from source row i/12 and column (i%6)/2; for example,
      // i=13 gives row 1, column 0, which is rgb[3].
      assertEquals(rgb[(i / 12) * 3 + (i % 6) / 2], big[i]);
    }
    assertEquals(6, doubled.getWidth());
    assertEquals(4, doubled.getHeight());
    Image turned = canvas.zoomIn(image);
    assertEquals(2, turned.getWidth());
    assertEquals(3, turned.getHeight());
    int[] transposed = new int[6];
    turned.getRGB(transposed, 0, 2, 0, 0, 2, 3);
    // turned(x, y) equals image(y, x); for example, the pixel at x=1, y=0 is rgb[3].
    assertArrayEquals(new int[] {rgb[0], rgb[3], rgb[1], rgb[4], rgb[2], rgb[5]}, transposed);
  }

  @Test
  public void t9_exitEndsMidlet() throws Exception {
    give("cmExit");
    // After exit, the bridge no longer returns this MIDlet.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  /** A JPEG of noise, so that each part of it is told from the others. */
  private static void writeImage(String path, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Seeding with the width means every rewrite of a file produces the same noise.
    Random random = new Random(width);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, random.nextInt());
      }
    }
    File file = new File(images, path);
    // Creates the nested folders of the image path.
    file.getParentFile().mkdirs();
    ImageIO.write(image, "jpg", file);
  }

  private static void proxyPort(int port) {
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  private static void choose(int entry) {
    menu.setSelectedIndex(entry, true);
    // Calls commandAction directly, as the List's select would.
    midlet.commandAction(List.SELECT_COMMAND, menu);
  }

  private static ScrollCanvas view(int entry) throws Exception {
    choose(entry);
    // Sets the shared canvas that assertSize and later tests read.
    return canvas = (ScrollCanvas) await(ScrollCanvas.class);
  }

  private static void back() throws Exception {
    give("cmBack");
    await(List.class);
  }

  /** Gives the MIDlet's own command, from its field, on the screen shown. */
  private static void give(String field) throws Exception {
    java.lang.reflect.Field f = ViewPngThread.class.getDeclaredField(field);
    f.setAccessible(true);
    // Sends the command with the current screen as its source.
    midlet.commandAction((Command) f.get(midlet), display.getCurrent());
  }

  private static Displayable await(Class<?> screen) throws InterruptedException {
    // Polls up to 100 times at 50 ms, about 5 s in all.
    for (int i = 0; i < 100 && !screen.isInstance(display.getCurrent()); i++) {
      Thread.sleep(50);
    }
    // On failure, the message names the screen that was shown instead.
    assertTrue("shown: " + display.getCurrent(), screen.isInstance(display.getCurrent()));
    return display.getCurrent();
  }

  /** Calls a package-private method of MicroEmulator's Displayable. */
  private static Object call(Displayable screen, String method) throws Exception {
    Method m = Displayable.class.getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(screen);
  }

  private static java.util.List<String> commands(Displayable screen) throws Exception {
    java.util.List<String> labels = new ArrayList<>();
    // The cast assumes getCommands returns a Vector of Command objects.
    for (Object c : (java.util.Vector<?>) call(screen, "getCommands")) {
      labels.add(((Command) c).getLabel());
    }
    return labels;
  }

  private static void assertSize(int width, int height) {
    assertEquals(width, canvas.bigImage.getWidth());
    assertEquals(height, canvas.bigImage.getHeight());
  }

  /** 176x20 pixels of image from x, y. */
  private static int[] pixels(Image image, int x, int y) {
    int[] pixels = new int[176 * 20];
    // A scanlength of 176 packs the rows one after another, with no gaps.
    image.getRGB(pixels, 0, 176, x, y, 176, 20);
    return pixels;
  }
}
