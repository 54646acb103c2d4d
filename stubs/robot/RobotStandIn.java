/*
 * Stand-in for the robot, which is a device this machine does not have. A TCP server that speaks
 * the robot's side of the protocol, one connection at a time, and prints one line for every chunk
 * it receives. Its registers, bus slaves and files live in memory and in a folder; every reply is
 * computed from the request and that state.
 *
 * Start: java -cp target/allevo-1.0.jar robot.RobotStandIn [port [folder]]
 */
package robot;

import communication.handler.transfer.TransferHandler;
import communication.protocol.Capability;
import communication.protocol.Chunk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RobotStandIn implements Runnable
{
    static final int CAPABILITIES = Capability.INTERNAL | Capability.BUS | Capability.VIDEO | Capability.TRANSFER;

    /** One line for every chunk received, newest last. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket server;
    private final File folder;
    private final long startTime = System.currentTimeMillis();
    /** Written register values by module << 5 | register. */
    private final Map<Integer, int[]> registers = new HashMap<Integer, int[]>();
    private final Map<Integer, byte[]> slaves = new HashMap<Integer, byte[]>();
    /** Open files (streams) and folders (iterators of names) by token. */
    private final Map<Integer, Object> handles = new HashMap<Integer, Object>();
    private int nextToken = 1;

    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;

    private int videoWidth = 80, videoHeight = 60, videoRate = 1;
    private volatile Thread streamer;

    public RobotStandIn(int port, File folder) throws IOException
    {
        this.server = new ServerSocket(port);
        this.folder = folder;
        folder.mkdirs();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        File folder = new File(args.length > 1 ? args[1] : "robot-files");
        RobotStandIn robot = new RobotStandIn(port, folder);
        System.out.println("Robot stand-in on port " + robot.getPort() + ", files in " + folder.getAbsolutePath());
        robot.run();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /**
     * @return the last value written to the register, or null
     */
    public synchronized int[] getRegister(int module, int register)
    {
        return registers.get((module << 5) | register);
    }

    /** Closes the current link and stops listening. */
    public void close() throws IOException
    {
        server.close();
        Socket s = socket;
        if (s != null)
            s.close();
    }

    private void log(String line)
    {
        System.out.println("robot: " + line);
        log.add(line);
    }

    /** Serves one connection after the other until close. */
    public void run()
    {
        while (true)
        {
            try
            {
                socket = server.accept();
            }
            catch (IOException e)
            {
                return; // closed
            }
            try
            {
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new BufferedOutputStream(socket.getOutputStream());
                log("CONNECTED");
                while (receive())
                    ;
            }
            catch (IOException e)
            {
                // the link is gone
            }
            stopVideo();
            closeHandles();
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            log("DISCONNECTED");
        }
    }

    private synchronized void send(int... bytes) throws IOException
    {
        for (int b : bytes)
            out.write(b);
        out.flush();
    }

    private synchronized void send(int[] head, byte[] data) throws IOException
    {
        for (int b : head)
            out.write(b);
        out.write(data);
        out.flush();
    }

    private int word() throws IOException
    {
        int low = in.readUnsignedByte();
        return low | (in.readUnsignedByte() << 8);
    }

    private byte[] bytes(int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** Handles one chunk; false when the link ends. */
    private boolean receive() throws IOException
    {
        int code = in.read();
        if (code < 0)
            return false;
        int a, n;
        switch (code)
        {
        case Chunk.SETUP:
            int mask = in.readUnsignedByte(), speed = in.readUnsignedByte();
            log("SETUP mask=" + mask + " speed=" + speed * 9600);
            send(Chunk.SETUP, mask & CAPABILITIES, speed);
            break;
        case Chunk.PING:
            log("PING");
            send(Chunk.PONG);
            break;
        case Chunk.PONG:
            log("PONG");
            break;
        case Chunk.DISCONNECT:
            log("DISCONNECT");
            return false;
        case Chunk.INTERNAL_WRITE1:
        case Chunk.INTERNAL_WRITE2:
        case Chunk.INTERNAL_WRITE3:
            n = Chunk.INTERNAL_WRITE1 - code + 1;
            a = in.readUnsignedByte();
            int[] value = new int[n];
            for (int i = 0; i < n; i++)
                value[i] = in.readUnsignedByte();
            log("WRITE module=" + (a >> 5) + " register=" + (a & 0x1F) + " value=" + Arrays.toString(value));
            synchronized (this)
            {
                registers.put(a, value);
            }
            send(Chunk.INTERNAL_WRITEOK);
            break;
        case Chunk.INTERNAL_READ1:
        case Chunk.INTERNAL_READ2:
        case Chunk.INTERNAL_READ3:
            n = Chunk.INTERNAL_READ1 - code + 1;
            a = in.readUnsignedByte();
            log("READ module=" + (a >> 5) + " register=" + (a & 0x1F) + " size=" + n);
            int[] reply = new int[n + 1];
            reply[0] = Chunk.INTERNAL_DATA1 + n - 1;
            int[] stored = readRegister(a);
            for (int i = 0; i < n && i < stored.length; i++)
                reply[i + 1] = stored[i];
            send(reply);
            break;
        case Chunk.VIDEO_CONFIG:
            int w8 = in.readUnsignedByte(), format = in.readUnsignedByte(), rate = in.readUnsignedByte();
            log("VIDEO_CONFIG width=" + w8 * 8 + " format=" + format + " rate=" + rate);
            videoWidth = w8 * 8;
            videoHeight = videoWidth * 3 / 4;
            videoRate = Math.max(rate, 1);
            send(Chunk.VIDEO_CONFIG, w8, format, rate);
            break;
        case Chunk.VIDEO_START:
            int length = word();
            log("VIDEO_START length=" + length);
            send(Chunk.VIDEO_START, length & 0xFF, length >> 8);
            startVideo(length);
            break;
        case Chunk.VIDEO_STOP:
            log("VIDEO_STOP");
            // No block may follow the answer.
            stopVideo();
            send(Chunk.VIDEO_STOP);
            break;
        case Chunk.BUS_TRANSFER:
            busTransfer();
            break;
        case Chunk.BUS_PAUSE:
            int ms = word();
            log("BUS_PAUSE ms=" + ms);
            try
            {
                Thread.sleep(ms);
            }
            catch (InterruptedException e)
            {
            }
            break;
        case Chunk.FILE_OPEN:
            int flags = in.readUnsignedByte();
            String name = new String(bytes(in.readUnsignedByte()));
            log("FILE_OPEN flags=" + flags + " name=" + name);
            fileOpen(flags, name);
            break;
        case Chunk.FILE_CLOSE:
        case Chunk.FILE_FLUSH:
        case Chunk.FILE_WRITE:
        case Chunk.FILE_READ:
        case Chunk.DIR_NEXT:
            fileRequest(code, in.readUnsignedByte());
            break;
        default:
            log("UNKNOWN " + code);
        }
        return true;
    }

    /**
     * The written value, or the sensors that the program reads, moving over time.
     */
    private synchronized int[] readRegister(int a)
    {
        int[] value = registers.get(a);
        if (value != null)
            return value;
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (a == ((4 << 5) | 4)) // temperature in degrees
            return new int[] { 20 + seconds / 10 % 6 };
        if (a == ((3 << 5) | 7)) // logic battery 140-170, motor battery 115-165
            return new int[] { 170 - seconds / 5 % 31, 165 - seconds / 3 % 51 };
        if (a == ((3 << 5) | 2)) // max messages
            return new int[] { 8 };
        return new int[0];
    }

    private void busTransfer() throws IOException
    {
        int n = in.readUnsignedByte();
        List<byte[]> reads = new ArrayList<byte[]>();
        boolean failed = false;
        StringBuilder line = new StringBuilder("BUS_TRANSFER");
        for (int i = 0; i < n; i++)
        {
            int addr = in.readUnsignedByte(), m = in.readUnsignedByte();
            Integer slave = addr & 0x7F;
            if ((addr & 0x80) != 0)
            {
                line.append(" read slave=" + slave + " length=" + m);
                byte[] stored;
                synchronized (this)
                {
                    stored = slaves.get(slave);
                }
                // A slave that was never written does not answer.
                if (stored == null)
                    failed = true;
                else
                    reads.add(Arrays.copyOf(stored, m));
            }
            else
            {
                byte[] data = bytes(m);
                line.append(" write slave=" + slave + " data=" + Arrays.toString(data));
                synchronized (this)
                {
                    slaves.put(slave, data);
                }
            }
        }
        log(line.toString());
        if (failed)
        {
            send(Chunk.BUS_RESULT, 0xFF);
            return;
        }
        synchronized (this)
        {
            out.write(Chunk.BUS_RESULT);
            out.write(reads.size());
            for (byte[] data : reads)
            {
                out.write(data.length);
                out.write(data);
            }
            out.flush();
        }
    }

    private void startVideo(final int length)
    {
        stopVideo();
        final int width = videoWidth, height = videoHeight, rate = videoRate;
        streamer = new Thread("video")
        {
            public void run()
            {
                byte[] block = new byte[length];
                int filled = 0;
                try
                {
                    for (int frame = 0; ; frame++)
                    {
                        long due = System.currentTimeMillis() + 1000 / rate;
                        for (int y = 0; y < height; y++)
                            for (int x = 0; x < width; x++)
                            {
                                // Bands that move one step each frame: red across, green down,
                                // blue diagonal.
                                int r = (x + frame * 4) % 32, g = (y * 2 + frame * 4) % 64, b = (x + y + frame) % 32;
                                int pixel = (r << 11) | (g << 5) | b;
                                block[filled++] = (byte) (pixel >> 8);
                                block[filled++] = (byte) pixel;
                                if (filled == length)
                                {
                                    if (streamer != this)
                                        return;
                                    send(new int[] { Chunk.VIDEO_BLOCK }, block);
                                    filled = 0;
                                }
                            }
                        long wait = due - System.currentTimeMillis();
                        if (wait > 0)
                            Thread.sleep(wait);
                    }
                }
                catch (Exception e)
                {
                    // stopped, or the link is gone
                }
            }
        };
        streamer.start();
    }

    private void stopVideo()
    {
        Thread t = streamer;
        streamer = null;
        if (t != null)
        {
            t.interrupt();
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private void fileOpen(int flags, String name) throws IOException
    {
        File file = new File(folder, name);
        Object handle = null;
        try
        {
            if ((flags & TransferHandler.OPEN_DIRECTORY) != 0)
            {
                String[] names = file.list();
                if (names != null)
                {
                    Arrays.sort(names);
                    handle = Arrays.asList(names).iterator();
                }
            }
            else if ((flags & TransferHandler.OPEN_WRITE) != 0)
                handle = new FileOutputStream(file);
            else if ((flags & TransferHandler.OPEN_READ) != 0)
                handle = new FileInputStream(file);
        }
        catch (IOException e)
        {
            // refused
        }
        int token = 0;
        if (handle != null)
        {
            token = nextToken;
            nextToken = nextToken % 255 + 1;
            handles.put(token, handle);
        }
        send(Chunk.FILE_RESULT, handle != null ? TransferHandler.STATUS_OK : TransferHandler.STATUS_FAILED, token);
    }

    private void fileRequest(int code, int token) throws IOException
    {
        Object handle = handles.get(token);
        boolean ok = handle != null;
        switch (code)
        {
        case Chunk.FILE_CLOSE:
            log("FILE_CLOSE token=" + token);
            handles.remove(token);
            if (handle instanceof Closeable)
                ((Closeable) handle).close();
            break;
        case Chunk.FILE_FLUSH:
            log("FILE_FLUSH token=" + token);
            ok = handle instanceof FileOutputStream;
            if (ok)
                ((FileOutputStream) handle).flush();
            break;
        case Chunk.FILE_WRITE:
            byte[] data = bytes(word());
            log("FILE_WRITE token=" + token + " length=" + data.length);
            ok = handle instanceof FileOutputStream;
            if (ok)
                ((FileOutputStream) handle).write(data);
            break;
        case Chunk.FILE_READ:
            int size = word();
            log("FILE_READ token=" + token + " size=" + size);
            if (handle instanceof FileInputStream)
            {
                byte[] buf = new byte[size];
                int n = Math.max(((FileInputStream) handle).read(buf), 0);
                send(new int[] { Chunk.FILE_DATA, token, n & 0xFF, n >> 8 }, Arrays.copyOf(buf, n));
                return;
            }
            ok = false;
            break;
        case Chunk.DIR_NEXT:
            log("DIR_NEXT token=" + token);
            if (handle instanceof Iterator)
            {
                Iterator names = (Iterator) handle;
                byte[] name = names.hasNext() ? ((String) names.next()).getBytes() : new byte[0];
                int flags = name.length == 0 ? TransferHandler.ENTRY_END : 0;
                send(new int[] { Chunk.DIR_ENTRY, flags, token, name.length }, name);
                return;
            }
            ok = false;
            break;
        }
        send(Chunk.FILE_RESULT, ok ? TransferHandler.STATUS_OK : TransferHandler.STATUS_FAILED, token);
    }

    private void closeHandles()
    {
        for (Object handle : handles.values())
        {
            try
            {
                if (handle instanceof Closeable)
                    ((Closeable) handle).close();
            }
            catch (IOException e)
            {
            }
        }
        handles.clear();
    }
}
