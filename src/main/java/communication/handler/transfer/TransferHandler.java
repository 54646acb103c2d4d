package communication.handler.transfer;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.Capability;
import communication.protocol.Chunk;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Reads, writes and lists files on the robot. Replies carry no request id, so one request at a
 * time waits for its one reply (FILE_RESULT, FILE_DATA or DIR_ENTRY).
 */
public class TransferHandler
    extends AbstractCapabilityHandler
    implements TransferListener
{
    /** FILE_OPEN flag: open an existing file for reading. */
    public static final int OPEN_READ = 0x01;
    /** FILE_OPEN flag: create or truncate a file for writing. */
    public static final int OPEN_WRITE = 0x02;
    /** FILE_OPEN flag: open a folder for DIR_NEXT. */
    public static final int OPEN_DIRECTORY = 0x04;

    /** FILE_RESULT status of a request that succeeded; any other status is a failure. */
    public static final int STATUS_OK = 0x00;
    /** FILE_RESULT status of a request that failed. */
    public static final int STATUS_FAILED = 0x01;

    /** DIR_ENTRY flag that marks the end of a folder; its name is empty. */
    public static final int ENTRY_END = 0x80;
    // The end of a file is a FILE_DATA with no data.

    /**
     * Held for a whole request, so at most one request is outstanding at a time.
     */
    private Object requestSync;

    /**
     * Guards reply. exchange holds it while sending and waiting; the reader thread takes it in
     * answer.
     */
    private Object replySync;

    /** The reply to the outstanding request, null until it arrives. */
    private Reply reply;

    /**
     * Only the fields of the reply's chunk are set: data for FILE_DATA, flags and name for
     * DIR_ENTRY, status for FILE_RESULT.
     */
    static class Reply {
        int status;
        int token;
        int flags;
        byte[] data;
        String name;

        Reply(int status, int token, int flags, byte[] data, String name) {
            this.status = status;
            this.token = token;
            this.flags = flags;
            this.data = data;
            this.name = name;
        }
    }

    @Override
    public int initializeHandler(ChunkReader reader, ChunkWriter writer) {
        super.initializeHandler(reader, writer);

        // Created here, so exchange before initializeHandler fails on synchronizing on null.
        requestSync = new Object();
        replySync = new Object();

        reader.setTransferListener(this);

        return Capability.TRANSFER;
    }

    @Override
    public void disposeHandler() {
        // Unregistered before super's dispose, so no reply arrives into a disposed handler.
        reader.setTransferListener(null);

        super.disposeHandler();
    }

    @Override
    public void cancelHandler() {
        super.cancelHandler();

        // Wakes a caller waiting for a reply, which then sees cancelled and throws
        // InterruptedException.
        synchronized (replySync) {
            replySync.notifyAll();
        }
    }

    // The robot's requests never reach the PC.
    public void onTransferOpen(int flags, String name) {}
    public void onTransferClose(int token) {}
    public void onTransferWrite(int token, byte[] data) {}
    public void onTransferRead(int token, int size) {}
    public void onDirectoryNext() {}

    public void onTransferResult(int status, int token) {
        answer(new Reply(status, token, 0, null, null));
    }

    public void onTransferData(int token, byte[] data) {
        answer(new Reply(STATUS_OK, token, 0, data, null));
    }

    public void onDirectoryEntry(int flags, String name, int token) {
        answer(new Reply(STATUS_OK, token, flags, null, name));
    }

    /**
     * Overwrites any reply nobody took. exchange clears reply before each request, so a late reply
     * cannot answer the next request.
     */
    private void answer(Reply answer) {
        synchronized (replySync) {
            reply = answer;
            replySync.notifyAll();
        }
    }

    /**
     * Sends one request and waits for its reply.
     * @param code the chunk code of the request
     * @param token the file or folder handle
     * @param value the open flags or the read size
     * @param name the name to open
     * @param data the data to write
     */
    Reply exchange(int code, int token, int value, String name, byte[] data)
        throws IOException, InterruptedException
    {
        // Checked before taking the locks, so nothing is sent once cancelled.
        if (cancelled) {
            throw new InterruptedException("Operation cancelled");
        }
        // Always taken in the order requestSync, then replySync. answer takes only replySync, so
        // the reader thread never deadlocks with a caller.
        synchronized (requestSync) {
            synchronized (replySync) {
                // Cleared so that a stale reply from an earlier request cannot satisfy this one.
                reply = null;
                // Sent while holding replySync, which wait() releases, so the reply cannot come
                // before the caller waits.
                switch (code) {
                case Chunk.FILE_OPEN:
                    writer.sendFileOpen(value, name);
                    break;
                case Chunk.FILE_CLOSE:
                    writer.sendFileClose(token);
                    break;
                case Chunk.FILE_FLUSH:
                    writer.sendFileFlush(token);
                    break;
                case Chunk.FILE_WRITE:
                    writer.sendFileWrite(token, data);
                    break;
                case Chunk.FILE_READ:
                    writer.sendFileRead(token, value);
                    break;
                // Any other code, including Chunk.DIR_NEXT, sends a directory-next request.
                default:
                    writer.sendDirectoryNext(token);
                }
                // The loop absorbs spurious wakeups and also ends when cancelHandler notifies.
                while (reply == null && !cancelled) {
                    replySync.wait();
                }
                if (cancelled) {
                    throw new InterruptedException("Operation cancelled");
                }
                // The reply's kind and token are not checked against the request; a FILE_READ may
                // get a FILE_RESULT back.
                return reply;
            }
        }
    }

    /**
     * Same as exchange, for the stream methods that can only throw IOException; a FILE_RESULT
     * that reports a failure throws too.
     */
    Reply call(int code, int token, int value, byte[] data) throws IOException {
        // Passes no name, so call cannot open files.
        Reply ret;
        try {
            ret = exchange(code, token, value, null, data);
        }
        catch (InterruptedException e) {
            throw new InterruptedIOException(e.getMessage());
        }
        // Any status other than STATUS_OK throws, not only STATUS_FAILED.
        if (ret.status != STATUS_OK) {
            throw new IOException("Transfer failed with status " + ret.status);
        }
        return ret;
    }

    /**
     * @return the handle of the opened file or folder, or -1 when the robot refuses
     */
    private int open(int flags, String name) throws IOException, InterruptedException {
        Reply ret = exchange(Chunk.FILE_OPEN, 0, flags, name, null);
        // A refused open is -1, so the callers test token < 0.
        return ret.status == STATUS_OK ? ret.token : -1;
    }

    /**
     * @return a stream reading the file, or null when the robot refuses to open it
     */
    public InputStream openInputStream(String name) throws IOException, InterruptedException {
        final int token = open(OPEN_READ, name);
        if (token < 0) {
            return null;
        }
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The & 0xFF keeps byte values 0 to 255, so only the end of the file gives -1. For
                // example, byte 0xFF gives 255, not -1.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length read returns 0 without a request, as InputStream requires.
                if (len == 0) {
                    return 0;
                }
                // Capped at 0xFFFF because the read size goes in 16 bits. A read of 100000 bytes
                // asks for 65535 and returns at most that.
                byte[] data = call(Chunk.FILE_READ, token, Math.min(len, 0xFFFF), null).data;
                // A successful FILE_RESULT has no data, unlike the empty FILE_DATA that ends the
                // file.
                if (data == null) {
                    throw new IOException("No data in reply");
                }
                // An empty FILE_DATA marks the end of the file.
                if (data.length == 0) {
                    return -1;
                }
                System.arraycopy(data, 0, b, off, data.length);
                return data.length;
            }

            public void close() throws IOException {
                call(Chunk.FILE_CLOSE, token, 0, null);
            }
        };
    }

    /**
     * @return a stream writing the file, created or truncated, or null when the robot refuses
     */
    public OutputStream openOutputStream(String name) throws IOException, InterruptedException {
        final int token = open(OPEN_WRITE, name);
        if (token < 0) {
            return null;
        }
        return new OutputStream() {
            public void write(int b) throws IOException {
                // Each single byte costs one full request; wrap the stream in a buffer for
                // byte-wise writing.
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                // Copies just the slice, since the whole array goes into one FILE_WRITE. There is
                // no size cap on the chunk.
                byte[] data = new byte[len];
                System.arraycopy(b, off, data, 0, len);
                call(Chunk.FILE_WRITE, token, 0, data);
            }

            public void flush() throws IOException {
                call(Chunk.FILE_FLUSH, token, 0, null);
            }

            public void close() throws IOException {
                call(Chunk.FILE_CLOSE, token, 0, null);
            }
        };
    }

    /**
     * @return the entries of the folder, or null when the robot refuses to open it
     */
    public DirectoryEnumeration listDirectory(String name) throws IOException, InterruptedException {
        // A folder is opened like a file, and DirectoryEnumeration.close releases its handle.
        int token = open(OPEN_DIRECTORY, name);
        return token < 0 ? null : new DirectoryEnumeration(this, token);
    }
}
