/*
 * Builds and runs a modal SWT options dialog that reads the program's Settings into three tabbed
 * pages (connection, video, others), lets the user edit them and writes them back. open() creates
 * the whole widget tree through the create* methods, restores the saved window bounds, shows the
 * shell and then calls updateEnabled() and load() to fill the controls. save() copies every
 * control back into Settings, and the OK and Apply buttons both call it before closing. Closing
 * the shell by any path stores the window bounds and disposes the icon and tab colours. The serial
 * port list is rebuilt by fillComPortCombo() whenever the serial connection is chosen or the
 * alternative-library box is toggled.
 */
package allevo;

import communication.handler.video.VideoSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import allevo.connection.SerialGnuIoProvider;
import allevo.connection.SerialJavaxCommProvider;
import allevo.graphics.ExtendedImage;

/**
 * Holds all widgets as fields because load(), save() and the listeners read and write them after
 * the create* methods have built them; fields that are not private are also read by the anonymous
 * listener classes.
 */
public class OptionsDialog
{
	/**
	 * Modal top-level shell, created in createSShell(); stays null until open() has run.
	 */
	Shell sShell;
	private CTabFolder cTabFolder;
	private Composite pageConnection;
	
	Group groupCom;
	private Label labelComPort;
	private Combo comboComPort;
	private Label labelBaudRate;
	private Combo comboBaudRate;
	
	Button radioSerial;
	Button radioSocket;
	
	Group groupNet;
	private Label labelAddress;
	private Label labelPort;
	private Text textAddress;
	private Text textPort;
	
	private Button buttonOk;
	private Button checkRxTx;
	private Composite pageOthers;
	private Group groupUI;
	private Label labelLanguage;
	Combo comboLanguage;
	private Button checkAdvGui;
	private Group groupAdv;
	private Label labelIpcPort;
	private Text textIpcPort;
	private Button checkTenBuffers;
	private Composite lowerPanel;
	private Button buttonApply;
	/**
	 * Status line in the lower panel; fillComPortCombo() shows a "getting ports" text here while
	 * the port list is being built and clears it afterwards.
	 */
	private CLabel message;
	private Label labelVideoSize;
	/**
	 * Chooses the video width; its selection listener snaps the value and writes the resulting
	 * size into labelVideoHeight.
	 */
	Scale scaleVideoWidth;
	/**
	 * Shows the snapped "width x height" text; it is only written by the scale listener.
	 */
	Label labelVideoHeight;
	private Button checkSmooth;
	private Composite pageVideo;
	private Group groupVideo;
	private Group groupCapture;
	private Label labelVidFile;
	Text textVidFile;
	private Button buttonVidBrowse;
	private Label labelFrameRate;
	private Spinner spinFrameRate;
	Button checkButtonText;
	private Button checkStandby;
	private Label labelTimeout;
	private Text textTimeout;
	
	/**
	 * Must be called before addShellListener, since that method uses sShell, which only exists
	 * once createSShell() has run here.
	 */
	public void open()
	{		
		createSShell();
		// Stored bounds replace the default 205 x 300 size only when Settings returns some;
		// otherwise the size set in createSShell() stays.
		Rectangle rect = Settings.loadWindowBounds("options");
		if (rect != null)
			sShell.setBounds(rect);
		// The shell is shown before updateEnabled() and load(), so a slow serial port scan started
		// by load() runs with the dialog already visible.
		sShell.open();
		updateEnabled();
		load();
	}

	/**
	 * Passes the listener straight to the shell, for example so a caller can react when the dialog
	 * closes.
	 */
	public void addShellListener(ShellListener listener)
	{
		sShell.addShellListener(listener);
	}
	
	/**
	 * Disables controls according to which serial libraries Settings reports, and never enables
	 * anything again; with neither library the serial radio and its group are turned off, with
	 * exactly one of them only the library-choice box is turned off.
	 */
	private void updateEnabled()
	{
		if (!Settings.hasJavaCommApi && !Settings.hasGnuCommApi)
		{
			radioSerial.setEnabled(false);
			groupCom.setEnabled(false);
		}
		else if (!Settings.hasJavaCommApi || !Settings.hasGnuCommApi)
		{
			// Reached only when exactly one library is present, because the first branch already
			// handled the case where both are missing.
			checkRxTx.setEnabled(false);
		}
	}
	
