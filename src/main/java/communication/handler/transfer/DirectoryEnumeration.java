package communication.handler.transfer;

import communication.protocol.Chunk;

import java.io.IOException;

/**
 * The entries of a folder on the robot, fetched one at a time.
 */
public class DirectoryEnumeration
{
    private TransferHandler handler;
    private int token;
    private String entry;

    DirectoryEnumeration(TransferHandler handler, int token)
    {
        this.handler = handler;
        this.token = token;
    }

    /**
     * Fetches the next entry.
     * @return false at the end of the folder
     */
    public boolean nextEntry() throws IOException, InterruptedException
    {
        // Each call is a full round trip to the robot. The entry's name is empty at the end of the
        // folder.
        TransferHandler.Reply reply = handler.exchange(Chunk.DIR_NEXT, token, 0, null, null);
        // A FILE_RESULT instead of an entry reports a failure.
        if (reply.name == null || (reply.flags & TransferHandler.ENTRY_END) != 0)
            return false;
        // Left unchanged when nextEntry returns false, so getEntry still gives the last entry.
        entry = reply.name;
        return true;
    }

    /**
     * @return the name of the entry that nextEntry fetched
     */
    public String getEntry()
    {
        return entry;
    }

    public void close() throws IOException, InterruptedException
    {
        // The reply's status is ignored, so a refused close does not throw.
        handler.exchange(Chunk.FILE_CLOSE, token, 0, null, null);
    }
}
