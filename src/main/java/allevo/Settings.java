/*
 * Keeps program options as text key/value pairs in one shared Properties table. Typed getters
 * parse the stored text and fall back to defaults, and setters store the text form. loadOptions
 * merges allevo.ini into the table and saveOptions rewrites the file from it, so getters see file
 * values only after a load and setters reach the file only through a later save. Window bounds
 * bypass the shared table and go straight to the file. A static initializer checks the classpath
 * for two serial-port libraries, and several defaults depend on what it finds.
 */
package allevo;

import communication.handler.video.VideoSettings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Properties;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Static holder for program options kept in "allevo.ini" in the working directory, plus fixed
 * display and audio constants. Not instantiable.
 */
public class Settings {
	public static final int FONT_LARGE = 14;
	public static final int FONT_SMALL = 10;
	public static final int TIME_HOLD = 500;
	public static final int ENVELOPE_WIDTH = 24;
	public static final int ENVELOPE_HEIGHT = 12;
	public static final int DEFAULT_TEMP = 21;
	public static final int MIN_ARROW_STEP = 4;
	public static final int AUDIO_BUFFER_SIZE = 16000;
	public static final int AUDIO_BUFFER_MAX = 40000;
	public static final int AUDIO_BUFFER_NUMBER = 2;

	/**
	 * Shared by every option getter and setter; values are kept as strings, so numbers and
	 * booleans are parsed again on each read.
	 */
	public static Properties props = new Properties();

	public static final int USE_COM_CONNECTION = 0;
	public static final int USE_NET_CONNECTION = 1;

	/**
	 * Set once by the static initializer from whether each library's class can be found;
	 * getUseRxTx and getConnectionType read them.
	 */
	public static boolean hasJavaCommApi, hasGnuCommApi;

	static {
		try {
			Class.forName("javax.comm.CommApiVersion");
			hasJavaCommApi = true;
		} catch (ClassNotFoundException e) {
			hasJavaCommApi = false;
		}
		try {
			// Looked up without initializing: its initializer loads the native library, which
			// fails while the class is still initializing.
			Class.forName("gnu.io.RXTXVersion", false, Settings.class.getClassLoader());
			hasGnuCommApi = true;
		} catch (ClassNotFoundException e) {
			hasGnuCommApi = false;
		}
	}

	private Settings() {
	}

	public static void loadOptions() {
		loadOptions(props);
	}

