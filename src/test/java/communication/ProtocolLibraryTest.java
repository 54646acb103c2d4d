/*
 * Each test connects a ProtocolHandler over TCP to a fresh RobotStandIn, with internal, video and
 * bus handlers and a listener that counts a latch down on disconnection. JUnit creates a new
 * instance for each test, so the handlers and the latch start fresh every time. The tests cover
 * register traffic, a video stream, bus transfers with a pause, and both ways a link can end.
 */
package communication;

import static org.junit.jupiter.api.Assertions.*;

import allevo.connection.SocketProvider;
import communication.handler.ProtocolHandler;
import communication.handler.bus.BusData;
import communication.handler.bus.BusHandler;
import communication.handler.internal.InternalHandler;
import communication.handler.video.VideoHandler;
import communication.transport.ConnectionListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import robot.RobotStandIn;

/** The protocol library against the robot stand-in, joined as AlleVo joins it. */
class ProtocolLibraryTest
{
    RobotStandIn robot;
    ProtocolHandler protocol;
    InternalHandler internal = new InternalHandler();
    VideoHandler video = new VideoHandler();
    BusHandler bus = new BusHandler();
    CountDownLatch lost = new CountDownLatch(1);

    @BeforeEach
    void connect() throws Exception
    {
        robot = new RobotStandIn(0, Files.createTempDirectory("robot").toFile());
        new Thread(robot).start();
        protocol = new ProtocolHandler(new SocketProvider("localhost", robot.getPort()), 9600);
        protocol.addCapabilityHandler(internal);
        protocol.addCapabilityHandler(video);
        protocol.addCapabilityHandler(bus);
        protocol.addConnectionListener(new ConnectionListener() {
            public void onConnection() {}
            public void onDisconnection() { lost.countDown(); }
        });
        assertTrue(protocol.connect());
        assertTrue(protocol.setup(5000));
    }

    @AfterEach
    void close() throws Exception
    {
        protocol.disconnect(true);
        robot.close();
    }

    @Test
    void registerWriteThenRead() throws Exception
    {
        // Module 2, register 11 is stored in RobotStandIn under the key (2 << 5) | 11 = 75, and
        // the stored pair is returned on read.
        assertTrue(internal.writeRegister(2, 11, new int[] { 7, 200 }));
        int[] value = new int[2];
        assertTrue(internal.readRegister(2, 11, value));
        assertArrayEquals(new int[] { 7, 200 }, value);
        // Sensors read before any write have plausible values.
        int[] level = new int[2];
        // Module 3, register 7 is never written, so RobotStandIn derives battery levels from its
        // uptime in seconds. 170 - s / 5 % 31 stays within 140..170, and 165 - s / 3 % 51 stays
        // within 115..165.
        assertTrue(internal.readRegister(3, 7, level));
        assertTrue(level[0] >= 140 && level[0] <= 170 && level[1] >= 115 && level[1] <= 165, Arrays.toString(level));
    }

    @Test
    void videoFrame() throws Exception
    {
        video.configureVideo(80, 60, 0, 10);
        assertEquals(60, video.getFrameHeight());
        // A 160-byte block holds 80 two-byte pixels, which is one line of an 80-wide frame. The 61
        // slots therefore hold a full frame of 60 lines plus the next frame's first line.
        video.startVideo(160, 4);
        final byte[][] lines = new byte[61][];
        // Consumes as VideoWrapper does, until the stop ends the stream.
        Thread consumer = new Thread() {
            public void run() {
                try {
                    for (int n = 0; ; n++) {
                        // null means the stream ended after stopVideo. The clone survives the
                        // buffer being handed back by releaseBuffer.
                        byte[] block = video.acquireBuffer();
                        if (block == null)
                            return;
                        if (n < lines.length)
                            lines[n] = block.clone();
                        video.releaseBuffer(block);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        consumer.start();
        while (lines[60] == null)
            Thread.sleep(10);
        video.stopVideo();
        consumer.join(5000);
        assertFalse(consumer.isAlive());
        // A whole frame is 60 lines of 160 bytes; the next frame's first line has moved.
        assertEquals(160, lines[0].length);
        // RobotStandIn shifts its colour bands each frame, so the first lines of the two frames
        // differ.
        assertFalse(Arrays.equals(lines[0], lines[60]));
    }

    @Test
    void busTransferAndPause() throws Exception
    {
        BusData data = new BusData(2);
        // RobotStandIn stores the written bytes for slave 0x21 and answers the 4-byte read with
        // Arrays.copyOf, padding 1, 2, 3 with a 0.
        data.addWriteMessage(0x21, new byte[] { 1, 2, 3 });
        int read = data.addReadMessage(0x21, 4);
        bus.busTransfer(data);
        assertTrue(data.waitForResult());
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, data.getReadData(read));
        // Recycling twice keeps the requested length of the read message.
        data.recycle();
        data.recycle();
        bus.busTransfer(data);
        assertTrue(data.waitForResult());
        assertEquals(4, data.getReadData(read).length);

        // The pause is not flushed on its own; the next transfer carries it.
        bus.busPause(20);
        // Slave 0x50 was never written, so RobotStandIn answers BUS_RESULT 0xFF and the result is
        // false.
        BusData absent = new BusData(1);
        absent.addReadMessage(0x50, 1);
        bus.busTransfer(absent);
        assertFalse(absent.waitForResult());
        assertTrue(robot.log.contains("BUS_PAUSE ms=20"), robot.log.toString());
    }

    @Test
    void normalDisconnectEndsTheReaderAndConnectsAgain() throws Exception
    {
        assertTrue(protocol.disconnect(false));
        // A zero wait passes only if onDisconnection ran before disconnect returned.
        assertTrue(lost.await(0, TimeUnit.SECONDS));
        assertTrue(protocol.connect());
        assertTrue(protocol.isConnected());
        assertTrue(protocol.setup(5000));
    }

    @Test
    void linkLostWhenRobotLeaves() throws Exception
    {
        robot.close();
        assertTrue(lost.await(5, TimeUnit.SECONDS));
        assertFalse(protocol.isConnected());
    }
}
