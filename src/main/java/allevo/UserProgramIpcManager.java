/*
 * Serves requests from a local user program over TCP. A daemon thread listens on the loopback
 * address at the configured IPC port, takes one client at a time and answers a stream of
 * one-character commands until the client leaves or an error occurs, then listens again. File
 * commands go through the TransferHandler; program and beep commands write registers through the
 * InternalHandler. Most replies start with a boolean result. start launches the thread, and stop
 * clears running and closes both sockets so a blocked accept or read throws and the loop ends.
 */
package allevo;

import communication.handler.internal.BrainData;
import communication.handler.internal.BrainRegister;
import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.internal.VoiceData;
import communication.handler.internal.VoiceRegister;
import communication.handler.transfer.DirectoryEnumeration;
import communication.handler.transfer.TransferHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class UserProgramIpcManager implements Runnable {
	private static final int FILE_BLOCK_SIZE = 100;
	/**
	 * Identifies the thread that owns the sockets and streams; run compares it with the current
	 * thread so a thread left over from an earlier start exits without touching them.
	 */
	private volatile Thread thread;
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private TransferHandler transfer;
	private InternalHandler internal;
	private final int[] regBuffer = new int[1];
	/**
	 * Written by stop on another thread and read by the loops, hence volatile; running ends the
	 * listening loop and connected ends the command loop for one client.
	 */
	private volatile boolean connected, running;
	private ServerSocket server;

	/**
	 * Build an IPC manager
	 * 
	 * @param transfer The transfer handler to operate on
	 * @param internal The internal handler to operate on
	 */
	public UserProgramIpcManager(TransferHandler transfer,
			InternalHandler internal) {
		this.internal = internal;
		this.transfer = transfer;
	}

	/**
	 * Start listening for a connection on the configured IPC port
	 */
	public void start() {
		// A thread that is still set is stopped first, so a restart does not leave two listeners
		// sharing the fields.
		if (thread != null)
			stop();
		System.out.println("IPC started");
		// Daemon, so an open listener does not keep the JVM alive.
		thread = new Thread(this);
		thread.setDaemon(true);
		// Set before the thread starts so it does not find running false and quit at once.
		running = true;
		thread.start();
	}

	/**
	 * Drop connection and stop listening for a new connection
	 */
	public void stop() {
		running = false;
		// Closing the client socket makes a blocked readChar throw and closing the server makes a
		// blocked accept throw; interrupt alone wakes neither.
		safeClose();
		closeServer();
		if (thread != null && thread.isAlive())
			thread.interrupt();
		thread = null;
		System.out.println("IPC stopped");
	}

	/**
	 * Shares its lock with closeServer, so stop and run can both call it; fields are set to null
	 * so a second call does nothing.
	 */
	private synchronized void safeClose() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	public void run() {
		char cmd;
		boolean ret;
		int index;
		String str;
		try {
			// Backlog 2; InetAddress.getByName(null) gives the loopback address, so only programs
			// on this machine can connect. If binding fails, running is cleared, the loop is
			// skipped and the thread ends.
			server = new ServerSocket(Settings.getIpcPort(), 2, InetAddress
					.getByName(null));
		} catch (IOException e) {
			e.printStackTrace();
			running = false;
		}
		while (running) {
			System.out.println("IPC socket listening...");
			try {
				connected = false;
				// Wait for connection
				socket = server.accept();
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				connected = true;
				System.out.println("IPC socket connected");
			} catch (IOException e) {
				// After a stop, a thread started since owns the fields, so a stale one leaves.
				if (thread != Thread.currentThread())
					return;
				thread = null;
				connected = false;
				safeClose();
				break;
			}
			while (running && connected) {
				try {
					// Each command is one Java char, two bytes big-endian.
					cmd = in.readChar();
				} catch (EOFException e) {
					// Peer closed the connection
					connected = false;
					break;
				} catch (Exception e) {
					e.printStackTrace();
					connected = false;
					break;
				}
				// Each case reads its own arguments and writes its own reply; an IOException in
				// any of them drops this client but keeps listening.
				ret = false;
				switch (cmd) {
				case 'A': // Write beep
					try {
						ret = sendBeep();
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'B': // Build current program
					try {
						ret = buildProgram();
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'D': // Read directory contents
					try {
						// The reply for 'D' comes from replyEnumDirectory, which also reads more
						// input from the client.
						String name = in.readUTF();
						replyEnumDirectory(name);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'I': // Load program, index is parameter
					try {
						index = in.readInt();
						ret = setCurrentProgram(index);
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'P': // Stop program
					try {
						ret = stopProgram();
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'R': // Read file contents as text
					try {
						String name = in.readUTF();
						str = readTextFile(name);
						// Encoded before the reply, so a text too long for writeUTF is answered false.
						ByteArrayOutputStream utf = new ByteArrayOutputStream();
						try {
							if (str != null)
								new DataOutputStream(utf).writeUTF(str);
						} catch (UTFDataFormatException e) {
							str = null;
						}
						if (str == null)
							out.writeBoolean(false);
						else {
							out.writeBoolean(true);
							utf.writeTo(out);
						}
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'S': // Start program
					try {
						ret = startProgram();
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'W': // Writes file contents as text
					try {
						String name = in.readUTF();
						String prog = in.readUTF();
						ret = writeTextFile(name, prog);
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'r': // Read file contents as binary
					try {
						String name = in.readUTF();
						// Reply is false, or true followed by a four-byte length and the raw
						// bytes.
						byte[] res = readBinaryFile(name);
						if (res == null)
							out.writeBoolean(false);
						else {
							out.writeBoolean(true);
							out.writeInt(res.length);
							out.write(res);
						}
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				case 'w': // Writes file contents as binary
					try {
						String name = in.readUTF();
						// Arguments arrive as the name in writeUTF format, then a four-byte
						// length, then that many bytes.
						byte[] data = readBlock(in.readInt());
						ret = writeBinaryFile(name, data);
						out.writeBoolean(ret);
					} catch (IOException e) {
						e.printStackTrace();
						connected = false;
					}
					break;
				default:
					// Unknown command: drop the connection
					connected = false;
					break;
				}
			}
			System.out.println("IPC socket disconnected");
			// After a stop followed by a new start this thread no longer owns the fields and
			// leaves them to the new thread.
			if (thread != Thread.currentThread())
				return;
			safeClose();
		}
		System.out.println("IPC socket halted.");
		closeServer();
	}
	
	/**
	 * Reads exactly length bytes in blocks of at most FILE_BLOCK_SIZE; a negative length or an
	 * early end of stream throws, which drops the connection. The buffer starts small and grows
	 * with the data, so a large claimed length is not allocated up front.
	 */
	private byte[] readBlock(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length,
				FILE_BLOCK_SIZE));
		byte[] block = new byte[FILE_BLOCK_SIZE];
		while (length > 0) {
			int n = in.read(block, 0, Math.min(length, block.length));
			if (n < 0)
				throw new EOFException();
			buf.write(block, 0, n);
			length -= n;
		}
		return buf.toByteArray();
	}

	private synchronized void closeServer() {
		if (server == null) return;
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		server = null;
	}

	/**
	 * Returns the handler's result, or false if the register write throws.
	 */
	private boolean sendBeep() {
		try {
			regBuffer[0] = VoiceData.PHRASE_BEEP;
			return internal.writeRegister(InternalModule.VOICE, VoiceRegister.PHRASE, regBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Client-driven listing: after the initial true, the client sends a boolean before each entry;
	 * true asks for the next entry, answered with true and its name, and false or the end of the
	 * list ends the exchange with a final false. Example: for a five-entry directory the client
	 * sends true, true, false and receives true, true, e1, true, e2, false. InterruptedException
	 * is rethrown as IOException so run drops the client.
	 */
	private void replyEnumDirectory(String name) throws IOException {
		DirectoryEnumeration enumDir = null;
		try {
			try {
				enumDir = transfer.listDirectory(name);
				if (enumDir == null)
					out.writeBoolean(false);
				else {
					out.writeBoolean(true);
					while (in.readBoolean() && enumDir.nextEntry()) {
						String entry = enumDir.getEntry();
						out.writeBoolean(true);
						out.writeUTF(entry);
					}
					out.writeBoolean(false);
					enumDir.close();
					enumDir = null;
				}
			} catch (IOException | InterruptedException e) {
				if (enumDir != null)
					enumDir.close();
				throw e;
			}
		} catch (InterruptedException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Collects the whole file in memory, reading FILE_BLOCK_SIZE bytes at a time until read
	 * returns -1; null means the handler could not open the file or an exception occurred.
	 */
	private byte[] readBinaryFile(String vname) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// The stream is closed on a read error too.
		try (InputStream tis = transfer.openInputStream(vname)) {
			if (tis == null)
				return null;
			byte[] line = new byte[FILE_BLOCK_SIZE];
			int size;
			do {
				size = tis.read(line);
				if(size>=0)
					result.write(line, 0, size);
			} while (size >= 0);
			return result.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same loop as readBinaryFile, but each block is decoded with the platform default charset and
	 * appended to the result.
	 */
	private String readTextFile(String vname) {
		String result = "";
		// The stream is closed on a read error too.
		try (InputStream tis = transfer.openInputStream(vname)) {
			if (tis == null)
				return null;
			byte[] line = new byte[FILE_BLOCK_SIZE];
			int size;
			do {
				size = tis.read(line);
				if(size>=0) { 
					result += new String(line, 0, size);
				}
			} while (size >= 0);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes in slices of FILE_BLOCK_SIZE: 250 bytes go out as 100, 100 and 50. Empty content
	 * opens and closes the stream and returns true.
	 */
	private boolean writeBinaryFile(String vname, byte[] content) {
		try {
			OutputStream tos = transfer.openOutputStream(vname);
			if (tos == null)
				return false;
			// Write splitted files
			int off, size = content.length;
			for (off = 0; off < size; off += FILE_BLOCK_SIZE) {
				tos.write(content, off, Math.min(FILE_BLOCK_SIZE, size - off));
			}
			tos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Slices by characters, not bytes, and encodes each slice with the platform default charset,
	 * so one slice can produce more than FILE_BLOCK_SIZE bytes.
	 */
	private boolean writeTextFile(String vname, String content) {
		try {
			OutputStream tos = transfer.openOutputStream(vname);
			if (tos == null)
				return false;
			// Write splitted files
			int off, size = content.length();
			for (off = 0; off < size; off += FILE_BLOCK_SIZE) {
				tos.write(content.substring(off,
						off + Math.min(FILE_BLOCK_SIZE, size - off)).getBytes());
			}
			tos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean setCurrentProgram(int index) {
		try {
			// These four methods share regBuffer, and only the run thread calls them.
			regBuffer[0] = index;
			return internal.writeRegister(InternalModule.BRAIN, BrainRegister.PROGRAM_INDEX, regBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean buildProgram() {
		try {
			regBuffer[0] = BrainData.BUILD_PROGRAM;
			return internal.writeRegister(InternalModule.BRAIN, BrainRegister.USER_PROGRAM, regBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean startProgram() {
		try {
			regBuffer[0] = BrainData.START_PROGRAM;
			return internal.writeRegister(InternalModule.BRAIN, BrainRegister.USER_PROGRAM, regBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean stopProgram() {
		try {
			regBuffer[0] = BrainData.STOP_PROGRAM;
			return internal.writeRegister(InternalModule.BRAIN, BrainRegister.USER_PROGRAM, regBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