	/**
	 * Properties.load adds or overwrites keys and never removes any, so keys absent from the file
	 * keep their current values. A missing file leaves the table untouched, and a read error is
	 * printed, keeping whatever was loaded before it.
	 */
	public static void loadOptions(Properties properties) {
		InputStream is;

		try {
			is = new FileInputStream("allevo.ini");
		} catch (FileNotFoundException e) {
			is = null;
		}
		if (is != null)
			try (InputStream in = is) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public static void saveOptions() {
		saveOptions(props);
	}

	/**
	 * FileOutputStream truncates allevo.ini first, so the file ends up holding exactly the given
	 * table plus the header lines Properties.store writes. If the file cannot be opened the save
	 * is skipped silently; a write error is printed.
	 */
	public static void saveOptions(Properties properties) {
		OutputStream os;

		try {
			os = new FileOutputStream("allevo.ini");
		} catch (FileNotFoundException e) {
			os = null;
		}
		if (os != null)
			try (OutputStream out = os) {
				properties.store(out, "AlleVo");
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * True when RXTX is present and the option asks for it, or whenever javax.comm is missing,
	 * even if RXTX is missing too. Example: neither library found gives true; both found with no
	 * stored option gives false.
	 */
	public static boolean getUseRxTx() {
		return (hasGnuCommApi && Boolean.valueOf(
				props.getProperty("connection.useRxTx", String.valueOf(false)))
				.booleanValue())
				|| !hasJavaCommApi;
	}

	public static void setUseRxTx(boolean flag) {
		props.setProperty("connection.useRxTx", String.valueOf(flag));
	}

	public static String getComPortName() {
		return props.getProperty("connection.portName", "");
	}

	public static void setComPortName(String name) {
		props.setProperty("connection.portName", name);
	}

	/**
	 * A stored value that is not a decimal integer makes Integer.valueOf throw
	 * NumberFormatException, here and in the other int getters.
	 */
	public static int getBaudRate() {
		return Integer.valueOf(props.getProperty("connection.baudRate", "9600"))
				.intValue();
	}

	public static void setBaudRate(int rate) {
		props.setProperty("connection.baudRate", String.valueOf(rate));
	}

	public static String getServerAddress() {
		return props.getProperty("connection.serverAddress", "");
	}

	public static void setServerAddress(String addr) {
		props.setProperty("connection.serverAddress", addr);
	}

	public static int getServerPort() {
		return Integer.valueOf(
				props.getProperty("connection.serverPort", "4001")).intValue();
	}

	public static void setServerPort(int port) {
		props.setProperty("connection.serverPort", String.valueOf(port));
	}

	public static int getIpcPort() {
		return Integer
				.valueOf(props.getProperty("ipc.serverPort", "4002")).intValue();
	}

	public static void setIpcPort(int port) {
		props.setProperty("ipc.serverPort", String.valueOf(port));
	}

	/**
	 * Default is USE_NET_CONNECTION (1) only when neither serial library was found, otherwise
	 * USE_COM_CONNECTION (0); a stored value wins and is not checked against either constant.
	 */
	public static int getConnectionType() {
		return Integer.valueOf(
				props.getProperty("connection.type", String
						.valueOf(!hasJavaCommApi && !hasGnuCommApi ? USE_NET_CONNECTION : USE_COM_CONNECTION)))
				.intValue();
	}

	public static void setConnectionType(int type) {
		props.setProperty("connection.type", String.valueOf(type));
	}

	/**
	 * With no stored timeout the default follows the connection type: 10 for USE_COM_CONNECTION,
	 * 30 for any other value.
	 */
	public static int getTimeout() {
		return Integer.valueOf(
				props.getProperty("connection.timeout", String
						.valueOf(getConnectionType() == USE_COM_CONNECTION ? 10
								: 30))).intValue();
	}

	public static void setTimeout(int seconds) {
		props.setProperty("connection.timeout", String.valueOf(seconds));
	}

	/**
	 * The default applies Locale.getMatchingLocale to Locale.getLocale(), using this package's
	 * Locale class, not java.util.Locale.
	 */
	public static String getLocale() {
		return props.getProperty("interface.locale", Locale.getMatchingLocale(Locale.getLocale()));
	}

	/**
	 * The matched code goes to Locale at once, but the code is stored as given, so getLocale later
	 * returns the unmatched string.
	 */
	public static void setLocale(String code) {
		Locale.setLocale(Locale.getMatchingLocale(code));
		props.setProperty("interface.locale", code);
	}

	public static boolean getAdvancedGui() {
		return Boolean.valueOf(
				props.getProperty("interface.advgui", String.valueOf(true)))
				.booleanValue();
	}

	public static void setAdvancedGui(boolean mode) {
		props.setProperty("interface.advgui", String.valueOf(mode));
	}

	public static boolean getUseLargeBuffers() {
		return Boolean.valueOf(
				props.getProperty("video.largebuffer", String.valueOf(false)))
				.booleanValue();
	}

	public static void setUseLargeBuffers(boolean mode) {
		props.setProperty("video.largebuffer", String.valueOf(mode));
	}

	/**
	 * Default is true for any connection type other than USE_COM_CONNECTION.
	 */
	public static boolean getSleepDisconnection() {
		return Boolean.valueOf(
				props.getProperty("connection.sleepexit", String
						.valueOf(getConnectionType() != USE_COM_CONNECTION)))
				.booleanValue();
	}

	public static void setSleepDisconnection(boolean mode) {
		props.setProperty("connection.sleepexit", String.valueOf(mode));
	}

	/**
	 * Integer division rounds the stored width down to a multiple of 8: a stored 645 gives 640.
	 */
	public static int getVideoWidth() {
		return 8 * (Integer.valueOf(
				props.getProperty("video.width", String.valueOf(VideoSettings.WIDTH_DEFAULT)))
				.intValue() / 8);
	}

	public static void setVideoWidth(int width) {
		props.setProperty("video.width", String.valueOf(width));
	}

	/**
	 * Three quarters of the rounded width, computed as width / 8 * 6: width 640 gives 480.
	 */
	public static int getVideoHeight() {
		return getVideoWidth() / 8 * 6;
	}

	public static boolean getSmoothResize() {
		return Boolean.valueOf(
				props.getProperty("video.smooth", String.valueOf(true)))
				.booleanValue();
	}

	public static void setSmoothResize(boolean mode) {
		props.setProperty("video.smooth", String.valueOf(mode));
	}

	public static String getCaptureVideoPath() {
		return props.getProperty("capture.filePath", "");
	}

	public static void setCaptureVideoPath(String path) {
		props.setProperty("capture.filePath", path);
	}

	public static int getCaptureFrameRate() {
		return Integer
				.valueOf(props.getProperty("capture.frameRate", "3")).intValue();
	}

	public static void setCaptureFrameRate(int rate) {
		props.setProperty("capture.frameRate", String.valueOf(rate));
	}

	public static boolean getShowToolbarText() {
		return Boolean.valueOf(
				props.getProperty("interface.buttonText", String.valueOf(true)))
				.booleanValue();
	}

	public static void setShowToolbarText(boolean mode) {
		props.setProperty("interface.buttonText", String.valueOf(mode));
	}

	/**
	 * Stores bounds as "x,y,width,height", each written as an integer with no digit grouping,
	 * whose separator could be the comma between the fields.
	 */
	private static final MessageFormat wndBoundsFmt = new MessageFormat(
			"{0,number,#},{1,number,#},{2,number,#},{3,number,#}");

	/**
	 * Reads allevo.ini afresh into a private table, so the result reflects only the file, not
	 * props. Returns null when the key window.<name> is missing or its value does not match the
	 * format; MessageFormat yields Number objects, which are turned back into int through their
	 * text.
	 */
	public static Rectangle loadWindowBounds(String windowName) {
		Properties tmp = new Properties();
		String value;
		loadOptions(tmp);
		value = tmp.getProperty("window." + windowName, null);
		if (value == null)
			return null;
		else {
			try {
				Object[] objs = wndBoundsFmt.parse(value);
				Rectangle rect = new Rectangle(Integer.parseInt(objs[0]
						.toString()), Integer.parseInt(objs[1].toString()), Integer
						.parseInt(objs[2].toString()), Integer.parseInt(objs[3]
						.toString()));
				return rect;
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/**
	 * Example: x=10, y=20, width=300, height=200 is stored as "10,20,300,200". The file is
	 * reloaded into a private table, this one key is set and the table is written back, so other
	 * keys keep their file values and unsaved changes in props are not written.
	 */
	public static void saveWindowBounds(String windowName, Rectangle rect) {
		String value = wndBoundsFmt.format(new Object[] {
				new Integer(rect.x),
				new Integer(rect.y),
				new Integer(rect.width),
				new Integer(rect.height)
		});
		Properties tmp = new Properties();
		loadOptions(tmp);
		tmp.setProperty("window." + windowName, value);
		saveOptions(tmp);
	}
}
