package communication.handler.video;

import communication.handler.AbstractCapabilityHandler;
import communication.protocol.Capability;
import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;
import communication.protocol.VideoListener;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Handler for video transfer capability
 */
public class VideoHandler extends AbstractCapabilityHandler implements VideoListener
{
  private int frameWidth;
  private int frameHeight;
  private int pixelFormat;
  private int bufferLength;
  private int poolSize;
  
  private class State
  {
    public static final int IDLE = 0;
    public static final int READY = 1;
    public static final int ACTIVE = 2;
    public static final int INACTIVE = 3;
    
    public int id;
    
    public State()
    {
      this.id = IDLE;
    }
  }
  private State state;
  
  private Stack bufferPool;
  private Vector bufferQueue;
  
  private Object synchPool = new Object(); 
  private Object synchQueue = new Object(); 
  
  public VideoHandler() { super(); }
  
  public int initializeHandler(ChunkReader reader, ChunkWriter writer)
  {
    this.state = new State();
    this.bufferPool = new Stack();
    this.bufferQueue = new Vector();
    
    super.initializeHandler(reader, writer);
    
    reader.setVideoListener(this);
    
    return Capability.VIDEO;
  }
  
  public void disposeHandler()
  {
    reader.setVideoListener(null);
    
    this.state = null;
    this.bufferPool = null;
    this.bufferQueue = null;
    
    super.disposeHandler();
  }
  
  public void cancelHandler()
  {
    super.cancelHandler();
    // Pushes a null into the pool and wakes a reader blocked in onVideoGetBlock; a null block
    // makes the reader skip the data. Pushed here, as releaseBuffer refuses once cancelled.
    synchronized (this.synchPool)
    {
      this.bufferPool.push(null);
      this.synchPool.notify();
    }
    // Queues a null block so a thread waiting in acquireBuffer wakes up and sees the cancellation.
    this.onVideoSetBlock(null);
    // Releases a caller blocked in configureVideo, startVideo or stopVideo.
    synchronized (this.state) { this.state.notify(); }
  }

  public void onVideoConfig(int frameWidth, int pixelFormat, int frameRate)
  {
    synchronized (this.state)
    {
      this.frameWidth = frameWidth;
      // Height is derived from the width at the default 4:3 ratio, e.g. width 160 gives 160 * 60 /
      // 80 = 120.
      this.frameHeight = frameWidth * VideoSettings.HEIGHT_DEFAULT / VideoSettings.WIDTH_DEFAULT;
      this.pixelFormat = pixelFormat;
      this.state.id = State.READY;
      this.state.notify();
    }
  }

  public void onVideoStart(int bufferLength)
  {
    synchronized (this.state)
    {
      this.state.id = State.ACTIVE;
      this.state.notify();
      
      // preallocate buffer queue
      synchronized (this.synchQueue)
      {
        this.bufferQueue.ensureCapacity(this.poolSize);
      }
      
      // preallocate video block buffers
      synchronized (this.synchPool)
      {
        // Counts poolSize down to zero, so a second start without a new startVideo call allocates
        // no buffers.
        while (this.poolSize-- > 0)
        {
          // Every pooled buffer has the length sent in VIDEO_START, because the reader fills a
          // block to the full buffer length.
          this.bufferPool.push(new byte[bufferLength]);
        }
      }
      
      this.bufferLength = bufferLength;
    }
  }

  public void onVideoStop()
  {
    synchronized (this.state)
    {
      this.state.id = State.INACTIVE;
      this.state.notify();
      
      // release video block buffers
      synchronized (this.synchPool)
      {
        this.bufferPool.removeAllElements();
      }
      
      synchronized (this.synchQueue)
      {
        this.bufferQueue.removeAllElements();
        // Wakes a consumer blocked in acquireBuffer, which then finds the queue empty and returns
        // null.
        this.synchQueue.notify();
      }
    }
  }

  /**
   * Configure video streaming
   * @param frameWidth in pixels must be divisible by 8
   * @param frameHeight in pixels must be 3/4 of the frame width
   * @param pixelFormat {@link VideoSettings.FMT_RGB656} or {@link VideoSettings.FMT_RGB656_SMOOTH}
   * @param frameRate in frames/sec
   * @throws IOException in case of connection's error
   * @throws InterruptedException if the operation was cancelled
   * @throws IllegalArgumentException for invalid configuration
   */
  public synchronized void configureVideo(int frameWidth, int frameHeight, int pixelFormat, int frameRate)
      throws IOException, InterruptedException
  {
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
    // Width must be a multiple of 8 and height exactly 3/4 of it, e.g. 80x60 or 160x120.
    if (((frameWidth & 7) != 0) || (frameHeight * 8 != frameWidth * 6))
      throw new IllegalArgumentException("Video frame size must be multiple of 8x6");
    
    synchronized (this.state)
    {
      if (this.state.id == State.ACTIVE)
        throw new IllegalArgumentException("Video streaming must not be active during configuration");
      
      // Cleared before sending so READY is set only by the device's reply.
      this.state.id = State.IDLE;
      this.writer.sendConfigVideo(frameWidth, pixelFormat, frameRate);
      // Woken by onVideoConfig once the device answers, or by cancelHandler; the cancelled check
      // after the block tells the two apart.
      this.state.wait();
    }
    
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
  }
  
