/*
 * Accepts clients on one local port and, for each, opens a new connection to the remote address
 * and port, then hands both sockets to a SocketTie that copies bytes both ways. The port is bound
 * in the constructor, and accepting starts only when the thread runs. stopListening closes the
 * server socket, which makes accept throw so run ends quietly.
 */
package telviza.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketListen extends Thread {

  int listenport;
  InetAddress remoteAddress;
  int remoteport;

  public SocketListen(int listenport, InetAddress remoteAddress, int remoteport)
    throws java.io.IOException
  {
    this.listenport = listenport;
    this.remoteAddress = remoteAddress;
    this.remoteport = remoteport;
    // Bound here, so a port in use ends the loading, with a stack trace, before the daemon starts.
    serversocket = new ServerSocket(listenport);

    System.out.println("listening on port " + listenport +
                       ", redirecting to " + remoteAddress + "," + remoteport);
    System.out.flush();
  }

  public void run()
  {
    try
    {
      listen();
    }
    catch(java.io.IOException e)
    {
    }
  }

  ServerSocket serversocket;

  private void listen() throws java.io.IOException
  {
    for(;;)
    {
      // Blocks until a client connects, and throws once stopListening has closed the socket, which
      // is the only way out of this loop.
      Socket acceptedsocket = serversocket.accept();
    
      // make the real connection now
      Socket realsocket;
      try {
        realsocket = new Socket(remoteAddress, remoteport);
      }
      catch(IOException ioe) {
        // The client is closed when the remote side cannot be reached, and the loop keeps
        // accepting.
        try { acceptedsocket.close(); }
        catch(IOException x){ }
        continue;
      }

      SocketTie tie = new SocketTie(acceptedsocket, realsocket);
      tie.start();
    }
  }

  public void stopListening()
  {
    try {
      serversocket.close();
    }
    catch(IOException ex) {
    }
  }

}
