/*
 * Runs the real sketch end to end against a socat pty that stands in for the controller. One
 * thread copies every byte the sketch writes into received, and another resends frame every 100 ms
 * while it is not null. Tests steer the sketch by changing frame or by posting mouse events, then
 * poll sketch fields or received. stop ends the sketch and destroys socat.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Starts the real sketch (under Xvfb) and plays its controller on the far end of a socat pty whose
 * sketch side is linked at a port name that jssc lists.
 */
public class dccd3Test {
  static final String PORT = "/dev/ttyUSB9";

  /** The sketch as the program runs it, but ending it records the call instead of ending the JVM. */
  static class Sketch extends dccd3 {
    volatile boolean exited;

    public void exitActual() {
      exited = true;
    }
  }

  /** A valid frame: MAP 23.5, output 50, six points, then the sum of the fields. */
  static final String TABLE = "p,235,50,-5,10,0,30,5,50,10,70,15,90,20,100,680\n";

  Sketch sketch = new Sketch();
  Process socat;
  /** Sent every 100 ms while not null. */
  volatile String frame;
  /** All that the sketch has sent. */
  final StringBuffer received = new StringBuffer();

  @Before
  public void start() throws Exception {
    // socat's "-" end is this process's pipes, so writing to its output stream reaches the sketch,
    // and its input stream carries what the sketch sent.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "-").start();
    // The link must exist before the sketch scans ports, or PORT would not be listed.
    waitFor(() -> new File(PORT).exists());
    new Thread(() -> {
      try {
        InputStream in = socat.getInputStream();
        // Ends when socat closes its output (read returns -1); an exception just ends the thread.
        for (int b; (b = in.read()) >= 0; ) {
          received.append((char) b);
        }
      } catch (Exception e) {
      }
    }).start();
    new Thread(() -> {
      // Stops once socat dies in stop, so the thread does not outlive the test.
      while (socat.isAlive()) {
        if (frame != null) {
          send(frame);
        }
        sketch.delay(100);
      }
    }).start();
    PApplet.runSketch(new String[] {"dccd3"}, sketch);
  }

  @After
  public void stop() throws Exception {
    sketch.exit();
    // Destroys every descendant process of the JVM, socat among them, so socat.waitFor can return.
    ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    socat.waitFor();
  }

  /**
   * Synchronized so that a single send from a test, such as "o", cannot interleave its bytes with
   * a frame from the writer thread.
   */
  synchronized void send(String s) {
    try {
      socat.getOutputStream().write(s.getBytes());
      socat.getOutputStream().flush();
    } catch (Exception e) {
    }
  }

  static void waitFor(BooleanSupplier ok) throws Exception {
    // Polls at most 200 times, 100 ms apart, so about 20 s. The assert checks again, so a
    // condition that turns true on the last try still passes.
    for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(ok.getAsBoolean());
  }

  void connect() throws Exception {
    frame = TABLE;
    waitFor(() -> sketch.cdisp);
  }

  /** Posts the mouse events through the sketch's own handlers, each followed by two frames. */
  void mouse(int x, int y, int... actions) throws Exception {
    for (int action : actions) {
      sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
      int f = sketch.frameCount;
      // Two more frames mean the event was handled in a draw. Exiting stops the frames, so that
      // case also ends the wait.
      waitFor(() -> sketch.frameCount > f + 1 || sketch.exited);
    }
  }

  void click(int x, int y) throws Exception {
    mouse(x, y, MouseEvent.MOVE, MouseEvent.PRESS, MouseEvent.RELEASE);
  }

  void drag(dccd3.diff point, int x, int y) throws Exception {
    mouse((int) point.ex, (int) point.ey, MouseEvent.MOVE, MouseEvent.PRESS);
    mouse(x, y, MouseEvent.DRAG, MouseEvent.RELEASE);
  }

  @Test
  public void findsTheControllerThatAnswers() throws Exception {
    waitFor(() -> sketch.frameCount > 1);
    assertFalse(sketch.serialfound);
    frame = TABLE;
    waitFor(() -> sketch.cdisp);
    assertEquals(PORT, sketch.serialname);
  }

  @Test
  public void onlyAValidFrameSetsTheReadings() throws Exception {
    connect();
    // Bad checksum: 100 + 10 + 395 (the table's sum) is 505, not 1. The next frame is too short.
    // Both must leave TABLE's readings in place.
    frame = "p,100,10,-5,10,0,30,5,50,10,70,15,90,20,100,1\n";
    Thread.sleep(500);
    frame = "p,100,10\n";
    Thread.sleep(500);
    assertEquals(23.5f, sketch.kpa, 0);
    assertEquals(50, sketch.pwm);
    int[] mods = {10, 30, 50, 70, 90, 100};
    for (int i = 0; i < 6; i++) {
      // TABLE's mpw values are tenths: -5, 0, 5 and so on, giving -0.5, 0, 0.5.
      assertEquals((i - 1) * 0.5f, sketch.p[i].mpw, 1e-6);
      assertEquals(mods[i], sketch.p[i].mod);
    }
  }

  @Test
  public void linkStatusFollowsTheFrames() throws Exception {
    connect();
    frame = null;
    waitFor(() -> !sketch.cdisp);
    frame = TABLE;
    waitFor(() -> sketch.cdisp);
  }

  @Test
  public void dragSendsAPointOnlyBetweenItsNeighbours() throws Exception {
    connect();
    long ex = sketch.p[2].ex, ey = sketch.p[2].ey;
    drag(sketch.p[2], 475, 180);
    // Point 2 is sent as mpw 8 tenths and mod 60.
    waitFor(() -> received.toString().equals("p,2,8,60,11g"));
    // This target lies past a neighbour, so nothing more may be sent and p[2] keeps its position.
    drag(sketch.p[2], 565, 180);
    Thread.sleep(300);
    assertEquals("p,2,8,60,11g", received.toString());
    assertEquals(ex, sketch.p[2].ex);
    assertEquals(ey, sketch.p[2].ey);
  }

  @Test
  public void burnIsSentAndItsAcknowledgementShowsDone() throws Exception {
    connect();
    click(70, 40);
    waitFor(() -> received.toString().equals("s,1,2,3,g"));
    // Until acknowledged, oktime lies in the past. The 'o' moves it into the future.
    assertTrue(sketch.oktime < sketch.millis());
    send("o");
    waitFor(() -> sketch.oktime > sketch.millis());
  }

  @Test
  public void defaultIsSent() throws Exception {
    connect();
    click(70, 90);
    waitFor(() -> received.toString().equals("s,1,2,4,g"));
  }

  @Test
  public void exitClosesThePortAndEnds() throws Exception {
    connect();
    click(70, 445);
    waitFor(() -> sketch.exited);
    assertFalse(sketch.myPort.active());
  }

  @Test
  public void fwUpgradeHandsThePortToTheFlasherAndEnds() throws Exception {
    connect();
    click(200, 445);
    waitFor(() -> sketch.exited);
    assertFalse(sketch.myPort.active());
    waitFor(() -> received.toString().startsWith("0 "));
  }
}
