/*
 * Turns internal register reads and writes into blocking calls. A caller sends a request through
 * the writer, then waits on an event object until the reader's InternalListener callback stores a
 * result and notifies. The handler registers itself as that listener in initializeHandler and
 * removes itself in disposeHandler. One lock per direction keeps a single read and a single write
 * in flight at a time. cancelHandler fires the error callbacks so blocked callers wake up.
 */
package communication.handler.internal;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.Capability;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.InternalListener;

import java.io.IOException;

public class InternalHandler
    extends AbstractCapabilityHandler
    implements InternalListener
{

    /**
     * Held for a whole readRegister call, so concurrent reads queue up, and the single readEvent
     * never serves two requests at once.
     */
    private Object readSync;

    private Object writeSync;

    /**
     * Shared between writeRegister and the write callbacks. It is the wait/notify monitor and also
     * holds the reply.
     */
    private WriteRegEvent writeEvent;

    private ReadRegEvent readEvent;

    private class WriteRegEvent {
        public boolean result;
    }

    /**
     * During a read, result points at the caller's own array, so data callbacks fill it in
     * directly. The error callback sets it to null to signal failure.
     */
    private class ReadRegEvent {
        public int[] result;
    }

    /**
     * The monitors are created before the listener is set, so a callback can never find them
     * missing.
     */
    @Override
    public int initializeHandler(ChunkReader reader, ChunkWriter writer) {
        super.initializeHandler(reader, writer);

        readSync = new Object();
        writeSync = new Object();

        writeEvent = new WriteRegEvent();
        readEvent = new ReadRegEvent();

        reader.setInternalListener(this);

        return Capability.INTERNAL;
    }

    @Override
    public void disposeHandler() {
        // The listener is detached before the events are cleared, so no further callbacks arrive
        // once they are gone.
        reader.setInternalListener(null);

        writeEvent = null;
        readEvent = null;

        super.disposeHandler();
    }

    @Override
    public void cancelHandler() {
        super.cancelHandler();

        // Uses the error callbacks to wake any thread blocked in readRegister or writeRegister.
        onInternalReadError();
        onInternalWriteError();
    }

    @Override
    public void onInternalWriteError() {
        synchronized (writeEvent) {
            writeEvent.result = false;
            writeEvent.notify();
        }
    }

    @Override
    public void onInternalWriteOk() {
        synchronized (writeEvent) {
            writeEvent.result = true;
            writeEvent.notify();
        }
    }

    @Override
    public void onInternalReadError() {
        synchronized (readEvent) {
            readEvent.result = null;
            readEvent.notify();
        }
    }

    @Override
    public void onInternalRegData1(int value) {
        synchronized (readEvent) {
            // The value goes into the caller's array that readRegister installed.
            readEvent.result[0] = value;
            readEvent.notify();
        }
    }

    @Override
    public void onInternalRegData2(int value1, int value2) {
        synchronized (readEvent) {
            readEvent.result[0] = value1;
            readEvent.result[1] = value2;
            readEvent.notify();
        }
    }

    @Override
    public void onInternalRegData3(int value1, int value2, int value3) {
        synchronized (readEvent) {
            readEvent.result[0] = value1;
            readEvent.result[1] = value2;
            readEvent.result[2] = value3;
            readEvent.notify();
        }
    }

    /**
     * Sends a 1-, 2- or 3-value write and blocks until the reader reports OK or error. It returns
     * true only on OK, and throws InterruptedException if cancelled before or after the wait.
     */
    public boolean writeRegister(int module, int register, int[] value)
        throws IOException, InterruptedException
    {
        // Check for cancellation
        if (cancelled) {
            throw new InterruptedException("Operation cancelled");
        }
        boolean ret;

        synchronized (writeSync) {
            // Allocate monitor object
            synchronized (writeEvent) {
                // Write data
                switch (value.length) {
                // The array length selects the message, e.g. {0xFF} sends
                // sendWriteInternalReg1(module, register, 0xFF). Other lengths, including 0, throw
                // before anything is sent.
                case 1:
                    writer.sendWriteInternalReg1(module, register, value[0]);
                    break;
                case 2:
                    writer.sendWriteInternalReg2(module, register, value[0], value[1]);
                    break;
                case 3:
                    writer.sendWriteInternalReg3(module, register, value[0], value[1],
                        value[2]);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported array length for argument <value>");
                }

                // Wait for response
                writeEvent.wait();
                ret = writeEvent.result;
            }

            // Check for cancellation
            if (cancelled) {
                throw new InterruptedException("Operation cancelled");
            }
        }

        return ret;
    }

    /**
     * Fills value with 1 to 3 register values from the reply. It returns false on a read error and
     * throws InterruptedException if cancelled before or after the wait.
     */
    public boolean readRegister(int module, int register, int[] value)
        throws IOException, InterruptedException
    {
        // Check for cancellation
        if (cancelled) {
            throw new InterruptedException("Operation cancelled");
        }
        boolean ret;

        synchronized (readSync) {
            // Allocate monitor object
            synchronized (readEvent) {
                // Read data
                switch (value.length) {
                case 1:
                    // The caller's array is installed before sending, so the data callback writes
                    // straight into it.
                    readEvent.result = value;
                    writer.sendReadInternalReg1(module, register);
                    break;
                case 2:
                    readEvent.result = value;
                    writer.sendReadInternalReg2(module, register);
                    break;
                case 3:
                    readEvent.result = value;
                    writer.sendReadInternalReg3(module, register);
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported array length for argument <value>");
                }

                // Wait for response
                readEvent.wait();
                // An error callback leaves result null, which makes this false. Data callbacks
                // keep the array, which makes it true.
                ret = (readEvent.result != null);

                // Clearing result drops the reference to the caller's array once the read is over.
                readEvent.result = null;
            }

            // Check for cancellation
            if (cancelled) {
                throw new InterruptedException("Operation cancelled");
            }
        }

        return ret;
    }

}
