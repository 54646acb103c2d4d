/*
 * Pulls 16-bit pixel buffers from a VideoHandler on its own thread, converts them into one 24-bit
 * RGB frame, and passes each completed frame to the keyboard canvas and, while a file is open, to
 * an AVI writer. The expected order is configure, then connect, then disconnect. connect allocates
 * rgbFrame before starting the thread because run reads its length. The capture methods open,
 * pause, resume and close the AVI file, and the loop closes it whenever it ends.
 */
package allevo.wrappers;

import communication.handler.video.VideoHandler;
import communication.handler.video.VideoSettings;

import java.io.File;
import java.text.MessageFormat;

import allevo.KeyboardCanvas;
import allevo.Settings;
import allevo.graphics.AVIWriter;
import allevo.graphics.ExtendedImage;

public class VideoWrapper implements Runnable
{

  private KeyboardCanvas keyboard;
  private VideoHandler video;
  
  private boolean connected;
  private byte[] rgbFrame;
  private Thread t;
  private AVIWriter aviwriter;
  private int captureNum;

  public VideoWrapper(VideoHandler vh, KeyboardCanvas kc)
  {
    this.video = vh;
    this.keyboard = kc;
    aviwriter = new AVIWriter();
    captureNum = 0;
  }

  /** initialize video file 
   *  create the file and start recording
   */
  public boolean initVideoFile()
  {
    String filename = Settings.getCaptureVideoPath();
    if(filename.length()==0)
      return false;
    
    // Capture to new file 
    if (filename.indexOf("$") >= 0) 
    {
      // The first $ becomes a three-digit counter. For example, cap$.avi tries cap001.avi,
      // cap002.avi and so on until a name is free; captureNum persists, so later captures continue
      // numbering.
      String format = filename.replaceFirst("[$]", "{0,number,000}");
      do 
      {
        captureNum++;
        filename = MessageFormat.format(format, new Integer(captureNum));
      } while (new File(filename).exists());
    }
    System.out.println("Capture video to: "+filename);
    // Create
    try
    {
      aviwriter.open(filename, Settings.getVideoWidth(), 
                               Settings.getVideoHeight(), 
                               Settings.getCaptureFrameRate());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      aviwriter.close();
      System.out.println("Video capture failed");
      return false;
    }
    // start recording immediately
    aviwriter.start();
    System.out.println("Video capture started");
    return true;
  }

  /** finish video capture */
  public void exitVideoFile()
  {
    aviwriter.stop();
    aviwriter.close();
    System.out.println("Video capture stopped");
  }

  /** restart paused video capture */
  public boolean startVideoFile()
  {
      // Resuming needs a file already opened by initVideoFile; otherwise false is returned.
      if (!aviwriter.isOpen()) return false;
      aviwriter.start();
      System.out.println("Video capture resumed");
      return true;
  }

  /** pause video capture */
  public void stopVideoFile()
  {
    aviwriter.stop();
    System.out.println("Video capture paused");
  }

  /** toggle capture on/off */
  public void toggleVideoFile()
  {
    if(aviwriter.isRunning())
    {
      stopVideoFile();
    }
    else
    {
      startVideoFile();
    }
  }

  public int getFrameHeight()
  {
    return video.getFrameHeight();
  }
  public int getFrameWidth()
  {
    return video.getFrameWidth();
  } 
  
  public void configure()
  {
    int pixelFormat = Settings.getSmoothResize() ? VideoSettings.FMT_RGB656_SMOOTH : VideoSettings.FMT_RGB656;
    // in frames/sec
    int frameRate = 2;
    try
    {
      video.configureVideo(Settings.getVideoWidth(), Settings.getVideoHeight(), pixelFormat, frameRate);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void connect()
  {
    int frames = Settings.getUseLargeBuffers() ? 6 : 1;
    // Two bytes per pixel times the width times the frame count; for example, width 320 with large
    // buffers gives 320*2*6 = 3840 bytes.
    int bufferSize = Settings.getVideoWidth()*2*frames;
    // allocate buffers for image conversion
    rgbFrame = new byte[video.getFrameWidth()*video.getFrameHeight()*3];

    try
    {
      video.startVideo(bufferSize, 0);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // This is set even if startVideo threw, so the thread still starts.
    connected = true;
    t = new Thread(this);
    t.start(); 
  }
  
  public void disconnect()
  {
    // Returns at once if the thread never started or has already ended; the join then waits for
    // run to finish.
    if(t==null || !t.isAlive())
      return;
    try
    {
      video.stopVideo();
      t.join();
      t = null;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void run()
  {
    System.out.println("video thread running");
    byte[] buf;
    int n = 0;
    int frameSize = rgbFrame.length;
    long t1,t2;
    t1 = System.currentTimeMillis();
    
    while(connected)
    {
      try
      {
        buf = video.acquireBuffer();
        if(buf==null)
          break;
        // append converted pixels to the current frame
        n += ExtendedImage.convertBuffer16To24(buf, rgbFrame, n);
        video.releaseBuffer(buf);
        
        // A frame is shown only when the converted bytes fill rgbFrame exactly.
        if(n==frameSize)
        {
          t2 = System.currentTimeMillis();
          long dt = t2-t1;
          
          keyboard.updateVideo(rgbFrame, dt);
          // write to video file
          if(aviwriter.isOpen())
            aviwriter.setFrame(rgbFrame);
          
          n = 0;
          t1 = System.currentTimeMillis();
        }
      }
      catch(InterruptedException e)
      {        
        break;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        break;
      }
    }
    // Every loop exit, including a null buffer or an exception, closes the AVI file.
    exitVideoFile();
    connected = false;
  }

  

  
} // VideoWrapper
