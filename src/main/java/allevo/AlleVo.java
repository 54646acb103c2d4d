/*
 * Main SWT window that connects to a robot over a serial port or a socket and switches its toolbar
 * and canvas between offline and online modes. main builds the shell and runs the event loop, and
 * rebuilds the shell while the static restart flag is set. Connecting and disconnecting run on
 * daemon threads, which report back to the UI thread through display.asyncExec and then call
 * switchToConnected or switchToDisconnected. While connected, a daemon timer polls temperature and
 * batteries and pings the link; a failed ping posts stopConnection to the UI thread.
 */
package allevo;

import communication.handler.ProtocolHandler;
import communication.handler.internal.BrainData;
import communication.handler.internal.BrainRegister;
import communication.handler.internal.InternalHandler;
import communication.handler.internal.InternalModule;
import communication.handler.transfer.TransferHandler;
import communication.handler.video.VideoHandler;
import communication.transport.ConnectionListener;
import communication.transport.ConnectionProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.connection.SocketProvider;
import allevo.graphics.ExtendedImage;

/**
 * Registered as the ConnectionListener of each ProtocolHandler it creates, so onConnection and
 * onDisconnection come from the protocol layer, the latter from a background thread.
 */
public class AlleVo implements ConnectionListener {

	/**
	 * Shared by every thread here; main assigns it before constructing AlleVo because the
	 * constructor uses it to create the grayed images.
	 */
	static Display display;

	/**
	 * When true, main's loop builds a new shell after the current one is disposed, and
	 * shellActivated closes the current shell.
	 */
	static public boolean restart;

	Shell sShell = null;
	CoolBar coolBar = null;
	private ToolBar mainToolbar = null;
	private ToolBar robotToolbar = null;
	KeyboardCanvas canvasKeyboard = null;
	private CLabel statusLabel = null;

	/**
	 * Replaced with a new handler on every startConnection and null until the first attempt;
	 * isConnected checks for null.
	 */
	ProtocolHandler protocol;
	/**
	 * Created once per AlleVo and re-registered with each new ProtocolHandler, so their state
	 * outlives individual connections and shell restarts.
	 */
	InternalHandler internal = new InternalHandler();
	private TransferHandler transfer;
	private VideoHandler video = new VideoHandler();
	/**
	 * Set when the user closes the window during a connection; the worker callbacks then close the
	 * shell instead of switching modes, and shellClosed lets the second close through.
	 */
	boolean closing;

	/**
	 * Whether each thread is alive decides isConnecting and isDisconnecting; stopConnection nulls
	 * them when it aborts a running phase.
	 */
	private Thread connectionThread;
	private Thread disconnectionThread;

	private UserProgramIpcManager ipcManager;
	
	private Image imageOnline;
	private Image imageOffline;

	/**
	 * Sized once to BEHAVIOR_COUNT and filled by createBehaviorMenu each time the menu is rebuilt.
	 */
	MenuItem[] behaviors;
	Menu menuBehavior;
	
	/**
	 * Non-null only between startTimedUpdate and stopTimedUpdate.
	 */
	private Timer timerSensor;

	/**
	 * Each toolbar image is paired with a grayed copy that is shown when the item is disabled; all
	 * live for the whole program, across shell restarts, and are freed in dispose().
	 */
	private Image imageConnect;
	private Image imageConnectDis;
	private Image imageDisconnect;
	private Image imageDisconnectDis;
	private Image imageSettings;
	private Image imageSettingsDis;
	private Image imageBehaviors;
	private Image imageBehaviorsDis;
	private Image imageRecord;
	private Image imageRecordDis;
	private Image imagePause;
	private Image imagePauseDis;
	
	ToolItem toolRecord;
	ToolItem toolPause;

