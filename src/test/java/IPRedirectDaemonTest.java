/*
 * Exercises IPRedirectDaemon by playing its host: each test writes
 * redirectN.listenport/address/port system properties, calls tryToStart with a recorder that logs
 * every controller callback into seen, and only then runs main() on mainThread. Clients connect to
 * the daemon's listen ports and are answered by loopback targets that echo their input behind a
 * two-character tag. stop() waits for main() to block before calling tryToStop, and cleanUp clears
 * the properties, stops a daemon still running and closes every socket.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.telviza.jdaemon.JDaemonController;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Plays the daemon host: sets the redirect properties, starts the daemon, runs main(), stops it. */
class IPRedirectDaemonTest {
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * Synchronized because the recorder may be called from a thread other than the one that asserts
   * on the list.
   */
  List<String> seen = Collections.synchronizedList(new ArrayList<String>());
  JDaemonController recorder = new JDaemonController() {
    public void daemonStarting(int checkpoint, int waitHint) { seen.add("starting " + checkpoint + " " + waitHint); }
    public void daemonStarted() { seen.add("started"); }
    // Only the checkpoint is kept for stopping, so the expected lists do not depend on the stop
    // wait hint.
    public void daemonStopping(int checkpoint, int waitHint) { seen.add("stopping " + checkpoint); }
    public void daemonStopped() { seen.add("stopped"); }
    public void daemonNothingInteresting() { seen.add("nothing"); }
  };
  IPRedirectDaemon daemon = new IPRedirectDaemon();
  Thread mainThread = new Thread(daemon::main);
  List<Closeable> opened = new ArrayList<Closeable>();
  /**
   * A target handler adds "tag end" once its client stream ends, which shows that the daemon
   * passed a client's close through.
   */
  BlockingQueue<String> targetEnds = new LinkedBlockingQueue<String>();

  @AfterEach
  void cleanUp() throws Exception {
    // System properties are global to the JVM, so entries 1 to 3 (all that the tests use) are
    // cleared to keep one test's redirects out of the next.
    for(int i=1; i<=3; i++)
      for(String name : new String[] { "listenport", "address", "port" })
        System.clearProperty("redirect" + i + "." + name);
    // mainThread is never started when tryToStart refuses, so stop runs only for a daemon that was
    // started and not yet stopped.
    if(mainThread.isAlive()) stop();
    for(Closeable c : opened) c.close();
  }

