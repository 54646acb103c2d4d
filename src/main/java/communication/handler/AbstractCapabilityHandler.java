package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;

/**
 * <p>
 * AbstractCapabilityHandler
 * </p>
 * <p>&nbsp;</p>
 * is an abstract class that needs to be extended to implement a BISON protocol
 * handler for an optional feature other than the minimum requirement specified
 * within Core Section. It is also possible to use the BISON protocol handler to
 * implement your own capability extension. This abstract class is needed to
 * provide default helper methods and a single type for all BISON protocol
 * handlers. The methods declared by this abstract class are explained in more
 * details in the CapabilityHandler interface
 */

public abstract class AbstractCapabilityHandler implements CapabilityHandler {

protected ChunkWriter writer;   /* defines the sender method */

protected ChunkReader reader;   /* defines the receiver method */

protected volatile  boolean cancelled;

public AbstractCapabilityHandler ()
{

  // Initialising the cancelled flag to true will prevent  operations until the handler has been initialised:

  cancelled = true;

  writer = null;
  reader = null;
}

public int initializeHandler ( ChunkReader reader, ChunkWriter writer )
{
  this.reader = reader;
  this.writer = writer;

  cancelled = false;

  // Subclasses override this and return their own capability bits; zero claims no slot.
  return 0; /* the bitmask denoting the supported capabilities */
}

public void cancelHandler()
{
  cancelled = true;
}

public void disposeHandler()
{
  this.reader = null;
  this.writer = null;

  // The flag is set again so that calls after disposal fail instead of using null streams.
  this.cancelled = true;
}

}