	/**
	 * Requires the static display to be set already, since the grayed copies are built on it.
	 */
	public AlleVo() {
		transfer = new TransferHandler();
		ipcManager = new UserProgramIpcManager(transfer, internal);
		
		behaviors = new MenuItem[Behaviors.BEHAVIOR_COUNT];
		
		imageConnect = ExtendedImage.loadImage("/connection.png");
		imageConnectDis = new Image(display, imageConnect, SWT.IMAGE_GRAY);
		imageDisconnect = ExtendedImage.loadImage("/disconnection.png");
		imageDisconnectDis = new Image(display, imageDisconnect, SWT.IMAGE_GRAY);
		imageSettings = ExtendedImage.loadImage("/settings.png");
		imageSettingsDis = new Image(display, imageSettings, SWT.IMAGE_GRAY);
		imageBehaviors = ExtendedImage.loadImage("/behaviors.png");
		imageBehaviorsDis = new Image(display, imageBehaviors, SWT.IMAGE_GRAY);
		imageRecord = ExtendedImage.loadImage("/record.png");
		imageRecordDis = new Image(display, imageRecord, SWT.IMAGE_GRAY);
		imagePause = ExtendedImage.loadImage("/pause.png");
		imagePauseDis = new Image(display, imagePause, SWT.IMAGE_GRAY);
		imageOnline = ExtendedImage.loadImage("/online.png");
		imageOffline = ExtendedImage.loadImage("/offline.png");
	}
	
	/**
	 * Frees only the images made in the constructor; the per-shell icon is freed by its own
	 * dispose listener.
	 */
	private void dispose() {
		imageConnect.dispose();
		imageConnectDis.dispose();
		imageDisconnect.dispose();
		imageDisconnectDis.dispose();
		imageSettings.dispose();
		imageSettingsDis.dispose();
		imageBehaviors.dispose();
		imageBehaviorsDis.dispose();
		imageRecord.dispose();
		imageRecordDis.dispose();
		imagePause.dispose();
		imagePauseDis.dispose();
		imageOnline.dispose();
		imageOffline.dispose();
	}

	/**
	 * The StackLayout shows only its topControl, so the main and robot toolbars take the same slot
	 * and switchToConnected or switchToDisconnected picks which one is visible.
	 */
	private void createCoolBar() {
		StackLayout layout = new StackLayout();
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = true;
		gridData.heightHint = 50; // set after initializing one of the toolbar;
		gridData.horizontalAlignment = GridData.FILL;
		coolBar = new CoolBar(sShell, SWT.NONE);
		coolBar.setLayout(layout);
		coolBar.setLayoutData(gridData);
		// toolBar buttons
		createMainToolBar();
		createRobotToolBar();
		
		CoolItem coolItemMain = new CoolItem(coolBar, SWT.NONE);
		coolItemMain.setControl(mainToolbar);
		CoolItem coolItemRobot = new CoolItem(coolBar, SWT.NONE);
		coolItemRobot.setControl(robotToolbar);
	}

