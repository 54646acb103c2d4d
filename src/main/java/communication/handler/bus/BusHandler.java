package communication.handler.bus;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.BusListener;
import communication.protocol.Capability;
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
	return Capability.BUS;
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
		BusData busData;
		// The reader thread may take the same entry at once, so checking and removing are one step.
		synchronized (queue)
		{
			if (queue.isEmpty())
				break;
			busData= (BusData)queue.remove(0);
		}
		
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
	
	if (pending == null)
		return;
	
	// Replies are matched to transfers in send order, so the oldest queued transfer receives this
	// result; checking and removing are one step, as cancelHandler may drain the queue at once.
	BusData busData;
	synchronized (pending)
	{
		if (pending.isEmpty())
			return;
		busData= (BusData)pending.remove(0);
	}
	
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
		
		// A cancelHandler that drained the queue before the add would never release it.
		if (cancelled)
		{
			queue.removeElement(data);
			data.reply= true;
			data.cancelled= true;
			throw new InterruptedException("Operation cancelled");
		}
		
		try {
			writer.sendBusTransfer(data.slave, data.flag, data.mesg);
		}
		catch (IOException e) {
			// A transfer that was never sent gets no reply, so it must not wait in the queue.
			queue.removeElement(data);
			throw e;
		}
	}
}

public void busPause(int millisecs) throws IOException, InterruptedException {
	
	if (cancelled)
		throw new InterruptedException("Operation cancelled");
	
	writer.sendBusPause(millisecs);
}

}
