package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.ProtocolListener;
import communication.transport.ConnectionListener;
import communication.transport.ConnectionProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * ProtocolHandler
 * </p>
 * <p>&nbsp;</p>
 * is the base class that any BISON implementation must use with the right
 * protocol handler classes in order to implement the needed BISON protocol
 * handlers for a specific capability
 */

public class ProtocolHandler implements Runnable, ProtocolListener {

/*********************************************
 * Critical section for threads configuration
 ********************************************/

  /* To prevent thread interrupting set this to false */

  static public boolean SUPPORT_THREAD_INTERRUPT = true;

  /* To prevent thread daemon configuration set this to false */

  static public boolean SUPPORT_THREAD_DAEMON = true;


/******************************************
 * Those are the required instance data
 *****************************************/

private CapabilityHandler[] protocolHandlers; /* one handler slot per capability bit */

private ConnectionProvider provider;          /* provides the transport connection for the handler*/

private ChunkReader reader;                   /* defines the receiver method */

private ChunkWriter writer;                   /* defines the sender method */

private int capabilityMask;                   /* the bitmask denoting capabilities supported */

private Thread readerThread;                  /* the thread for the handler */

private Vector connectionListeners;           /* let the set up of many listeners */

private int maxSpeed;                         /* the maximum transfer rate for the BISON Channel */

private volatile boolean guard;               /* prevents cleaning up more than once */

private boolean connected;                    /* the channel status */

private Event tester;                         /* for the test method */

private Event setupper;                       /* for the setup method */


/**
 * Private class Event
 *
 * It let dealing with any type of event arised within the BISON channel. It
 * stores info about the event.
 */
private class Event {
public boolean arrived;
Event() { arrived = false; }
}


/**
 * Public constructor &nbsp;  <code>ProtocolHandler</code>
 *
 * Creates a new ProtocolHandler channel with right parameters
 *
 * @param provider        the connection channel provider
 * @param maxBitRate      the right BisonChannel max bit rate
 */
public ProtocolHandler( ConnectionProvider provider, int maxBitRate)
{
  this.provider = provider;

  /* Some Event for tracking any required event */

  tester = new Event();
  setupper = new Event();

  /* The ChunkReader/Writer set up */

  writer = new ChunkWriter();
  reader = new ChunkReader();

  /* Receive the protocol callbacks from the reader */

  reader.setProtocolListener(this);

  /* Build up the protocolHandlers */

  protocolHandlers = new CapabilityHandler[8];

  /*
   * Create the vector of ConnectionListener objects with an initial capacity
   * of 1 object
   */

  connectionListeners = new Vector(1);

  /* Create the reader thread */

  readerThread = new Thread(this);

  /* The last things to do is the maxBitRate set up */

  maxSpeed = maxBitRate;
}


/**
 * Private method &nbsp;  <code>disposeHandlers</code>
 *
 * Disposes the protocol handlers and connection listeners
 */
private void disposeHandlers()
{
  for (int i=0; i < protocolHandlers.length; i++)
  {
    if (protocolHandlers[i]!= null)
    {
      protocolHandlers[i].disposeHandler();
      protocolHandlers[i]= null;
    }
  }

  connectionListeners.removeAllElements();
}


/**
 * Private method &nbsp;  <code>cancelHandlers</code>
 *
 * Cancels the protocol handlers
 */
private void cancelHandlers()
{
  for (int i=0; i < protocolHandlers.length; i++)
  {
    if (protocolHandlers[i] != null)
      protocolHandlers[i].cancelHandler();
  }
}


/**
 * Public method &nbsp;  <code>addCapabilityHandler</code>
 *
 * Adds an handler for each capability bit in the mask it reports
 *
 * @param handler   the handler to initialise
 */
public synchronized void addCapabilityHandler( CapabilityHandler handler)
{
  /* Initialise the handler */

  int mask = handler.initializeHandler(reader, writer);

  /* Check the bitmask */

  for (int i=0; i < protocolHandlers.length; i++)
  {
    // Each set bit claims one of the eight slots; a bit already claimed throws, although the
    // handler has by then been initialised and may have claimed lower slots.
    if ((mask&(1 << i)) != 0)
    {
      if (protocolHandlers[i] != null)
        throw new IllegalArgumentException("Duplicate <handler> found, cannot proceed");

      protocolHandlers[i]= handler;
    }
  }

  /* Enable it */

  capabilityMask |= mask;

}


/**
 * Private method &nbsp;  <code>raiseConnectionEvent</code>
 *
 * Changes the status of the channel and raise an event according to the
 * requested status
 *
 * @param isConnected   the requested status
 */
private void raiseConnectionEvent(boolean isConnected)
{
  /* Set the internal status */

  connected = isConnected;

  /* Raise the right event */

  Enumeration iter = connectionListeners.elements();
  while (iter.hasMoreElements())
  {
    if (isConnected)
      ((ConnectionListener) iter.nextElement()).onConnection();
    else
      ((ConnectionListener) iter.nextElement()).onDisconnection();
  }

}


/**
 * Public method &nbsp;  <code>addConnectionListener</code>
 *
 * Adds a connection listener to the vector
 *
 * @param listener   the listener to add at the vector
 */
public synchronized void addConnectionListener(ConnectionListener listener)
{
  if (listener==null)
    throw new IllegalArgumentException("Connection <listener> cannot be null");

  connectionListeners.addElement(listener);
}


/**
 * Public method &nbsp;  <code>removeConnectionListener</code>
 *
 * Removes a connection listener from the vector
 *
 * @param listener   the listener to remove from the vector
 */
public synchronized void removeConnectionListener(ConnectionListener listener)
{
  if (listener==null)
    throw new IllegalArgumentException("Connection <listener> cannot be null");

  connectionListeners.removeElement(listener);
}


/**
 * Public method &nbsp;  <code>connect</code>
 *
 * Makes the connection channel to switch in the connected status enabling I/O
 * streams and launching the proper reader thread
 *
 * @return      the status of the operation (true: ok, false: failure)
 */
public synchronized boolean connect()
{
  try {
    /* Connect the source */

    if (!provider.openConnection())
    {
      provider.closeConnection();
      return false;
    }

    /* Attach the source */

    reader.attachInput(provider.getInputStream(), (provider.getStreamProperties()&ConnectionProvider.AVAILABLE_IMPLEMENTED)!=0);
    writer.attachOutput(provider.getOutputStream());
  }
  catch (IOException e) {
    terminate();
    return false;
  }

  /* Launch the reader thread */

  connected = true;
  // The guard is cleared only on a successful connect, so cleanup runs once for each connection.
  guard = false;


  // A Thread can be started only once, so each connect starts a new reader thread.
  readerThread = new Thread(this);

  if (SUPPORT_THREAD_DAEMON)
    readerThread.setDaemon(true);

  readerThread.start();

  return true;
}


/**
 * Public method &nbsp;  <code>disconnect</code>
 *
 * Launches the proper sequence to switch the channel from the connected to
 * disconnected status according to the <b>abort</b> flag value
 *
 * @param abort   aborts the channel
 * @return        the disconnection status
 */
public synchronized boolean disconnect(boolean abort)
{
  if (!connected)
    return true; /* no more required */

  if (!abort)
    try {
      /* Send a disconnect message */

      writer.sendDisconnect();
    }
    catch (IOException ignore) {}

  /* Stop the reader and give it time to finish */

  reader.cancel();
  // The pause gives the reader loop time to see the cancel before interrupting or cleaning up;
  // waiting releases the lock, so a reader that ends now can run drop.
  try { wait(1000); } catch (Exception ignore) {}

  /* Interrupt the reader if need be */

  if (readerThread.isAlive() && SUPPORT_THREAD_INTERRUPT)
    readerThread.interrupt();

  // Cleanup may already have run from drop on the reader thread; the guard keeps it to one run.
  if (!guard)
  {
    /* Prevent a second clean up */

    guard = true;

    /* No more wanted! */

    cancelHandlers();
    terminate();
    raiseConnectionEvent(false);

    /* Let reader quit smoothly */

    if (readerThread.isAlive())
    {
      try {
        wait(1000);

        /* Look whether reader is still alive */

        if (SUPPORT_THREAD_INTERRUPT)
          readerThread.interrupt();
      }
      catch (Exception ignore) {}
    }

    /* Clean up the room */

    disposeHandlers();
  }
  // else we are already exiting

  return !readerThread.isAlive();
}


/**
 * Private method &nbsp;  <code>terminate</code>
 *
 * Disables the channel removing the I/O streams
 */
private void terminate()
{
  reader.detachInput();
  writer.detachOutput();

  try {
    provider.closeConnection();
  }
  catch (IOException e) {
    e.printStackTrace();
  }
}


/**
 * Public method &nbsp;  <code>isConnected</code>
 *
 * @return      the connected status
 */
public boolean isConnected()
{
  return connected;
}


/**
 * Public method &nbsp;  <code>run</code>
 *
 * Runs the reader thread enabling the reception
 */
public void run()
{
  /* Signal the connection */

  raiseConnectionEvent(true);

  try {
    /* Listen to the channel */

    while (reader.receiveChunk());
  }
  catch (Exception e) {
    e.printStackTrace();
  }

  /* Clean up the room */

  drop();
}


/**
 * Public method &nbsp;  <code>test</code>
 *
 * Sends a ping and waits for the pong
 *
 * @param timeout   the configured timeout
 * @return          the status of the test operation
 */
public boolean test( long timeout )
{
  if (!connected)
    return false; /* too bad */

  synchronized (tester)
  {
    tester.arrived= false;

    try {
      writer.sendPing();
    }
    catch (IOException e) {
      e.printStackTrace();
      // A failed send is treated as a dead channel, and the whole connection is cleaned up.
      drop(); /* clean up the room */
      return false;
    }

    // A negative timeout sends the ping without waiting for the pong.
    if (timeout < 0)
      return true;

    try {
      // A zero timeout waits until notified, with no time limit.
      tester.wait(timeout);
    }
    catch (InterruptedException e) {
      return false;
    }

    // The arrived flag tells a real pong apart from a wait that ended by timeout.
    if (!tester.arrived)
      System.err.println("ping timed out");

    return tester.arrived;
  }
}


/**
 * Private method &nbsp;  <code>drop</code>
 *
 * Cleaning up method
 */
private void drop()
{
  synchronized (this) {
    /* Do it only the first time */

    if (!guard)
    {
      /* Notify */

      guard = true;
      cancelHandlers();
      terminate();
      raiseConnectionEvent(false);

      /* Clean up the room */

      disposeHandlers();
    }
  }
}



/**
 * Public method &nbsp;  <code>setup</code>
 *
 * @param timeout   the configured timeout
 * @return          the operation status
 */
public boolean setup(long timeout)
{
  if (!connected)
    return false; /* too bad */

  synchronized (setupper)
  {
    setupper.arrived = false;

    try {
      writer.sendSetup(capabilityMask, maxSpeed);
    }
    catch (IOException e) {
      e.printStackTrace();
      drop();
      return false;
    }

    if (timeout < 0)
      return true;

    try {
      setupper.wait(timeout);
    }
    catch (InterruptedException e) {
      return false;
    }

    if (!setupper.arrived)
      System.err.println("setup timed out");

    return setupper.arrived;
  }
}


/**
 * Public method &nbsp;  <code>onChunk</code>
 *
 * The callback that should be invoked to process a raw chunk
 *
 * @param type      the chunk type
 */
public void onChunk( int type) {}


/**
 * Public method &nbsp;  <code>onPong</code>
 *
 * The callback that should be invoked to process a Pong chunk
 */
public void onPong()
{
  System.out.println("rx Pong");

  synchronized (tester)
  {
    tester.arrived= true;
    tester.notify();
  }
}


/**
 * Public method &nbsp;  <code>onSetup</code>
 *
 * The callback that should be invoked to process a setup chunk
 *
 * @param capabilityMask    the set up capability mask
 * @param maxSpeed          the set up maximum speed
 */
public void onSetup(int capabilityMask, int maxSpeed)
{
  synchronized (this)
  {
    /* Just accept for now */

    this.maxSpeed= maxSpeed;
    // The masks are intersected, so only capabilities both sides support stay enabled.
    this.capabilityMask &= capabilityMask;

    /* Disable the unavailable handlers */

    for (int i=0; i < protocolHandlers.length; i++)
    {
      // Handlers are cancelled but not disposed, so their slots stay filled.
      if ((this.capabilityMask&(1 << i))== 0 && protocolHandlers[i] != null)
        protocolHandlers[i].cancelHandler();
    }
  }

  /* Notify the original setup request, outside the lock that setup's drop takes */

  synchronized (setupper)
  {
    setupper.arrived= true;
    setupper.notify();
  }
}


/**
 * Public method &nbsp;  <code>onDisconnect</code>
 *
 * The callback that should be invoked to process a disconnect chunk
 */
public void onDisconnect()
{
}


/**
 * Public method &nbsp;  <code>onPing</code>
 *
 * The callback that should be invoked to process a Ping chunk
 */
public void onPing()
{
  try {
    writer.sendPong();
  }
  catch (IOException e) {
    // A failed pong ends the reader loop, which then runs drop.
    reader.cancel();
  }
}

}
