/*
 * Joins two sockets by running two threads, each copying one direction through its own 1024-byte
 * buffer. The constructor takes both sockets' streams and creates the threads, but no data moves
 * until start is called. When a copy loop ends, its thread closes the stream it read from and the
 * stream it wrote to. The opposite direction goes on until its own read or write fails.
 */
package telviza.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketTie
{

  public SocketTie(Socket socketA, Socket socketB) throws java.io.IOException
  {
    init(socketA.getInputStream(), socketA.getOutputStream(),
         socketB.getInputStream(), socketB.getOutputStream());
  }

  static class A_run extends Thread {
    final SocketTie tie;
    A_run(SocketTie tie) { this.tie = tie; }
    public void run() { tie.readFromA(); }
  }

  static class B_run extends Thread {
    final SocketTie tie;
    B_run(SocketTie tie) { this.tie = tie; }
    public void run() { tie.readFromB(); }
  }

  /**
   * isa and osa come from socketA, the accepted client; isb and osb come from socketB, the remote
   * connection.
   */
  InputStream isa, isb;
  OutputStream osa, osb;

  A_run arun;
  B_run brun;

  private void init(InputStream _isa, OutputStream _osa, InputStream _isb, OutputStream _osb)
  {
    this.isa = _isa;
    this.osa = _osa;
    this.isb = _isb;
    this.osb = _osb;

    arun = new A_run(this);
    brun = new B_run(this);
  }

  public void start()
  {
    // one thread copies A to B, the other copies B to A
    arun.start();
    brun.start();

  }

  private void readFromA()
  {
    byte[] buffer = new byte[1024];
    try {
      for(;;)
      {
        // The loop has no exit of its own: at end of stream read returns -1, and writing a length
        // of -1 throws, which sends control to the catch.
        int abytes = isa.read(buffer, 0, 1024);
        osb.write(buffer, 0, abytes);
      }
    }
    catch(Exception ioe)
    {
      // Closing B's output first passes the end of A's data on to B.
      try {
        osb.close();
      }
      catch(IOException ie) { }
      try {
        isa.close();
      }
      catch(IOException ie) { }
    }
  }

  private void readFromB()
  {
    byte[] buffer = new byte[1024];
    try {
      for(;;)
      {
        int bbytes = isb.read(buffer, 0, 1024);
        osa.write(buffer, 0, bbytes);
      }
    }
    catch(Exception ioe)
    {
      try {
        osa.close();
      }
      catch(IOException ie) { }
      try {
        isb.close();
      }
      catch(IOException ie) { }
    }
  }


}
