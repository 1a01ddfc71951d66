// Stand-in for the daemon host: loads a JDaemon class, is its JDaemonController, runs it and
// delivers the control words read from standard input.
package com.telviza.jdaemon;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class JDaemonRunner implements JDaemonController {
  JDaemon daemon;
  String state = "stopped";

  void report(String s) {
    state = s;
    System.out.println(daemon.getDaemonName() + ": " + s);
    System.out.flush();
  }

  public void daemonStarting(int checkpoint, int waitHint) {
    report("start pending, checkpoint " + checkpoint + ", wait hint " + waitHint);
  }
  public void daemonStarted() { report("running"); }
  public void daemonStopping(int checkpoint, int waitHint) {
    report("stop pending, checkpoint " + checkpoint + ", wait hint " + waitHint);
  }
  public void daemonStopped() { report("stopped"); }
  public void daemonNothingInteresting() { report(state); }

  void readControls() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for(String word; (word = in.readLine()) != null; ) {
        word = word.trim();
        boolean accepted;
        if(word.equals("stop")) accepted = daemon.tryToStop(this);
        else if(word.equals("pause")) accepted = daemon.tryToPause(this);
        else if(word.equals("continue")) accepted = daemon.tryToContinue(this);
        else if(word.equals("shutdown")) accepted = daemon.tryToShutdown(this);
        else if(word.equals("status")) accepted = daemon.tryToGetStatus(this);
        else {
          System.out.println("control words: stop, pause, continue, shutdown, status");
          continue;
        }
        System.out.println(word + ": " + (accepted ? "accepted" : "refused"));
      }
    }
    catch(java.io.IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception {
    final JDaemonRunner runner = new JDaemonRunner();
    runner.daemon = (JDaemon) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    String[] rest = new String[args.length - 1];
    System.arraycopy(args, 1, rest, 0, rest.length);
    runner.daemon.parseCommandLine(rest);

    String[] deps = runner.daemon.getDependentDaemons();
    System.out.println(runner.daemon.getDisplayName() + " (" + runner.daemon.getDaemonName()
                       + "), depends on: " + (deps == null ? "none" : String.join(", ", deps)));

    if(!runner.daemon.tryToStart(runner)) {
      System.out.println(runner.daemon.getDaemonName() + ": start failed");
      System.exit(1);
    }

    // A daemon thread, so reading does not keep the process alive once main() has returned.
    Thread reader = new Thread() {
      public void run() { runner.readControls(); }
    };
    reader.setDaemon(true);
    reader.start();

    runner.daemon.main();
  }
}
