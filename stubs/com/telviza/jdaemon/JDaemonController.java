// Stand-in for the daemon host's interface: what a daemon reports its progress to.
package com.telviza.jdaemon;

public interface JDaemonController {
  void daemonStarting(int checkpoint, int waitHint);
  void daemonStarted();
  void daemonStopping(int checkpoint, int waitHint);
  void daemonStopped();
  void daemonNothingInteresting();
}