	private void createMainToolBar() {
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		mainToolbar = new ToolBar(coolBar, SWT.NONE | SWT.FLAT);
		// Stays disabled until initSShell calls switchToDisconnected, so Connect cannot be pressed
		// before the shell is fully set up.
		mainToolbar.setEnabled(false);
		mainToolbar.setLayoutData(gridData);
				
		ToolItem toolItemConnect = new ToolItem(mainToolbar, SWT.PUSH);
		// One setting decides whether labels appear as button text or only as tooltips; every
		// toolbar item follows the same pattern.
		if(Settings.getShowToolbarText())
			toolItemConnect.setText(Locale.getString("gui.label.connect"));
		else
			toolItemConnect.setToolTipText(Locale.getString("gui.label.connect"));
		toolItemConnect.setImage(imageConnect);
		toolItemConnect.setDisabledImage(imageConnectDis);
		toolItemConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				startConnection();
			}
		});
				
		ToolItem toolItemSettings = new ToolItem(mainToolbar, SWT.PUSH);
		if(Settings.getShowToolbarText())
			toolItemSettings.setText(Locale.getString("gui.label.settings"));
		else
			toolItemSettings.setToolTipText(Locale.getString("gui.label.settings"));
		toolItemSettings.setImage(imageSettings);
		toolItemSettings.setDisabledImage(imageSettingsDis);
		toolItemSettings.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showSettings();
			}
		});
	}

	private void createRobotToolBar() {
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		// Item index 1 of this toolbar is the Behaviors button, which showBehaviors uses to place
		// its menu.
		robotToolbar = new ToolBar(coolBar, SWT.FLAT | SWT.WRAP);
		robotToolbar.setEnabled(false);
		robotToolbar.setLayoutData(gridData);
		
		ToolItem toolItemDisconnect = new ToolItem(robotToolbar, SWT.PUSH);
		if(Settings.getShowToolbarText())
			toolItemDisconnect.setText(Locale.getString("gui.label.disconnect"));
		else
			toolItemDisconnect.setToolTipText(Locale.getString("gui.label.disconnect"));		
		toolItemDisconnect.setImage(imageDisconnect);
		toolItemDisconnect.setDisabledImage(imageDisconnectDis);
		toolItemDisconnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				stopConnection();
			}
		});
		
		ToolItem toolItemBehaviors = new ToolItem(robotToolbar, SWT.PUSH);
		if(Settings.getShowToolbarText())
			toolItemBehaviors.setText(Locale.getString("gui.label.behaviors"));
		else
			toolItemBehaviors.setToolTipText(Locale.getString("gui.label.behaviors"));		
		toolItemBehaviors.setImage(imageBehaviors);
		toolItemBehaviors.setDisabledImage(imageBehaviorsDis);
		toolItemBehaviors.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showBehaviors();
			}
		});
		
		new ToolItem(robotToolbar, SWT.SEPARATOR);
		
		// Checking starts a recording only if initVideoFile succeeds; on failure the check is
		// removed again. Unchecking disables and clears Pause and then closes the video file.
		toolRecord = new ToolItem(robotToolbar, SWT.CHECK);
		if(Settings.getShowToolbarText())
			toolRecord.setText(Locale.getString("gui.label.record"));
		else
			toolRecord.setToolTipText(Locale.getString("gui.label.record"));		
		toolRecord.setImage(imageRecord);
		toolRecord.setDisabledImage(imageRecordDis);
		toolRecord.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if(toolRecord.getSelection()){
					if(canvasKeyboard.getVideoWrapper().initVideoFile()){
						toolPause.setSelection(false);
						toolPause.setEnabled(true);
					}
					else
						toolRecord.setSelection(false);
				}else{
					toolPause.setEnabled(false);
					toolPause.setSelection(false);
					canvasKeyboard.getVideoWrapper().exitVideoFile();
				}
			}
		});
		
		toolPause = new ToolItem(robotToolbar, SWT.CHECK);
		if(Settings.getShowToolbarText())
			toolPause.setText(Locale.getString("gui.label.pause"));
		else
			toolPause.setToolTipText(Locale.getString("gui.label.pause"));		
		toolPause.setImage(imagePause);
		toolPause.setDisabledImage(imagePauseDis);
		// Pause is usable only while a recording is open; the Record listener enables it.
		toolPause.setEnabled(false);
		toolPause.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Ignores selection events that arrive while the item is disabled.
				if (!toolPause.isEnabled())
					return;
				
				// Checked Pause stops writing frames and unchecked resumes, without closing the
				// file.
				if(toolPause.getSelection())
					canvasKeyboard.getVideoWrapper().stopVideoFile();
				else
					canvasKeyboard.getVideoWrapper().startVideoFile();
			}
		});
		
	}

	private void createCanvasKeyboard() {
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.verticalAlignment = GridData.FILL;
		gridData1.grabExcessVerticalSpace = true;
		canvasKeyboard = new KeyboardCanvas(sShell, SWT.BORDER);
		canvasKeyboard.setLayoutData(gridData1);
		canvasKeyboard.setOfflineMode(KeyboardCanvas.MODE_SPLASH);
	}

	/**
	 * Settings and locale are loaded before any Locale.getString call made while building the
	 * shell.
	 */
	public static void main(String[] args) {
		Settings.loadOptions();
		Locale.setLocale(Settings.getLocale());

		display = Display.getDefault();
		AlleVo thisClass = new AlleVo();
		
		// Each pass builds a fresh shell on the same AlleVo instance, so the images, handlers and
		// settings carry over between restarts.
		do{
			restart = false;
			thisClass.createSShell();
			thisClass.initSShell();
			thisClass.sShell.open();

			while (!thisClass.sShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}

		}while(restart);
		
		// Images are freed before the display, and only after the last shell is gone.
		thisClass.dispose();
		display.dispose();
		System.exit(0);
	}

	/**
	 * Must run after createSShell, because it relies on the toolbars, cool bar and canvas existing
	 * and on switchToDisconnected enabling the main toolbar.
	 */
	private void initSShell() {
		switchToDisconnected();

		Point pt = mainToolbar.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
		GridData gridData = (GridData) coolBar.getLayoutData();
		// Replaces the placeholder height of 50 with the measured height; for example, a toolbar
		// 40 pixels tall with a margin of 2 gives 44.
		gridData.heightHint = pt.y + 2 * coolbarLayout.marginHeight;
		coolBar.setLayoutData(gridData);
		sShell.layout();

		// try to load window bounds
		Rectangle rect = Settings.loadWindowBounds("main");
		if (rect != null)
			sShell.setBounds(rect);
		else {
			// With no saved bounds, the shell is sized so the canvas ends up 200 by 250; for
			// example, an outer size of 300x400 and a canvas of 280x330 give a shell of 220x320.
			Point outer = sShell.getSize();
			Point inner = canvasKeyboard.getSize();
			sShell.setSize(new Point(outer.x - inner.x + 200, 
									 outer.y - inner.y + 250));
		}
	}

	private void createSShell() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;

		// The GridLayout has one column, so the cool bar, canvas and status label stack from top
		// to bottom in the order they are created below.
		sShell = new Shell(SWT.SHELL_TRIM);
		sShell.setText(Locale.getString("app.name"));
		// Each pass of the restart loop makes its own icon, released with its shell.
		final Image icon = ExtendedImage.loadImage("/robot.ico");
		sShell.setImage(icon);
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				icon.dispose();
			}
		});

		createCoolBar();

		sShell.setLayout(gridLayout);

		createCanvasKeyboard();

		sShell.addShellListener(new ShellAdapter() {
			public void shellActivated(ShellEvent e) {
				if (canvasKeyboard.isEnabled())
					canvasKeyboard.setFocus();
				else
					coolBar.setFocus();
				
				// A pending restart is carried out by closing the shell, which ends the inner
				// event loop in main.
				if (AlleVo.restart)
					sShell.close();
			}

			public void shellClosed(ShellEvent e) {
				// While any connection phase is active, the first close is vetoed and turned into
				// a disconnect; the worker's callback closes the shell again once closing is set,
				// and that close saves the bounds.
				if (!closing && (isConnected() || isConnecting() || isDisconnecting())) {
					e.doit = false;
					closing = true;
					stopConnection();
				} else {
					Rectangle rect = sShell.getBounds();
					Settings.saveWindowBounds("main", rect);
				}
			}
		});

		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.verticalAlignment = GridData.CENTER;
		statusLabel = new CLabel(sShell, SWT.SHADOW_NONE);
		statusLabel.setText(Locale.getString("gui.status.disconnected"));
		statusLabel.setImage(imageOffline);
		statusLabel.setLayoutData(gridData2);
	}

	/**
	 * Does nothing if a connection attempt is already running. Otherwise it builds a provider from
	 * the settings, serial through one of two serial libraries or a socket, and wires a new
	 * ProtocolHandler to the shared handlers.
	 */
	final void startConnection() {
		if (isConnecting())
			return;

		closing = false;

		ConnectionProvider provider;
		// Any other connection type returns before any handler or UI state is changed.
		switch (Settings.getConnectionType()) {
		case Settings.USE_COM_CONNECTION:
			if(Settings.getUseRxTx())
				provider = new SerialGnuIoProvider(Settings.getComPortName(), Settings.getBaudRate());
			else 
				provider = new SerialJavaxCommProvider(Settings.getComPortName(), Settings.getBaudRate());
			break;

		case Settings.USE_NET_CONNECTION:
			provider = new SocketProvider(Settings.getServerAddress(), Settings.getServerPort());
			break;

		default:
			return;
		}
		protocol = new ProtocolHandler(provider,Settings.getBaudRate());
		protocol.addConnectionListener(this);

		protocol.addCapabilityHandler(internal);
		protocol.addCapabilityHandler(video);
		protocol.addCapabilityHandler(transfer);

		canvasKeyboard.setInternal(internal);
		canvasKeyboard.setVideo(video);

		// Disabling the main toolbar stops Connect and Settings from being used while the attempt
		// is running.
		canvasKeyboard.setOfflineMode(KeyboardCanvas.MODE_CONNECTING);
		mainToolbar.setEnabled(false);

		connectionThread = new Thread(new Runnable() {
			public void run() {
				// setup runs only if connect succeeds; the timeout setting is in seconds, so 5
				// becomes 5000 ms.
				final boolean connected = protocol.connect()
									   	  && protocol.setup(Settings.getTimeout()*1000);
				if (!connected)
					protocol.disconnect(true);
				else {
					// The IPC manager and timers start on this worker thread, before the UI
					// switches to online mode.
					ipcManager.start();
					startTimedUpdate();
				}

				// Widgets may only be touched on the display thread, so the result is posted
				// there.
				display.asyncExec(new Runnable() {
					public void run() {
						// A window close deferred while connecting is retried here, as the
						// disconnection thread does.
						if (closing)
							sShell.close();
						else if (connected)
							switchToConnected();
						else
							switchToDisconnected();
					}
				});
			}
		});
		connectionThread.setDaemon(true);
		connectionThread.start();
	}

	/**
	 * Has three paths. During a disconnect or a connection attempt, it interrupts that thread,
	 * forces a disconnect and switches the UI at once. Otherwise it stops the timers and IPC
	 * first, so no ping fires during shutdown, and then disconnects on a worker thread.
	 */
	final void stopConnection() {
		if (isDisconnecting()) {
			disconnectionThread.interrupt();
			disconnectionThread = null;
			protocol.disconnect(true);
			switchToDisconnected();
			return;
		}
		if (isConnecting()) {
			connectionThread.interrupt();
			connectionThread = null;
			protocol.disconnect(true);
			switchToDisconnected();
			return;
		}

		stopTimedUpdate();
		ipcManager.stop();
		canvasKeyboard.setOfflineMode(KeyboardCanvas.MODE_DISCONNECTING);
		robotToolbar.setEnabled(false);

		disconnectionThread = new Thread(new Runnable() {
			public void run() {
				// In sleep mode the robot is first told to go to sleep, and after the wait the
				// protocol is disconnected with true; otherwise it is disconnected with false.
				if (Settings.getSleepDisconnection()) {
					try {
						// write the sleep register, then give the robot 3 seconds before disconnecting
						internal.writeRegister(InternalModule.BRAIN, BrainRegister.POWER_MODE, new int[] { BrainData.GOTO_SLEEP });
						// Waits 3000 ms after writing the sleep register; an interruption from
						// stopConnection lands in the catch and the disconnect still follows.
						Thread.sleep(3000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					protocol.disconnect(true);
				} else
					protocol.disconnect(false);

				display.asyncExec(new Runnable() {
					public void run() {
						if (closing)
							sShell.close();
						else
							switchToDisconnected();
					}
				});
			}
		});
		disconnectionThread.setDaemon(true);
		disconnectionThread.start();
	}

	/**
	 * True only while the connect thread is alive; after it finishes or is aborted, this returns
	 * false.
	 */
	final boolean isConnecting() {
		if (connectionThread != null && connectionThread.isAlive())
			return true;

		return false;
	}

	final boolean isDisconnecting() {
		if (disconnectionThread != null && disconnectionThread.isAlive())
			return true;

		return false;
	}

	/**
	 * Schedules three tasks on one daemon timer, all repeating every period (the timeout in ms)
	 * but starting at 3, 8 and 5 seconds. The ping waits half a period; for example, a timeout of
	 * 10 gives a 10000 ms period and a 5000 ms ping wait.
	 */
	private void startTimedUpdate() {
		final int period = Settings.getTimeout() * 1000;

		timerSensor = new Timer(true);
		timerSensor.schedule(new TimerTask() {
			public void run() {
				System.out.println("updating temperature");
				canvasKeyboard.updateTemperature();
			}
		}, 3000, period);
		timerSensor.schedule(new TimerTask() {
			public void run() {
				System.out.println("updating batteries");
				canvasKeyboard.updateBatteries();
			}
		}, 8000, period);
		timerSensor.schedule(new TimerTask() {
			public void run() {				
				System.out.println("ping");
				if (!protocol.test(period / 2)){
					// A failed ping posts stopConnection to the UI thread, because the timer
					// thread must not change widgets.
					display.asyncExec(new Runnable() {
						public void run() {
							stopConnection();
						}
					});
				}
			}
		}, 5000, period);
		
	}

	/**
	 * Synchronized because it is called from the UI thread by stopConnection and from a protocol
	 * thread by onDisconnection.
	 */
	private synchronized void stopTimedUpdate() {
		if (timerSensor != null) {
			timerSensor.cancel();
			timerSensor = null;
		}
	}

	public void onConnection() {
		System.out.println("onConnection()");
	}

	/**
	 * During a user-started disconnect it does nothing, since that thread switches the UI itself;
	 * otherwise, for a link loss, it stops IPC and timers and posts the offline switch.
	 */
	public void onDisconnection() { // called from a background thread
		System.out.println("onDisconnection()");
		if (isDisconnecting())
			return;

		ipcManager.stop();
		stopTimedUpdate();

		display.asyncExec(new Runnable() {
			public void run() {
				switchToDisconnected();
			}
		});
	}

	/**
	 * The menu is built lazily for the current connection and appears under the Behaviors button,
	 * item 1 of the robot toolbar.
	 */
	final void showBehaviors() {
		if (menuBehavior == null)
			createBehaviorMenu();

		Rectangle rect = robotToolbar.getItem(1).getBounds();
		menuBehavior.setLocation(mainToolbar.toDisplay(rect.x, rect.y + rect.height));
		menuBehavior.setVisible(true);
	}

	private void createBehaviorMenu() {
		menuBehavior = new Menu(sShell);
		menuBehavior.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// Each time the menu opens, every item is refreshed with force set, under a busy
				// indicator.
				AsyncBusyIndicator.exec(display, new Runnable() {
					public void run() {
						for (int i = 0; i < Behaviors.BEHAVIOR_COUNT; i++)
							updateBehavior(i, true);
					}
				});
			}
		});

		for (int i = 0; i < Behaviors.BEHAVIOR_COUNT; i++) {
			behaviors[i] = new MenuItem(menuBehavior, SWT.CHECK);
			behaviors[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The index comes from the menu rather than the loop variable, which a
					// listener class cannot capture because it is not final.
					int i = menuBehavior.indexOf((MenuItem) e.widget);
					Behaviors.set(i, behaviors[i].getSelection(), internal);
				}
			});
		}
		// The initial fill passes force false, so Behaviors.get is called with a null handler
		// instead of the live one.
		for (int i = 0; i < Behaviors.BEHAVIOR_COUNT; i++)
			updateBehavior(i, false);
	}

	/**
	 * force decides whether Behaviors.get receives the internal handler. The widget update runs
	 * directly on the display thread and is otherwise posted, so callers on the busy-indicator
	 * worker thread are handled.
	 */
	final void updateBehavior(final int idx, boolean force) {
		final boolean val = Behaviors.get(idx, force ? internal : null);
		final String label = Behaviors.getLabel(idx, null);

		Runnable runnable = new Runnable() {
			public void run() {
				behaviors[idx].setSelection(val);
				behaviors[idx].setText(label);
			}
		};
		if (display.getThread() == Thread.currentThread())
			runnable.run();
		else
			display.asyncExec(runnable);
	}

	final void showSettings() {
		new OptionsDialog().open();
	}

	/**
	 * The status text names the COM port for serial connections and the server address otherwise;
	 * Record is enabled only with the advanced GUI and a non-empty capture path.
	 */
	private void switchToConnected() {
		statusLabel.setText(Locale.getFormattedString("gui.status.connected",
				new Object[] { Settings.getConnectionType() == Settings.USE_COM_CONNECTION ? Settings.getComPortName() : Settings.getServerAddress() }));
		statusLabel.setImage(imageOnline);

		canvasKeyboard.setOnlineMode();
		canvasKeyboard.setFocus();

		robotToolbar.setEnabled(true);
		robotToolbar.redraw();
		
		boolean hasCapture = (Settings.getAdvancedGui()&& Settings.getCaptureVideoPath().length()>0);
		toolRecord.setEnabled(hasCapture);

		StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
		coolbarLayout.topControl = robotToolbar;
		coolBar.layout(true);
	}

	/**
	 * The behavior menu is disposed so that showBehaviors builds a new one after the next
	 * connection.
	 */
	private void switchToDisconnected() {
		statusLabel.setText(Locale.getString("gui.status.disconnected"));
		statusLabel.setImage(imageOffline);

		canvasKeyboard.setOfflineMode(KeyboardCanvas.MODE_SPLASH);

		mainToolbar.setEnabled(true);
		mainToolbar.redraw();

		StackLayout coolbarLayout = (StackLayout)coolBar.getLayout();
		coolbarLayout.topControl = mainToolbar;
		coolBar.layout(true);
		coolBar.setFocus();

		if (menuBehavior != null)
			menuBehavior.dispose();
		menuBehavior = null;
	}

	final boolean isConnected() {
		if (protocol != null && protocol.isConnected())
			return true;

		return false;
	}
}