  /**
   * Start video streaming
   * @param bufferLength in bytes
   * @param poolSize number of buffers in the internal pool
   * @throws IOException in case of connection's error
   * @throws InterruptedException if the operation was cancelled
   * @throws IllegalArgumentException for invalid configuration
   */
  public synchronized void startVideo(int bufferLength, int poolSize) throws IOException, InterruptedException
  {
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
    // Zero selects a default pool of 4 buffers.
    if (poolSize == 0) poolSize = 4;
    
    synchronized (this.state)
    {
      if (this.state.id != State.READY)
        throw new IllegalArgumentException("Video streaming must be configured before activation");
      
      // Read by onVideoStart on the reader thread when the device confirms the start.
      this.poolSize = poolSize;
      this.writer.sendStartVideo(bufferLength);
      this.state.wait();
    }
    
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
  }
  
  /**
   * Stop video streaming
   * @throws IOException in case of connection's error
   * @throws InterruptedException if the operation was cancelled
   * @throws IllegalArgumentException the video streaming is not active
   */
  public synchronized void stopVideo() throws IOException, InterruptedException
  {
    if (this.cancelled) throw new InterruptedException("Operation cancelled");

    synchronized (this.state)
    {
      if (this.state.id != State.ACTIVE)
        throw new IllegalArgumentException("Video streaming must be active before stopping");
      
      this.writer.sendStopVideo();
      this.state.wait();
      // Set here, after onVideoStop has marked the stream INACTIVE, so the handler can be started
      // again without reconfiguring.
      this.state.id = State.READY;
    }
    
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
  }
  
  /*
   * Protocol handler implementation
   */

  public byte[] onVideoGetBlock()
  {
    // get buffer from pool
    synchronized (this.synchPool)
    {
      // A single wait with no loop; a wake-up from a null pushed by cancelHandler pops that null.
      if (this.bufferPool.size() == 0)
      {
        // waiting for a buffer if pool is empty
        try { this.synchPool.wait(); } catch (InterruptedException e) { return null; }
      }
      
      return (byte[])this.bufferPool.pop();
    }
  }

  public void onVideoSetBlock(byte[] buffer)
  {
    // add buffer to the queue
    synchronized (this.synchQueue)
    {
      this.bufferQueue.addElement(buffer);
      this.synchQueue.notify();
    }
  }

  /*
   * Application API
   */

  /**
   * Get a video block from the queue
   * @return {@code byte[]} buffer, or {@code null} if video streaming
   * is not active, if the wait was interrupted or if no block was queued
   * @throws InterruptedException if the operation was cancelled
   */
  public byte[] acquireBuffer() throws InterruptedException
  {
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
    
    synchronized (this.state)
    {
      // Checked apart from the queue lock, so the state can change before the wait below, which
      // checks it again.
      if (this.state.id != State.ACTIVE) return null;
    }
    
    byte[] ret = null;
    synchronized (this.synchQueue)
    {
      // A single wait; after waking the queue may still be empty, which yields null. A stop that
      // came before this lock was taken has already notified, so the stream must still be active.
      if (this.bufferQueue.size() == 0 && this.state.id == State.ACTIVE)
      {
        // wait for a video frame
        try
        {
          this.synchQueue.wait();
        }
        catch (InterruptedException e)
        {
          return null;
        }
      }
      
      if (this.cancelled) throw new InterruptedException("Operation cancelled");

      // get the next video frame
      if (this.bufferQueue.size() > 0)
      {
        ret = (byte[])this.bufferQueue.firstElement();
        this.bufferQueue.removeElementAt(0);      
      }
      
      return ret;
    }
  }
  
  /**
   * Release previously acquired buffer
   * @param buffer the buffer to return to the pool
   * @throws InterruptedException if the operation was cancelled
   */
  public void releaseBuffer(byte[] buffer) throws InterruptedException
  {
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
    
    // put buffer back to the pool
    synchronized (this.synchPool)
    {
      // The buffer returns to the pool for reuse by the reader; null is accepted and pooled too.
      this.bufferPool.push(buffer);
      this.synchPool.notify();
    }
    
    if (this.cancelled) throw new InterruptedException("Operation cancelled");
  }
  
  /**
   * Get video frame height
   * @return the frame height in pixels
   */
  public int getFrameHeight()
  {
    return this.frameHeight;
  }
  
  /**
   * Get video frame width
   * @return the frame width in pixels
   */
  public int getFrameWidth()
  {
    return this.frameWidth;
  }
  
  /**
   * Get the pixel format used in video protocol
   * @return one of the {@link VideoSettings.FMT_RGB656} or
   * {@link VideoSettings.FMT_RGB656_SMOOTH}
   */
  public int getPixelFormat()
  {
    return this.pixelFormat;
  }

  /**
   * Get the buffer length used for video blocks
   * @return the buffer length in bytes
   */
  public int getBufferLength()
  {
    return this.bufferLength;
  }
}
