import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.core.PApplet;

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

  /** A controller frame: the fields given, then their sum. */
  static String frame(int... fields) {
    String s = "p";
    int sum = 0;
    for (int f : fields) {
      s += "," + f;
      sum += f;
    }
    return s + "," + sum + "\n";
  }

  static final String TABLE = frame(235, 50, -5, 10, 0, 30, 5, 50, 10, 70, 15, 90, 20, 100);

  Sketch sketch = new Sketch();
  Process socat;
  /** Sent every 100 ms while not null. */
  volatile String frame;
  /** All that the sketch has sent. */
  final StringBuffer received = new StringBuffer();

  @Before
  public void start() throws Exception {
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "-").start();
    waitFor(() -> new File(PORT).exists());
    new Thread(() -> {
      try {
        InputStream in = socat.getInputStream();
        for (int b; (b = in.read()) >= 0; ) {
          received.append((char) b);
        }
      } catch (Exception e) {
      }
    }).start();
    new Thread(() -> {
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
    socat.destroy();
    socat.waitFor();
  }

  synchronized void send(String s) {
    try {
      socat.getOutputStream().write(s.getBytes());
      socat.getOutputStream().flush();
    } catch (Exception e) {
    }
  }

  static void waitFor(BooleanSupplier ok) throws Exception {
    for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(ok.getAsBoolean());
  }

  @Test
  public void findsTheControllerThatAnswers() throws Exception {
    waitFor(() -> sketch.frameCount > 1);
    assertFalse(sketch.serialfound);
    frame = TABLE;
    waitFor(() -> sketch.cdisp);
    assertEquals(PORT, sketch.serialname);
  }
}
