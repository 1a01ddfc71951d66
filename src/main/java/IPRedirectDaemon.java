/*
 * Redirects TCP ports as a daemon, reading numbered rules from system properties and building one
 * SocketListen per rule. tryToStart loads the rules into listenlist, starts every listener thread
 * and reports to the controller. main then parks on waitobject until tryToStop notifies it and
 * closes each listener in turn. Pause and continue are refused, while shutdown and status only
 * report that nothing is happening.
 */
import com.telviza.jdaemon.JDaemon;
import com.telviza.jdaemon.JDaemonController;

import java.net.InetAddress;
import java.util.Vector;

import telviza.net.SocketListen;

public class IPRedirectDaemon implements JDaemon {
  public String getDaemonName() { return "IPRedirectDaemon2"; }
  public String getDisplayName() { return "Socket-Redirector"; }
  public String[] getDependentDaemons() { return null; }
  public void parseCommandLine(String[] args) { }

  /**
   * Holds the SocketListen objects built by load_socketlist, in rule order; tryToStart starts them
   * and tryToStop closes them.
   */
  Vector listenlist = new Vector();

  /**
   * Reads rules redirect1 up to redirect99 and stops at the first missing listenport. For example,
   * redirect1.listenport=8080 with no redirect1.port forwards to port 8080 on redirect1.address.
   */
  private void load_socketlist() throws java.io.IOException
  {
    for(int i=1; i<100; i++) {
      String key = "redirect" + i + ".listenport";
      String value = System.getProperty(key);

      if(value == null) break;

      int listenport = Integer.parseInt(value);

      key = "redirect" + i + ".address";
      value = System.getProperty(key);

      InetAddress remotehost;
      try {
        remotehost = InetAddress.getByName(value);
      }
      catch(java.net.UnknownHostException uhe) {
        System.out.println("can't resolve '" + value + "'");
        // An unresolvable host ends loading here, skipping this rule and all later ones but
        // keeping those already added.
        return;
      }

      key = "redirect" + i + ".port";
      value = System.getProperty(key, "" + listenport);
      int remoteport = Integer.parseInt(value);

      listenlist.addElement(new SocketListen(listenport, remotehost, remoteport));
    }
  }


  public boolean tryToStart(JDaemonController c) {
    int checkpoint=0;
    c.daemonStarting(checkpoint++, 4000);

    try {
      System.out.println("Loading socket list...");
      load_socketlist();
      System.out.println("Socket list loaded.");
    }
    catch(java.io.IOException ioe) {
      ioe.printStackTrace();
    }

    int n = listenlist.size();

    if(n == 0) {
      System.err.println("No ports to redirect!!");
      return false;
    }

    for(int i=0; i<n; i++) {
      SocketListen sl = (SocketListen) listenlist.elementAt(i);
      sl.start();
    }

    c.daemonStarted();

    System.out.println("IPRedirectDaemon started.");
    System.out.flush();

    return true;
  }


  // waitobject.wait() until waitobject.notify(), which is in tryToStop()
  Object waitobject = new Object();

  public void main() {
    synchronized(waitobject) {
      try {
        waitobject.wait();  // 'parking' here until someone stops us
      }
      catch(InterruptedException ie) {
        ie.printStackTrace(System.err);
      }
    }
  }


  public boolean tryToStop(JDaemonController c) {
    System.out.println("IPRedirectDaemon: got signal to stop...");
    synchronized(waitobject) {
      waitobject.notify();  // this will cause main() to return
    }

    int n = listenlist.size();

    c.daemonStopping(0, 700);

    for(int i=0; i<n; i++) {
      SocketListen sl = (SocketListen) listenlist.elementAt(i);
      // Checkpoint 0 covers the whole stop, then each listener gets checkpoint 1+i with its own
      // wait hint.
      c.daemonStopping(1+i, 400);
      // This closes only the server socket, so connections already tied keep running.
      sl.stopListening();
    }

    c.daemonStopped();
    return true;
  }

  public boolean tryToPause(JDaemonController c) {
    return false;  // pausing is not supported
  }

  public boolean tryToContinue(JDaemonController c) {
    return false;
  }

  public boolean tryToShutdown(JDaemonController c) {
    c.daemonNothingInteresting();
    return true;
  }

  public boolean tryToGetStatus(JDaemonController c) {
    c.daemonNothingInteresting();
    return true;
  }
}