	/**
	 * Copies every stored setting into its control, then selects the connection radio and enables
	 * or disables the matching group; must run after createSShell() has built all widgets.
	 */
	private void load()
	{
		checkRxTx.setSelection(Settings.getUseRxTx());
		comboComPort.setText(Settings.getComPortName());
		comboBaudRate.setText(String.valueOf(Settings.getBaudRate()));
		
		textAddress.setText(Settings.getServerAddress());
		textPort.setText(String.valueOf(Settings.getServerPort()));

		// The combo position is used as the locale index here, and save() maps the position back
		// the same way, so the order of the combo items has to match the indices Locale uses.
		comboLanguage.select(Locale.indexFromLocale(Settings.getLocale()));
		checkButtonText.setSelection(Settings.getShowToolbarText());
		checkAdvGui.setSelection(Settings.getAdvancedGui());

		scaleVideoWidth.setSelection(Settings.getVideoWidth());
		// Setting the selection in code does not fire a Selection event in SWT, so the event is
		// sent by hand to snap the value and fill labelVideoHeight.
		scaleVideoWidth.notifyListeners(SWT.Selection, new Event());
		checkSmooth.setSelection(Settings.getSmoothResize());
		
		textVidFile.setText(Settings.getCaptureVideoPath());
		spinFrameRate.setSelection(Settings.getCaptureFrameRate());
		
		textIpcPort.setText(String.valueOf(Settings.getIpcPort()));
		checkTenBuffers.setSelection(Settings.getUseLargeBuffers());
		checkStandby.setSelection(Settings.getSleepDisconnection());
		textTimeout.setText(String.valueOf(Settings.getTimeout()));
		
		// Forces the pending repaints so the loaded values are drawn before fillComPortCombo() can
		// block the UI thread in the serial case below.
		sShell.update();
		
		// Any other connection type leaves both radios unselected and both groups enabled.
		switch(Settings.getConnectionType())
		{
			case Settings.USE_COM_CONNECTION:
				radioSerial.setSelection(true);
				groupNet.setEnabled(false);
				fillComPortCombo();
				break;
			case Settings.USE_NET_CONNECTION:
				radioSocket.setSelection(true);
				groupCom.setEnabled(false);
				break;
		}
	}

	/**
	 * Writes each control back into Settings in turn; if a port, timeout or baud text is not a
	 * whole number, Integer.valueOf throws NumberFormatException and the settings written before
	 * that point stay changed.
	 */
	final void save()
	{
		// If neither radio is selected, the stored connection type is left as it was.
		if (radioSerial.getSelection()) Settings.setConnectionType(Settings.USE_COM_CONNECTION);
		if (radioSocket.getSelection()) Settings.setConnectionType(Settings.USE_NET_CONNECTION);
		Settings.setComPortName(comboComPort.getText());
		Settings.setBaudRate(Integer.valueOf(comboBaudRate.getText()));
		Settings.setUseRxTx(checkRxTx.getSelection());
		
		Settings.setServerAddress(textAddress.getText());
		Settings.setServerPort(Integer.valueOf(textPort.getText()));
		
		// indexOf of the displayed text is -1 when the user typed a name that is not among the
		// items, since the combo is editable (DROP_DOWN).
		Settings.setLocale(Locale.localeFromIndex(comboLanguage.indexOf(comboLanguage.getText())));
		Settings.setShowToolbarText(checkButtonText.getSelection());
		Settings.setAdvancedGui(checkAdvGui.getSelection());
		
		Settings.setVideoWidth(scaleVideoWidth.getSelection());
		Settings.setSmoothResize(checkSmooth.getSelection());
		
		Settings.setCaptureVideoPath(textVidFile.getText());
		Settings.setCaptureFrameRate(spinFrameRate.getSelection());
		
		Settings.setIpcPort(Integer.valueOf(textIpcPort.getText()));
		Settings.setUseLargeBuffers(checkTenBuffers.getSelection());
		Settings.setSleepDisconnection(checkStandby.getSelection());
		Settings.setTimeout(Integer.valueOf(textTimeout.getText()));
	}
	