  /**
   * Port 0 lets the system pick a free port, which is released at once so that the daemon or a
   * target can bind it.
   */
  static int freePort() throws IOException {
    try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  static void redirect(int i, int listenport, String address, int port) {
    System.setProperty("redirect" + i + ".listenport", "" + listenport);
    System.setProperty("redirect" + i + ".address", address);
    System.setProperty("redirect" + i + ".port", "" + port);
  }

  /** A loopback target that answers what it reads with its tag in front, and notes end of stream. */
  int target(int port, String tag) throws IOException {
    // With port 0 the system picks the port, which is why the bound port is returned rather than
    // the argument.
    ServerSocket server = new ServerSocket(port, 50, LOOPBACK);
    opened.add(server);
    new Thread(() -> {
      try {
        for(;;) {
          // Closing the server in cleanUp makes accept throw, which ends this loop silently.
          Socket accepted = server.accept();
          new Thread(() -> {
            try(Socket s = accepted) {
              byte[] buffer = new byte[1024];
              // Each chunk is echoed back behind the tag, so "x" comes back as "A:x"; read gives
              // -1 at end of stream, which ends the loop.
              for(int n; (n = s.getInputStream().read(buffer)) > 0; )
                s.getOutputStream().write((tag + new String(buffer, 0, n)).getBytes());
              targetEnds.add(tag + " end");
            }
            catch(IOException e) { }
          }).start();
        }
      }
      catch(IOException e) { }
    }).start();
    return server.getLocalPort();
  }

  Socket connect(int port) throws Exception {
    Socket s = new Socket(LOOPBACK, port);
    // A reply that never comes fails the test with a timeout after 5 seconds instead of hanging
    // it.
    s.setSoTimeout(5000);
    opened.add(s);
    return s;
  }

  static String talk(Socket s, String text) throws IOException {
    s.getOutputStream().write(text.getBytes());
    // Reads the text plus the two tag characters, so "three" sent to target B yields the 7 bytes
    // "B:three"; if the stream ends early, fewer bytes come back and the comparison fails.
    return new String(s.getInputStream().readNBytes(text.length() + 2));
  }

  boolean start() {
    boolean started = daemon.tryToStart(recorder);
    if(started) mainThread.start();
    return started;
  }

  /** tryToStop's notify reaches main() only once it waits. */
  void stop() throws Exception {
    // Polls for up to 500 × 10 ms, about 5 seconds; tryToStop is attempted even if main() never
    // reaches WAITING.
    for(int i=0; mainThread.getState() != Thread.State.WAITING && i < 500; i++) Thread.sleep(10);
    assertTrue(daemon.tryToStop(recorder));
    // Bounded join, so a daemon that does not return fails the assertion below instead of blocking
    // the run.
    mainThread.join(5000);
    assertFalse(mainThread.isAlive());
  }

  @Test
  void redirectsEachEntryToItsOwnTargetUntilStopped() throws Exception {
    int a = freePort(), b = freePort();
    redirect(1, a, "127.0.0.1", target(0, "A:"));
    redirect(2, b, "127.0.0.1", target(0, "B:"));
    assertTrue(start());
    // One starting report (checkpoint 0, wait hint 4000) precedes started.
    assertEquals(List.of("starting 0 4000", "started"), seen);

    Socket first = connect(a), second = connect(a), other = connect(b);
    assertEquals("A:one", talk(first, "one"));
    assertEquals("A:two", talk(second, "two"));
    assertEquals("B:three", talk(other, "three"));

    stop();
    // Two listeners give stopping checkpoints 0 to 2; the single-listener case below expects only
    // 0 and 1.
    assertEquals(List.of("starting 0 4000", "started", "stopping 0", "stopping 1", "stopping 2", "stopped"), seen);
    // The listen port is closed after the stop.
    assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, a));
    // A connection accepted before the stop is still relayed.
    assertEquals("A:four", talk(first, "four"));
    first.close();
    // Closing the client must reach the target as end of stream.
    assertEquals("A: end", targetEnds.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void doesNotStartWithoutEntries() {
    // With no redirect properties set, start is refused after the starting report, and started
    // never follows.
    assertFalse(start());
    assertEquals(List.of("starting 0 4000"), seen);
  }

  @ParameterizedTest
  @NullSource
  @ValueSource(strings = { "[zz]", "127.0.0.1" })
  void loadingEndsAtAGapAnUnresolvableAddressOrAPortInUse(String address2) throws Exception {
    int a = freePort(), t = target(0, "A:");
    redirect(1, a, "127.0.0.1", t);
    // redirect2 listens on redirect1's port
    if(address2 != null) redirect(2, a, address2, t);
    redirect(3, freePort(), "127.0.0.1", t);
    assertTrue(start());
    // redirect1 still relays in every case, while redirect3 is never loaded.
    assertEquals("A:x", talk(connect(a), "x"));
    stop();
    // one stop checkpoint per loaded listener: redirect1 alone
    assertEquals(List.of("starting 0 4000", "started", "stopping 0", "stopping 1", "stopped"), seen);
  }

  @Test
  void closesClientsWhileTheTargetIsDownAndServesOnceItIsUp() throws Exception {
    int a = freePort(), t = freePort();
    redirect(1, a, "127.0.0.1", t);
    assertTrue(start());
    // With nothing listening on t, the client gets end of stream (-1) rather than a timeout.
    assertEquals(-1, connect(a).getInputStream().read());
    // The target comes up on the same port t, and a new client is then relayed.
    target(t, "A:");
    assertEquals("A:x", talk(connect(a), "x"));
  }

  @Test
  void refusesPauseAndContinueAndAnswersShutdownAndStatus() throws Exception {
    int a = freePort();
    redirect(1, a, "127.0.0.1", target(0, "A:"));
    assertTrue(start());
    assertFalse(daemon.tryToPause(recorder));
    assertFalse(daemon.tryToContinue(recorder));
    assertTrue(daemon.tryToShutdown(recorder));
    assertTrue(daemon.tryToGetStatus(recorder));
    // Shutdown and status are accepted and each reports daemonNothingInteresting; pause and
    // continue add nothing to seen, and cleanUp stops the daemon.
    assertEquals(List.of("starting 0 4000", "started", "nothing", "nothing"), seen);
  }
}
