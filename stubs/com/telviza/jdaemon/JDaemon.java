// Stand-in for the daemon host's interface: the members IPRedirectDaemon implements, no more.
package com.telviza.jdaemon;

public interface JDaemon {
  String getDaemonName();
  String getDisplayName();
  String[] getDependentDaemons();
  void parseCommandLine(String[] args);

  /** Runs the daemon; returns once it has been stopped. */
  void main();

  boolean tryToStart(JDaemonController c);
  boolean tryToStop(JDaemonController c);
  boolean tryToPause(JDaemonController c);
  boolean tryToContinue(JDaemonController c);
  boolean tryToShutdown(JDaemonController c);
  boolean tryToGetStatus(JDaemonController c);
}
