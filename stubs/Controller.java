// A plain stand-in for the controller device, so that the sketch can be tried without the board.
// Run behind socat, its standard input and output are the controller's serial line:
//   socat pty,raw,echo=0,link=/dev/ttyUSB0 EXEC:"java stubs/Controller.java 7"
// It holds a MAP reading (the argument, in tenths) and a six-point table (mpw in tenths, mod),
// sends a frame every 100 ms and takes the sketch's commands, each ending in 'g'.

public class Controller {
  static final int[] DEFAULT = {-5, 10, 0, 30, 5, 50, 10, 70, 15, 90, 20, 100};
  static int[] table = DEFAULT.clone();
  static int map;

  public static void main(String[] args) throws Exception {
    map = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    new Thread(Controller::frames).start();
    String command = "";
    for (int c; (c = System.in.read()) >= 0; ) {
      if (c == 'g') {
        take(command.split(","));
        command = "";
      } else {
        command += (char) c;
      }
    }
    System.exit(0);
  }

  /** p,I,MPW,MOD,11 sets point I; s,1,2,3 (BURN) and s,1,2,4 (DEFAULT, the default table back) answer o. */
  static synchronized void take(String[] f) {
    if (f[0].equals("p")) {
      int i = Integer.parseInt(f[1]);
      table[2 * i] = Integer.parseInt(f[2]);
      table[2 * i + 1] = Integer.parseInt(f[3]);
    } else if (f[0].equals("s") && f.length > 3 && (f[3].equals("3") || f[3].equals("4"))) {
      if (f[3].equals("4")) {
        table = DEFAULT.clone();
      }
      System.out.print('o');
      System.out.flush();
    }
  }

  /** The table's mod at MAP, interpolated between the points around it, flat past the ends. */
  static int output() {
    if (map <= table[0]) {
      return table[1];
    }
    for (int i = 2; i < 12; i += 2) {
      if (map <= table[i]) {
        return table[i - 1] + (map - table[i - 2]) * (table[i + 1] - table[i - 1]) / (table[i] - table[i - 2]);
      }
    }
    return table[11];
  }

  /** Every 100 ms: p,MAP,OUTPUT,mpw0,mod0,...,mpw5,mod5,SUM. */
  static void frames() {
    while (true) {
      synchronized (Controller.class) {
        int out = output();
        String frame = "p," + map + "," + out;
        int sum = map + out;
        for (int v : table) {
          frame += "," + v;
          sum += v;
        }
        System.out.print(frame + "," + sum + "\n");
        System.out.flush();
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
