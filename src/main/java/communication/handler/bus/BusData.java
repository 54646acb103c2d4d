package communication.handler.bus;

/**
 * <p>
 * BusData
 * </p>
 * <p>&nbsp;</p>
 * is a class dealing with any relevant data transmitted through the BISON Bus
 * Data channel
 */


public class BusData {

int idx;  /* the index of the current message */
  
int num;  /* the number of messages */
  
int[] slave;  /* the slave's address */
  
boolean[] flag;  /* the type of message
      *  true: read
      *  false: write
      */
  
byte[][] mesg;  /* the message array */
  
byte[][] result;  /* the output data array */
  
boolean cancelled;  /* true for cancelled */
  
boolean reply;  /* true for received reply */


/**
 * Public method &nbsp;  <code>internalAddress</code>
 *
 * This static method computes the <b>module</b> into an actual Equipment
 * resource identifier
 *
 * @param module	the identifier of the module (0 to 7)
 *
 * @return			the Equipment resource identifier
 *
 * @throws IllegalArgumentException if module is not valid
 */

public static byte internalAddress(int module) {
  if (module>= 0 && module <= 7)
    return (byte)(module+ 40);
  else
    throw new IllegalArgumentException("invalid module identifier");
}


/**
 * Package method &nbsp;  <code>checkAdd</code>
 *
 * It checks the possibility to add a message to the existing queue. It throws
 * an IllegalArgumentException if the actual messages queue has reached the
 * size specified at it creation time.
 *
 */
void checkAdd()
{
	if (idx>= num)
		throw new IllegalArgumentException("message number exceeded");
}



/**
 * Package method &nbsp;  <code>checkSlave</code>
 *
 * Checks the slaves adresses
 *
 * @param addr the slave address to check
 */
void checkSlave(int addr)
{
  // Only the upper bound is checked, so negative addresses pass.
  if (addr > 127)
    throw new IllegalArgumentException("invalid slave addresses");
}



/**
 * Package method &nbsp;  <code>checkRead</code>
 *
 * Checks for read
 *
 * @param index the index of the message to check
 */
void checkRead(int index)
{
  if (!flag[index])
    throw new IllegalArgumentException("not a read message");
}



/**
 * Package method &nbsp;  <code>checkWrite</code>
 *
 * Checks for write
 *
 * @param index the index of the message to check
 */
void checkWrite(int index)
{
  if (flag[index])
    throw new IllegalArgumentException("not a write message");
}



/**
 * Package method &nbsp;  <code>checkValid</code>
 *
 * Checks the messages queue for completion
 */
void checkValid()
{
  if (idx < num)
    throw new IllegalArgumentException("incomplete message data");
}



/**
 * Package method &nbsp;  <code>checkReply</code>
 *
 * Checks for the necessity to wait for the reply
 */
void checkReply()
{
  if (!reply)
    throw new IllegalArgumentException("must wait for reply first");
}



/**
 * Public constructor  &nbsp;  <code>BusData</code>
 *
 * @param numMessages								number of messages to transmit
 */
public BusData(int numMessages)
{
  // The counts are fixed here, and idx starts at 0, so exactly numMessages add calls are needed
  // before checkValid passes.
  num= numMessages;
  slave= new int[num];
  flag= new boolean[num];
  mesg= new byte[num][];
  result= null;
  cancelled= false;
  reply= false;
}



/**
 * Public method &nbsp;  <code>addWriteMessage</code>
 *
 * It checks if the actual messages queue has place for a new writing message
 * and then increments it. It adds a message of type write to the output list.
 * The received data.array is not copied, so its contents must not be altered by
 * the application prior to sending the message to the I/O.
 *
 * @param addr   the related slave address
 *
 * @param data   the right data array
 *
 * @throws IllegalArgumentException see checkAdd for details
 */
public void addWriteMessage(int addr, byte[] data)
{
  checkAdd();
  checkSlave(addr);

  slave[idx]= addr;
  flag[idx]= false;
  mesg[idx]= data;
  idx++;
}



/**
 * Public method &nbsp;  <code>addReadMessage</code>
 *
 * It adds a message of type read to the input list
 *
 * @param addr    the related slave address
 *
 * @param length  the data length of the message
 *
 * @return        the added message index
 *
 * @throws IllegalArgumentException see checkAdd for details
 */
public int addReadMessage(int addr, int length)
{
  checkAdd();
  checkSlave(addr);

  slave[idx]= addr;
  flag[idx]= true;
  // The array holds only the expected length as one byte, which waitForResult compares with the
  // reply.
  mesg[idx]= new byte[] { (byte)length };

  // The index is returned before it is incremented, so it is the slot just filled.
  return idx++;
}



/**
 * Public method &nbsp;  <code>recycle</code>
 *
 * Prepare a new transfer operation with the same message set provided the
 * following procedure was followed:
 *
 * <ol>
 * <li> msg= new BusData(n); </li>
 * <li> fill it with addWriteMessage and addReadMessage calls</li>
 * <li> waitForResult() </li>
 * <li> process output </li>
 * <li> recycle() </li>
 * <li> set write data by re-initializing the mesg field. see getWriteData for details. </li>
 * <li> busTransfer(msg) </li>
 * <li> waitForResult() </li>
 * <li> ... </li>
 * </ol>
 */
public void recycle()
{
	// Only a queue filled to its declared size can be recycled.
	checkValid();

	// The read messages hold received data only if a reply was stored; else they still hold the
	// requested lengths.
	boolean received= result != null;
	result= null;
	cancelled= false;
	reply= false;

	for (int i= 0; i < num; i++)
	{
		if (flag[i] && received)
		{
			// After a transfer the array holds the received data, so its length is the requested
			// length and is stored again as a one-byte placeholder.
			int length= mesg[i].length;
			mesg[i]= new byte[] { (byte) length };
		}
	}
}



/**
 * Public method &nbsp;  <code>getReadData</code>
 *
 * @param msgIndex  the index of the message to read
 *
 * @return          the response data for the selected message
 *
 * @throws IllegalArgumentException If there was an expected reply but this
 * has not been received yet
 *
 * @throws IllegalArgumentException see checkRead method
 */
public byte[] getReadData(int msgIndex)
{
  checkReply();
  checkRead(msgIndex);

  // After waitForResult this array is the received data, not the one-byte length placeholder.
  return mesg[msgIndex];
}



/**
 * Public method &nbsp;  <code>getWriteData</code>
 *
 * It returns a reference to the related write data. It may be used to allow
 * later re-use of these BusData instances. The implementation keeps a
 * reference to the array passed in addWriteMessage rather than copying it,
 * so the returned buffer can be re-filled with new content before the next
 * transfer.
 *
 * @param msgIndex  the index of the message
 *
 * @return          the write data for the selected message
 *
 * @throws IllegalArgumentException see checkWrite method
 */
public byte[] getWriteData(int msgIndex)
{
  checkWrite(msgIndex);

  return mesg[msgIndex] ;
}



/**
 * Public method &nbsp;  <code>waitForResult</code>
 *
 * Waits for the reply to the transfer and stores the received read data in
 * the read messages. This method must be called before retrieving the
 * response data by using the getReadData method.
 *
 * @return          true if the reply data was received, false if the reply
 *                  carried no data
 *
 * @throws InterruptedException         if the operation was cancelled
 * @throws IllegalArgumentException     if the reply does not match the messages
 */
public synchronized boolean waitForResult() throws InterruptedException {

	// A cancellation before the wait throws at once, because no reply will ever come to notify
	// this object.
	if (cancelled)
		throw new InterruptedException("Operation cancelled");

	/* Wait for the response */

	while (!reply)
		wait();

	/* Check again for cancellation */

	if (cancelled)
		throw new InterruptedException("Operation cancelled");

	/* Check whether a reply message has been received */

	if (result == null)
		return false;

	/* Retrieve the response and compare it with the actual request */

	int j= 0;
	for (int i= 0; i < num; i++)
	{
		if (flag[i])
		{
			if (j >= result.length)
				throw new IllegalArgumentException("less messages than expected in reply");

			// A read message holds only its requested length in one byte until the reply arrives,
			// so lengths above 255 wrap; for example 300 is stored as 44.
			if ((mesg[i][0] & 0xFF) != result[j].length)
				throw new IllegalArgumentException("message data length mismatch");

			mesg[i]= result[j];
			j++;
		}
	}

	// Every reply entry must be consumed; extra entries mean the reply belongs to a different
	// request.
	if (j < result.length)
		throw new IllegalArgumentException("more messages than expected in reply");

	return true;
}
}