	/**
	 * Builds the shell and all its pages, then derives a minimum size large enough that no tab
	 * page is clipped.
	 */
	private void createSShell()
	{
		Display display = Display.getCurrent();
		// APPLICATION_MODAL blocks input to the program's other windows while the dialog is open.
		sShell = new Shell(SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
        
		// Escape closes the dialog without calling save(); the close still goes through the shell
		// listener below, so the bounds are stored.
		sShell.addTraverseListener(new TraverseListener()
        {
            public void keyTraversed(TraverseEvent e)
            {
                if (e.detail == SWT.TRAVERSE_ESCAPE)
                    sShell.close();
            }
        });
        
		// Runs on every close path (Escape, title bar, OK, Apply), which makes it the one place
		// where the bounds are saved and the resources are released.
		sShell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				Rectangle rect = sShell.getBounds();
				Settings.saveWindowBounds("options", rect);
				// The icon and the tab colours made in open go with the dialog.
				sShell.getImage().dispose();
				cTabFolder.getSelectionBackground().dispose();
				cTabFolder.getSelectionForeground().dispose();
			}
		});
		
		sShell.setText(Locale.getString("options.title"));
		sShell.setImage(ExtendedImage.loadImage("/options.ico"));
		sShell.setLayout(new GridLayout());
		// Provisional size only; open() may replace it with the stored bounds.
		sShell.setSize(new Point(205, 300));
		
		createCTabFolder();
		createLowerPanel();
		// The layout has to run before measuring, because the shell and tab folder sizes read
		// below come from it.
		sShell.layout();
		
		// Minimum size is the largest tab page plus the surrounding trim
		int w = 0, h = 0;
		// Finds the widest and tallest natural size over all tab pages, each measured on its own.
		Rectangle rect = cTabFolder.getClientArea();
		CTabItem[] items = cTabFolder.getItems();
		for (int i = 0; i < items.length; i++)
		{
			Point point = items[i].getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (point.x > w) w = point.x;
			if (point.y > h) h = point.y;
		}
		
		// Adds the tab folder's own trim (tabs and border) to that largest page size.
		rect = cTabFolder.computeTrim(0, 0, w, h);
		Point outer = sShell.getSize();
		Point inner = cTabFolder.getSize();
		// Keeps the shell's margin around the folder: for example, shell 205 x 300, folder 195 x
		// 240 and trimmed page 300 x 260 give a minimum of 310 x 320.
		sShell.setMinimumSize(new Point(outer.x - inner.x + rect.width,
			outer.y - inner.y + rect.height));
	}
	
	/**
	 * Creates the bottom row: a status label that takes the spare width, then Apply and OK buttons
	 * of 80 pixels each in a three-column grid.
	 */
	private void createLowerPanel()
	{
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.CENTER;
		
		lowerPanel = new Composite(sShell, SWT.NONE);
		lowerPanel.setLayoutData(gridData);

		// Three columns so that the label and both buttons share one row; zero margins align the
		// row with the tab folder above.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		lowerPanel.setLayout(gridLayout);
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		
		message = new CLabel(lowerPanel, SWT.LEFT);
		message.setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		
		buttonApply = new Button(lowerPanel, SWT.NONE);
		buttonApply.setText(Locale.getString("options.button.apply"));
		buttonApply.setLayoutData(gridData);
		// Apply stores the values in Settings and closes, but unlike OK it does not call
		// Settings.saveOptions.
		buttonApply.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				save();
				sShell.close();
			}
		});
		
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 80;
		gridData.verticalAlignment = GridData.CENTER;
		
		buttonOk = new Button(lowerPanel, SWT.NONE);
		buttonOk.setText(Locale.getString("options.button.ok"));
		buttonOk.setLayoutData(gridData);
		buttonOk.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// The options are written before close, so that the close listener adds the bounds
				// to the file instead of saveOptions overwriting them.
				save();
				Settings.saveOptions();
				sShell.close();
			}
		});
		
		// Enter in the dialog activates OK, so it also saves and closes.
		sShell.setDefaultButton(buttonOk);
	}
	
	/**
	 * Creates the tab folder and its three pages; each page Composite is built first and then
	 * attached to a CTabItem, and the item order fixes the tab order.
	 */
	private void createCTabFolder()
	{
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		
		cTabFolder = new CTabFolder(sShell, SWT.BORDER | SWT.MULTI);
		// These two colours are created here and disposed only in the shell close listener.
		cTabFolder.setSelectionBackground(new Color(Display.getCurrent(), 130, 150, 255));
		cTabFolder.setSelectionForeground(new Color(Display.getCurrent(), 255, 255, 255));
		cTabFolder.setSimple(false);
		cTabFolder.setTabHeight(20);
		cTabFolder.setLayoutData(gridData);
		
		createPageConnection();
		CTabItem cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.connection"));
		cTabItem.setControl(pageConnection);
		
		createPageVideo();
		cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.video"));
		cTabItem.setControl(pageVideo);
		
		createPageOthers();
		cTabItem = new CTabItem(cTabFolder, SWT.NONE);
		cTabItem.setText(Locale.getString("options.tab.others"));
		cTabItem.setControl(pageOthers);
	}
	
	/**
	 * Video page: one column with the video display group above the capture group.
	 */
	private void createPageVideo()
	{
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 1;
		gridLayout1.marginHeight = 10;
		gridLayout1.verticalSpacing = 10;
		gridLayout1.makeColumnsEqualWidth = false;
		gridLayout1.marginWidth = 10;
		
		pageVideo = new Composite(cTabFolder, SWT.NONE);
		pageVideo.setLayout(gridLayout1);

		createGroupVideo();
		createGroupCapture();
	}

	/**
	 * Capture group: a file field with a browse button on one row, and a frame rate spinner below
	 * them inside a nested two-column composite.
	 */
	private void createGroupCapture()
	{
		GridData gridData31 = new GridData();
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		
		groupCapture = new Group(pageVideo, SWT.NONE);
		groupCapture.setText(Locale.getString("options.group.capture"));
		groupCapture.setLayoutData(gridData31);
		groupCapture.setLayout(gridLayout);
		
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.heightHint = -1;
		gridData1.verticalAlignment = GridData.CENTER;
		gridData1.horizontalSpan = 2;
		
		labelVidFile = new Label(groupCapture, SWT.NONE);
		labelVidFile.setText(Locale.getString("options.label.videofile"));
		labelVidFile.setLayoutData(gridData1);
		
		GridData gridData8 = new GridData();
		gridData8.horizontalAlignment = GridData.FILL;
		gridData8.heightHint = 14;
		gridData8.grabExcessHorizontalSpace = true;
		gridData8.verticalAlignment = GridData.FILL;
		
		textVidFile = new Text(groupCapture, SWT.BORDER);
		textVidFile.setLayoutData(gridData8);
		
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.widthHint = 30;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.FILL;
		
		buttonVidBrowse = new Button(groupCapture, SWT.PUSH);
		buttonVidBrowse.setText("...");
		buttonVidBrowse.setLayoutData(gridData4);
		// Opens a save dialog limited to AVI files and starting in the folder of the current path.
		buttonVidBrowse.addSelectionListener(new SelectionAdapter()
		{
			// Extension and display-name arrays are matched by position.
			final String[] fltExt = new String[]{ "*.avi" };
			final String[] fltName = new String[]{ "AVI File (*.avi)" };
			
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog dlg = new FileDialog(sShell, SWT.SAVE);
				dlg.setFilterExtensions(fltExt);
				dlg.setFilterNames(fltName);
				
				String name = textVidFile.getText();
				// With an empty field the dialog starts in its default folder.
				if (name != null && !name.equals(""))
				{
					File file = new File(name);
					// A path naming an existing directory is used as it is; any other path,
					// including a file not yet created, starts in its parent folder.
					dlg.setFilterPath(file.isDirectory() ? file.getPath() : file.getParent());
				}
				
				// open() returns null when the user cancels, which leaves the field unchanged.
				name = dlg.open();
				if (name == null)
					return;
				
				textVidFile.setText(name);
			}
		});
		
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.heightHint = -1;
		gridData6.verticalAlignment = GridData.FILL;
		gridData6.horizontalSpan = 2;
		
		Composite sub = new Composite(groupCapture, SWT.NONE);
		sub.setLayoutData(gridData6);
		sub.setLayout(new GridLayout(2, false));
		
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.heightHint = -1;
		gridData2.verticalAlignment = GridData.CENTER;
		
		labelFrameRate = new Label(sub, SWT.NONE);
		labelFrameRate.setText(Locale.getString("options.label.framerate"));
		labelFrameRate.setLayoutData(gridData2);
		
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.heightHint = -1;
		gridData5.verticalAlignment = GridData.CENTER;
		gridData5.widthHint = 30;
		
		spinFrameRate = new Spinner(sub, SWT.BORDER);
		// Selection 3, range 1 to 30, no decimal digits, step 1 and page step 1.
		spinFrameRate.setValues(3, 1, 30, 0, 1, 1);
		spinFrameRate.setLayoutData(gridData5);
	}

	/**
	 * Video group: the advanced GUI box, the width scale with its size label, and the smooth
	 * resize box.
	 */
	private void createGroupVideo()
	{
		GridData gridData31 = new GridData();
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		
		groupVideo = new Group(pageVideo, SWT.NONE);
		groupVideo.setText(Locale.getString("options.group.video"));
		groupVideo.setLayoutData(gridData31);
		groupVideo.setLayout(gridLayout);

		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.CENTER;
		gridData4.horizontalSpan = 2;

		checkAdvGui = new Button(groupVideo, SWT.CHECK);
		checkAdvGui.setText(Locale.getString("options.label.advgui"));
		checkAdvGui.setLayoutData(gridData4);

		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.heightHint = -1;
		gridData2.verticalAlignment = GridData.CENTER;
		gridData2.horizontalSpan = 2;
		
		labelVideoSize = new Label(groupVideo, SWT.NONE);
		labelVideoSize.setText(Locale.getString("options.label.videosize"));
		labelVideoSize.setLayoutData(gridData2);
		
		GridData gridData9 = new GridData();
		gridData9.horizontalAlignment = GridData.FILL;
		gridData9.grabExcessHorizontalSpace = true;
		gridData9.verticalAlignment = GridData.FILL;
		
		scaleVideoWidth = new Scale(groupVideo, SWT.HORIZONTAL);
		scaleVideoWidth.setLayoutData(gridData9);
		// The lower bound of 80 is a multiple of 8, so it survives the snapping in the listener
		// below.
		scaleVideoWidth.setMinimum(80);
		scaleVideoWidth.setMaximum(VideoSettings.WIDTH_MAX);
		scaleVideoWidth.setIncrement(8);
		scaleVideoWidth.setPageIncrement(8);
		// Setting the selection from inside this listener does not fire another Selection event,
		// so the snap cannot recurse.
		scaleVideoWidth.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Snap the width to a multiple of 8 and show the matching 4:3 size
				int width = (scaleVideoWidth.getSelection() + 4) / 8 * 8;
				// For example a raw value of 83 gives (83 + 4) / 8 * 8 = 80 and 85 gives 88, so
				// values round to the nearest multiple of 8.
				if (scaleVideoWidth.getSelection() != width) 
					scaleVideoWidth.setSelection(width);
				// Dividing by 8 first keeps the 4:3 height exact; a width of 320 gives 320 / 8 * 6
				// = 240 and 88 gives 66.
				int height = width / 8 * 6;
				labelVideoHeight.setText(width + " x " + height);
			}
		});
		
		GridData gridData8 = new GridData();
		gridData8.horizontalAlignment = GridData.FILL;
		gridData8.widthHint = 80;
		gridData8.verticalAlignment = GridData.CENTER;
		
		labelVideoHeight = new Label(groupVideo, SWT.NONE);
		labelVideoHeight.setLayoutData(gridData8);
		
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = GridData.FILL;
		gridData7.heightHint = -1;
		gridData7.verticalAlignment = GridData.CENTER;
		gridData7.horizontalSpan = 2;
		
		checkSmooth = new Button(groupVideo, SWT.CHECK);
		checkSmooth.setText(Locale.getString("options.label.smooth"));
		checkSmooth.setLayoutData(gridData7);
	}

	/**
	 * Others page: the interface group above the advanced group in one column.
	 */
	private void createPageOthers()
	{
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 1;
		gridLayout1.marginHeight = 10;
		gridLayout1.verticalSpacing = 10;
		gridLayout1.makeColumnsEqualWidth = false;
		gridLayout1.marginWidth = 10;
		
		pageOthers = new Composite(cTabFolder, SWT.NONE);
		pageOthers.setLayout(gridLayout1);
		
		createGroupUI();
		createGroupAdvanced();
	}
	
	/**
	 * Interface group: language label and combo on one row, then the toolbar-text box across both
	 * columns.
	 */
	private void createGroupUI()
	{
		GridData gridData31 = new GridData();
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		
		groupUI = new Group(pageOthers, SWT.NONE);
		groupUI.setText(Locale.getString("options.group.interface"));
		groupUI.setLayoutData(gridData31);
		groupUI.setLayout(gridLayout);
		
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.heightHint = -1;
		gridData1.verticalAlignment = GridData.CENTER;
		
		labelLanguage = new Label(groupUI, SWT.NONE);
		labelLanguage.setText(Locale.getString("options.label.lang"));
		labelLanguage.setLayoutData(gridData1);
		
		createComboLanguage();
		
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.CENTER;
		gridData4.horizontalSpan = 2;
		
		checkButtonText = new Button(groupUI, SWT.CHECK);
		checkButtonText.setText(Locale.getString("options.label.buttontext"));
		checkButtonText.setLayoutData(gridData4);
		checkButtonText.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// A restart is flagged only while the box or the language differs from the stored
				// value, so toggling back clears the flag again unless the language changed.
				if (checkButtonText.getSelection() != Settings.getShowToolbarText()
						|| comboLanguage.indexOf(comboLanguage.getText()) != Locale.indexFromLocale(Settings.getLocale()))
					AlleVo.restart = true;
				else
					AlleVo.restart = false;
			}
		});
	}
	
	/**
	 * Fills the language combo from Locale and flags a restart when the choice departs from the
	 * stored settings; the toolbar-text box keeps the same flag in step with this one.
	 */
	private void createComboLanguage()
	{
		GridData gridData3 = new GridData();
		gridData3.widthHint = 80;
		
		comboLanguage = new Combo(groupUI, SWT.DROP_DOWN);
		comboLanguage.setLayoutData(gridData3);
		// Raw list filled by Locale; each entry is cast to String below.
		ArrayList list = new ArrayList();
		Locale.retrieveLocaleNames(list);
		for (int i = 0; i < list.size(); i++)
		{
			String name = (String)list.get(i);
			// Capitalises only the first character, so "english" is shown as "English"; the item
			// order stays the list order, which load() and save() use as the locale index.
			comboLanguage.add(name.toUpperCase().charAt(0) + name.substring(1));
		}
		
		comboLanguage.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// A restart is flagged only while the chosen language differs from the stored
				// locale's index, or the toolbar-text box from its stored value.
				if (comboLanguage.indexOf(comboLanguage.getText()) != Locale.indexFromLocale(Settings.getLocale())
						|| checkButtonText.getSelection() != Settings.getShowToolbarText())
					AlleVo.restart = true;
				else
					AlleVo.restart = false;
			}
		});
	}

	/**
	 * Advanced group: one column holding, in order, the standby box, the timeout label and field,
	 * the large-buffer box, and the IPC port label and field.
	 */
	private void createGroupAdvanced()
	{
		GridData gridData31 = new GridData();
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		
		groupAdv = new Group(pageOthers, SWT.NONE);
		groupAdv.setText(Locale.getString("options.group.advanced"));
		groupAdv.setLayoutData(gridData31);
		groupAdv.setLayout(gridLayout);
		
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.heightHint = -1;
		gridData2.verticalAlignment = GridData.CENTER;
		
		checkStandby = new Button(groupAdv, SWT.CHECK);
		checkStandby.setText(Locale.getString("options.label.sleepdisconn"));
		checkStandby.setLayoutData(gridData2);
		
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.heightHint = -1;
		gridData5.verticalAlignment = GridData.CENTER;
		
		labelTimeout = new Label(groupAdv, SWT.NONE);
		labelTimeout.setText(Locale.getString("options.label.timeout"));
		labelTimeout.setLayoutData(gridData5);
		
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.BEGINNING;
		gridData6.widthHint = 50;
		gridData6.verticalAlignment = GridData.FILL;
		
		textTimeout = new Text(groupAdv, SWT.BORDER);
		textTimeout.setLayoutData(gridData6);

		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.CENTER;
		
		checkTenBuffers = new Button(groupAdv, SWT.CHECK);
		checkTenBuffers.setText(Locale.getString("options.label.tenbuffers"));
		checkTenBuffers.setLayoutData(gridData4);
		
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = GridData.FILL;
		gridData7.heightHint = -1;
		gridData7.verticalAlignment = GridData.CENTER;
		
		labelIpcPort = new Label(groupAdv, SWT.NONE);
		labelIpcPort.setText(Locale.getString("options.label.ipcport"));
		labelIpcPort.setLayoutData(gridData7);
		
		GridData gridData9 = new GridData();
		gridData9.horizontalAlignment = GridData.BEGINNING;
		gridData9.widthHint = 50;
		gridData9.verticalAlignment = GridData.FILL;
		
		textIpcPort = new Text(groupAdv, SWT.BORDER);
		textIpcPort.setLayoutData(gridData9);
	}
	
	/**
	 * Connection page: a serial radio over the serial group, then a socket radio over the network
	 * group; the radio listeners switch which group is enabled.
	 */
	private void createPageConnection()
	{
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 1;
		gridLayout1.marginHeight = 10;
		gridLayout1.verticalSpacing = 10;
		gridLayout1.makeColumnsEqualWidth = false;
		gridLayout1.marginWidth = 10;
		
		pageConnection = new Composite(cTabFolder, SWT.NONE);
		pageConnection.setLayout(gridLayout1);
		
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.verticalAlignment = GridData.CENTER;
		
		radioSerial = new Button(pageConnection, SWT.RADIO);
		radioSerial.setText(Locale.getString("options.label.serial"));
		radioSerial.setLayoutData(gridData4);
		
		createGroupCom();
		
		GridData gridData5 = new GridData();
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.verticalAlignment = GridData.CENTER;
		
		radioSocket = new Button(pageConnection, SWT.RADIO);
		radioSocket.setText(Locale.getString("options.label.socket"));
		radioSocket.setLayoutData(gridData5);
		
		createGroupNet();
		
		// Choosing serial enables its group, disables the network group and rescans the ports; the
		// check is needed because a radio also fires when it loses its selection.
		radioSerial.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (radioSerial.getSelection())
				{
					groupCom.setEnabled(true);
					groupNet.setEnabled(false);
					fillComPortCombo();
				}
			}
		});
		
		// Choosing socket only swaps the enabled groups; no port scan is needed.
		radioSocket.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (radioSocket.getSelection())
				{
					groupCom.setEnabled(false);
					groupNet.setEnabled(true);
				}
			}
		});
	}
	
	/**
	 * Serial group: labels on the first row and the port and baud combos under them, then the
	 * library-choice box across both columns.
	 */
	private void createGroupCom()
	{
		GridData gridData31 = new GridData();
		gridData31.horizontalIndent = 15;
		gridData31.verticalAlignment = GridData.CENTER;
		gridData31.grabExcessHorizontalSpace = true;
		gridData31.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 10;
		gridLayout.makeColumnsEqualWidth = false;
		
		groupCom = new Group(pageConnection, SWT.NONE);
		groupCom.setText(Locale.getString("options.group.serial"));
		groupCom.setLayoutData(gridData31);
		groupCom.setLayout(gridLayout);
		
		GridData gridData1 = new GridData();
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.heightHint = -1;
		gridData1.verticalAlignment = GridData.CENTER;
		
		labelComPort = new Label(groupCom, SWT.NONE);
		labelComPort.setText(Locale.getString("options.label.comport"));
		labelComPort.setLayoutData(gridData1);
		
		GridData gridData2 = new GridData();
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.heightHint = -1;
		gridData2.verticalAlignment = GridData.CENTER;
		
		labelBaudRate = new Label(groupCom, SWT.NONE);
		labelBaudRate.setText(Locale.getString("options.label.baudrate"));
		labelBaudRate.setLayoutData(gridData2);
		
		// The combos are created after both labels, so in the two-column grid each combo sits
		// under its label.
		createComboComPort();
		createComboBaudRate();
		
		GridData gridData4 = new GridData();
		gridData4.horizontalAlignment = GridData.FILL;
		gridData4.heightHint = -1;
		gridData4.verticalAlignment = GridData.CENTER;
		gridData4.horizontalSpan = 2;
		
		checkRxTx = new Button(groupCom, SWT.CHECK);
		checkRxTx.setText(Locale.getString("options.label.alternativelib"));
		checkRxTx.setLayoutData(gridData4);
		// The two libraries can report different ports, so toggling the box rebuilds the list from
		// the newly chosen one.
		checkRxTx.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				fillComPortCombo();
			}
		});
	}
	
	/**
	 * Empties the port combo and refills it, sorted, from the library chosen by checkRxTx; it runs
	 * on the UI thread and blocks it while the ports are listed.
	 */
	final void fillComPortCombo()
	{
		int count = comboComPort.getItemCount();
		// The guard skips the removal when the list is already empty, since count - 1 would then
		// be -1.
		if (count > 0)
			comboComPort.remove(0, count - 1);
		
		// update() paints the message at once, because the UI thread is busy until the scan below
		// ends.
		message.setText(Locale.getString("options.label.gettingports"));
		message.update();

		// Read into a final local so the anonymous Runnable can use it.
		final boolean alt = checkRxTx.getSelection();
		// showWhile runs the Runnable at once on this thread with a busy cursor, so the combo is
		// filled by the time this method returns.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			public void run()
			{
				// The flag selects the alternative library when set and the javax.comm provider
				// otherwise.
				Enumeration iter = alt ? SerialGnuIoProvider.getPortList() : SerialJavaxCommProvider.getPortList();
				ArrayList list = Collections.list(iter);
				// Sort by name prefix, then numerically by the trailing number
				Collections.sort(list, new Comparator()
				{
					// Splits a name into a non-digit prefix and its trailing digits; matches()
					// requires the whole name to fit.
					Pattern p = Pattern.compile("(\\D*)(\\d+)");
					
					public int compare(Object arg0, Object arg1)
					{
						Matcher m0 = p.matcher((String)arg0);
						Matcher m1 = p.matcher((String)arg1);
						// Names without trailing digits, such as "LPT", fall back to a plain
						// case-insensitive comparison.
						if (!m0.matches() || !m1.matches())
							return ((String)arg0).compareToIgnoreCase((String)arg1);
						
						// Prefixes are compared first, case-insensitively, so "com3" and "COM3"
						// count as equal.
						int ret = m0.group(1).compareToIgnoreCase(m1.group(1));
						if (ret != 0)
							return ret;
						
						// Numeric comparison puts "COM2" before "COM10", which a text comparison
						// would reverse.
						ret = Integer.parseInt(m0.group(2)) - Integer.parseInt(m1.group(2));
						return ret < 0 ? -1 : (ret > 0 ? 1 : 0);
					}
				});
				
				// The sorted names are added to the combo in order; the entries are cast to
				// String, which is what the comparator expects.
				String[] ports = (String[])list.toArray(new String[list.size()]);
				for (int i = 0; i < ports.length; i++)
					comboComPort.add(ports[i]);
				
				// Clears the status text; setEnabled(true) leaves the shell enabled after the
				// scan.
				message.setText(null);
				sShell.setEnabled(true);
			}
		});
	}
	
	/**
	 * Editable port combo, so the user can also type a port that was not found.
	 */
	private void createComboComPort()
	{
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalIndent = 0;
		gridData.heightHint = 14;
		gridData.widthHint = 80;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		
		comboComPort = new Combo(groupCom, SWT.NONE);
		comboComPort.setLayoutData(gridData);
	}
	
	/**
	 * Editable baud combo with common rates; any other number can be typed, and save() parses
	 * whatever text is shown.
	 */
	private void createComboBaudRate()
	{
		GridData gridData3 = new GridData();
		gridData3.widthHint = 80;
		
		comboBaudRate = new Combo(groupCom, SWT.NONE);
		comboBaudRate.setLayoutData(gridData3);
		// Items are added as decimal strings so that load() can set the stored rate as text and
		// save() can parse it back.
		comboBaudRate.add("9600");
		comboBaudRate.add("57600");
		comboBaudRate.add("115200");
		comboBaudRate.add("230400");
	}
	
	/**
	 * Network group: address and port labels on the first row, the wide address field and the
	 * 50-pixel port field under them.
	 */
	private void createGroupNet()
	{
		GridData gridData10 = new GridData();
		gridData10.horizontalIndent = 15;
		gridData10.verticalAlignment = GridData.CENTER;
		gridData10.grabExcessHorizontalSpace = true;
		gridData10.horizontalAlignment = GridData.FILL;
		
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.horizontalSpacing = 10;
		gridLayout2.marginHeight = 10;
		gridLayout2.marginWidth = 15;
		gridLayout2.numColumns = 2;
		gridLayout2.makeColumnsEqualWidth = false;

		groupNet = new Group(pageConnection, SWT.NONE);
		groupNet.setText(Locale.getString("options.group.socket"));
		groupNet.setLayoutData(gridData10);
		groupNet.setLayout(gridLayout2);
		
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.heightHint = -1;
		gridData6.verticalAlignment = GridData.CENTER;
		
		labelAddress = new Label(groupNet, SWT.NONE);
		labelAddress.setText(Locale.getString("options.label.address"));
		labelAddress.setLayoutData(gridData6);
		
		GridData gridData7 = new GridData();
		gridData7.horizontalAlignment = GridData.FILL;
		gridData7.heightHint = -1;
		gridData7.verticalAlignment = GridData.CENTER;
		
		labelPort = new Label(groupNet, SWT.NONE);
		labelPort.setText(Locale.getString("options.label.port"));
		labelPort.setLayoutData(gridData7);
		
		GridData gridData8 = new GridData();
		gridData8.horizontalAlignment = GridData.FILL;
		gridData8.heightHint = 14;
		gridData8.horizontalIndent = 0;
		gridData8.widthHint = 80;
		gridData8.grabExcessHorizontalSpace = true;
		gridData8.verticalAlignment = GridData.FILL;

		textAddress = new Text(groupNet, SWT.BORDER);
		textAddress.setLayoutData(gridData8);
		
		GridData gridData9 = new GridData();
		gridData9.horizontalAlignment = GridData.FILL;
		gridData9.widthHint = 50;
		gridData9.verticalAlignment = GridData.FILL;
		
		textPort = new Text(groupNet, SWT.BORDER);
		textPort.setLayoutData(gridData9);
	}
}
