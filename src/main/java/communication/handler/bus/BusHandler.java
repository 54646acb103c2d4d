package communication.handler.bus;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.BusListener;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>
 * BusHandler
 * </p>
 * <p>&nbsp;</p>
 * is a class dealing with BISON Bus Data channels
 */

public class BusHandler extends AbstractCapabilityHandler implements BusListener {

private Vector queue;   /* transfers waiting for their reply */


/**
 * Public method &nbsp;  <code>initializeHandler</code>
 *
 * @param  reader       the specified channel reader for the handler
 *
 * @param  writer       the specified channel writer for the handler
 *
 * @return              the bitmask for the CONFIGURED capabilities
 */
public int initializeHandler(ChunkReader reader, ChunkWriter writer)
{
	super.initializeHandler(reader, writer);
	
	queue = new Vector(10);
	
	reader.setBusListener(this);
	
	// This is bit 1 of the mask, so ProtocolHandler stores this handler in slot 1.
	return 2;
}


/**
 * Public method &nbsp;  <code>disposeHandler</code>
 *
 * This method disposes the handler
 */
public void disposeHandler()
{
	// The listener is removed first so that no further bus results reach a queue that is about to
	// be set to null.
	reader.setBusListener(null);
	queue = null;
	
	super.disposeHandler();
}


/**
 * Public method &nbsp;  <code>cancelHandler</code>
 *
 * Cancels the handler and releases all pending transfers
 */
public void cancelHandler()
{
	// The base flag is set before the queue is drained so that no new transfer is queued during or
	// after draining.
	super.cancelHandler();
	
	/* Erase the input queue */
	
	while (queue.size() > 0)
	{
		BusData busData= (BusData)queue.firstElement();
		queue.removeElementAt(0);
		
		synchronized (busData)
		{
			// Setting reply lets waitForResult skip its wait, and cancelled makes it throw
			// InterruptedException.
			busData.reply= true;
			busData.result= null;
			busData.cancelled= true;
			busData.notify();
		}
	}
}


/* Hands the reply to the oldest pending transfer */
public void onBusResult(byte[][] result) {

	// The field is read once into a local so that a concurrent disposeHandler setting it to null
	// cannot break the check and removal that follow.
	Vector pending= queue;
	
	if (pending == null || pending.isEmpty())
		return;
	
	// Replies are matched to transfers in send order, so the oldest queued transfer receives this
	// result.
	BusData busData= (BusData)pending.firstElement();
	pending.removeElementAt(0);
	
	synchronized (busData)
	{
		busData.reply= true;
		busData.result= result;
		busData.notify();
	}
}

public void busTransfer(BusData data) throws IOException, InterruptedException {
	
	synchronized (data)
	{
		/* Mark as cancelled until the transfer is actually queued */

		data.result= null;
		data.reply= true;
		data.cancelled= true;
		
		data.checkValid();
		
		if (cancelled)
			throw new InterruptedException("Operation cancelled");
		
		data.reply= false;
		data.cancelled= false;
		
		// The transfer is queued before it is sent so that a reply arriving at once always finds
		// its waiter.
		queue.addElement(data);
		writer.sendBusTransfer(data.slave, data.flag, data.mesg);
	}
}

public void busPause(int millisecs) throws IOException, InterruptedException {
	
	if (cancelled)
		throw new InterruptedException("Operation cancelled");
	
	writer.sendBusPause(millisecs);
}

}
