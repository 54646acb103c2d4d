/*
 * Each test starts a RobotStandIn with a temporary folder, a ProtocolHandler over TCP with
 * internal and transfer handlers, and a UserProgramIpcManager on a free port. It then acts as the
 * user program over Data streams, sending a command char followed by UTF strings or ints. Each
 * command is answered by a boolean and any data. File commands act on the robot's folder, and the
 * other commands are checked through its registers.
 */
package allevo;

import static org.junit.jupiter.api.Assertions.*;

import allevo.connection.SocketProvider;
import communication.handler.ProtocolHandler;
import communication.handler.internal.InternalHandler;
import communication.handler.transfer.TransferHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/** Job 13: a user program on the IPC port, with the handlers joined as AlleVo joins them. */
class UserProgramIpcManagerTest
{
    RobotStandIn robot;
    File files;
    ProtocolHandler protocol;
    UserProgramIpcManager ipc;
    DataInputStream in;
    DataOutputStream out;

    @BeforeEach
    void connect() throws Exception
    {
        files = Files.createTempDirectory("robot").toFile();
        robot = new RobotStandIn(0, files);
        new Thread(robot).start();
        InternalHandler internal = new InternalHandler();
        TransferHandler transfer = new TransferHandler();
        protocol = new ProtocolHandler(new SocketProvider("localhost", robot.getPort()), 9600);
        protocol.addCapabilityHandler(internal);
        protocol.addCapabilityHandler(transfer);
        assertTrue(protocol.connect() && protocol.setup(5000));

        // Opening port 0 and closing it again yields a port that was free a moment ago, for the
        // manager to bind.
        ServerSocket free = new ServerSocket(0);
        Settings.setIpcPort(free.getLocalPort());
        free.close();
        ipc = new UserProgramIpcManager(transfer, internal);
        ipc.start();
        Socket client = connect("127.0.0.1", Settings.getIpcPort());
        in = new DataInputStream(client.getInputStream());
        out = new DataOutputStream(client.getOutputStream());
    }

    /** Connects once the server listens. */
    static Socket connect(String host, int port) throws Exception
    {
        // Retries only on ConnectException, 50 ms apart, and gives up after 202 attempts (about
        // ten seconds); other errors propagate at once.
        for (int i = 0; ; i++) {
            try {
                return new Socket(host, port);
            } catch (java.net.ConnectException e) {
                if (i > 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterEach
    void close() throws Exception
    {
        ipc.stop();
        protocol.disconnect(true);
        robot.close();
    }

    @Test
    void textFiles() throws Exception
    {
        String text = "line one\n".repeat(30);
        out.writeChar('W');
        out.writeUTF("prog.txt");
        out.writeUTF(text);
        assertTrue(in.readBoolean());
        assertEquals(text, Files.readString(new File(files, "prog.txt").toPath()));

        out.writeChar('R');
        out.writeUTF("prog.txt");
        assertTrue(in.readBoolean());
        assertEquals(text, in.readUTF());

        // A text too long for one reply is refused, and the client stays connected.
        Files.writeString(new File(files, "long.txt").toPath(), "x".repeat(70000));
        out.writeChar('R');
        out.writeUTF("long.txt");
        assertFalse(in.readBoolean());

        out.writeChar('R');
        out.writeUTF("missing.txt");
        assertFalse(in.readBoolean());
    }

    @Test
    void binaryFilesAndFolder() throws Exception
    {
        // i * 7 wraps as a byte; for example, i = 40 gives 280, which is stored as 24.
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        out.writeChar('w');
        out.writeUTF("a.bin");
        out.writeInt(data.length);
        out.write(data);
        assertTrue(in.readBoolean());

        out.writeChar('r');
        out.writeUTF("a.bin");
        assertTrue(in.readBoolean());
        byte[] back = new byte[in.readInt()];
        in.readFully(back);
        assertArrayEquals(data, back);

        Files.writeString(new File(files, "b.txt").toPath(), "b");
        // An empty name lists the folder root, which RobotStandIn sorts, so a.bin comes before
        // b.txt. The client asks for each next name by writing true, and each reply is true and a
        // name, or false at the end.
        out.writeChar('D');
        out.writeUTF("");
        assertTrue(in.readBoolean());
        StringBuilder names = new StringBuilder();
        out.writeBoolean(true);
        while (in.readBoolean()) {
            names.append(in.readUTF()).append(' ');
            out.writeBoolean(true);
        }
        assertEquals("a.bin b.txt ", names.toString());

        // File.list returns null for a missing folder, so RobotStandIn refuses the open.
        out.writeChar('D');
        out.writeUTF("no-such-folder");
        assertFalse(in.readBoolean());
    }

    @Test
    void beepAndProgramCommands() throws Exception
    {
        // The register columns are module, register and value. 'A' should set module 3, register 1
        // to 0xFF, and 'B', 'S' and 'P' should set module 0, register 2 to 2, 1 and 0.
        char[] commands = { 'A', 'B', 'S', 'P' };
        int[][] register = { { 3, 1, 0xFF }, { 0, 2, 2 }, { 0, 2, 1 }, { 0, 2, 0 } };
        for (int i = 0; i < commands.length; i++) {
            out.writeChar(commands[i]);
            assertTrue(in.readBoolean());
            assertArrayEquals(new int[] { register[i][2] }, robot.getRegister(register[i][0], register[i][1]));
        }
        out.writeChar('I');
        out.writeInt(5);
        assertTrue(in.readBoolean());
        assertArrayEquals(new int[] { 5 }, robot.getRegister(0, 4));
    }
}
