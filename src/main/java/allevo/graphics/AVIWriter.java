package allevo.graphics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
* This class simplifies writing uncompressed AVI files. Below is a usage example:
* <blockquote><pre>
* AVIWriter avi = new AVIWriter();
* avi.open( "test.avi", 192, 144, 30 );  // 192x144 pixels, 30 fps
* avi.start();
* byte[] rgbPixels = ...; // 8-bit RGB components, top to bottom scan
* avi.setFrame( rgbPixels );
* ...
* avi.stop();
* avi.close();
* </pre></blockquote>
* The setFrame method only replaces the current frame; it may be called at any time.
* While the timer started by the start method is running, the current frame is
* written to the file at the given frame rate.
*/
 
public class AVIWriter {
   
   private RandomAccessFile raFile;
   private int xDim;
   private int yDim;
   private int xPad;
   private int zDim;
   private int width;      //width of image
   private int height;      //height of image
    private byte bufferWrite[];
    private ArrayList savedbLength;
    private long savemovi;
    private long saveLIST2Size;
    private long saveFileSize;
    private long saveFrameCount;
    private long saveDuration;

   private float frameRate;      // frames written per second
   private Timer timer;
   
   /**
    * Determines if the avi stream is open.
    * @return true if the avi stream is open.
    */
   public synchronized boolean isOpen() {
      if ( raFile != null ) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Determines if frames are being written to the avi stream.
    * A separate timer thread is started (see start method) which causes
    * frames to be written at a precise frame rate. This method will
    * return true from the time the start method is invoked until
    * the stop method is invoked.
    * @return true if a separate thread is causing frames to be 
    * written to the avi stream.
    */
   public synchronized boolean isRunning() {
      if ( timer != null ) {
         return true;
      } else {
         return false;
      }
   }
 
   /**
    * Opens a new avi file for writing and writes its headers.
    * If a file with the given name currently exists, it is overwritten.
    * @param fileName   The name of the file to write.
    * @param w   The width in pixels of each frame.
    * @param h  The height in pixels of each frame.
    * @param fps  The desired number of frames per second, used by the
    * timer started with the start method.
    * @exception IllegalStateException The avi stream is already open.
    */
    public synchronized void open( String fileName, int w, int h,
   float fps ) throws IOException {
      if ( raFile != null ) {
         throw new IllegalStateException( "avi already open" );
      }
      height = h;
      yDim = h;
      width  = w;
      // Pads each row to a multiple of 4 bytes, the stride a decoder derives from the width; e.g.
      // w = 190 gives 570 bytes of pixels and xPad 2, so each row ends with 2 zero bytes.
      xDim   = w;
      xPad   = ( ( 3 * w + 3 ) & ~3 ) - 3 * w;   //ensure multiple of 4 bytes
      frameRate = fps;
      File file = new File( fileName );
      // RandomAccessFile in "rw" mode does not truncate, so an older, longer file would otherwise
      // keep stale bytes past the new end.
      file.delete();
      raFile = new RandomAccessFile( file, "rw" );
      writeString( "RIFF" );
      // Offset of the RIFF size field, patched in writeEndOfFile once the file length is known.
      saveFileSize = raFile.getFilePointer();
      writeInt( 0 );                      //place for the file size
      writeString( "AVI " );
      writeMovieInfo();
      writeMovieDataHeader();
   }
 
   /**
    * Starts a timer which causes frames to be written at regular intervals.
    * A separate timer thread is started which periodically writes the
    * current frame to the avi stream. Calling the stop method causes the
    * timer thread to end.
    * @exception IllegalStateException The avi stream is not open.
    */
   public synchronized void start() {
      if ( raFile == null ) {
         throw new IllegalStateException( "avi must be open" );
      }
      timer = new Timer();
      timer.scheduleAtFixedRate( new TimerTask() {
         public void run() {
            try {
               // Same lock as setFrame and close, so a frame is never written while the buffer is
               // half refilled or the file is closing.
               synchronized( AVIWriter.this ) {
                  writeFrameData();
               }
            } catch ( IOException ioException ) {
               // An IO error is only logged; the timer keeps firing.
               ioException.printStackTrace();
            }
         }
      }, 0, (long) ( 1000.0 / frameRate ) );
   }

   /**
    * Stops the separate timer thread that is causing frames to be
    * written at regular intervals (see start method). Calling this method
    * while no timer is running has no effect.
    */
   public synchronized void stop() {
      if ( timer != null ) {
         timer.cancel();
         // isRunning and close test this null to tell a stopped writer.
         timer = null;
      }
   }


   /**
    * Sets the current frame with the given RGB values. The frame is
    * written to the file by the timer thread.
    * @param rgbFrame    RGB component values for each pixel. Each byte should 
    * have an intensity value in the range of 0-255.
    * @exception IllegalStateException If the avi stream is not open.
    */
    public synchronized void setFrame( byte rgbFrame[] ) throws IOException {
      if ( raFile == null ) {
         throw new IllegalStateException( "avi must be open" );
      }
        // Rows are stored bottom row first and as B,G,R, matching the positive biHeight and 24-bit
        // DIB format declared in the stream header. rgbFrame needs at least width*height*3 bytes.
        int index = 0;
        for ( int y = height - 1; y >= 0; y-- ) {
          int offset = y * width * 3;
          for ( int x = 0; x < width; x++ ) {
              bufferWrite[index++] = rgbFrame[ offset + 2 ];        // B
              bufferWrite[index++] = rgbFrame[ offset + 1 ];        // G
              bufferWrite[index++] = rgbFrame[ offset ];            // R
              offset += 3;
          }
          for ( int i = 0; i < xPad; i++ ) {
              bufferWrite[index++] = 0;
          }
        }
   }
   
   /**
    * Writes the index and final sizes and closes the avi stream. Multiple
    * calls to this method have no effect.
    * @exception IllegalStateException The timer thread is running.
    */
   public synchronized void close() {
      if ( timer != null ) {
         throw new IllegalStateException( "avi must be stopped" );
      }
      if ( raFile == null ) {
         return;
      }
      try {
         // With no frames written, writeEndOfFile does nothing and the size fields stay 0.
         writeEndOfFile();
      } catch ( IOException ioException ) {
         ioException.printStackTrace();
      }
      try {
         raFile.close();
      } catch ( IOException ioException ) {
         ioException.printStackTrace();
      }
      raFile = null;
      bufferWrite = null;
    }

   private void writeMovieDataHeader() throws IOException {
      writeString( "LIST" );
      saveLIST2Size = raFile.getFilePointer();
      writeInt( 0 );                   // replace later with size of chunk LIST (2)
      writeString( "movi" );
        // idx1 offsets are computed relative to this position. The first frame's size field lies 4
        // bytes past it, so its entry offset is 4.
        savemovi = raFile.getFilePointer(); //just after the movi identifier;
        savedbLength = new ArrayList();
      // One padded frame: e.g. 190x144 gives (570+2)*144 = 82368 bytes, reused for every frame.
      bufferWrite = new byte[ ( 3 * xDim + xPad ) * yDim ];
      // zDim counts the frames written so far.
      zDim = 0;
   }

   private void writeMovieInfo() throws IOException {
      writeString( "LIST" );
      long saveLIST1Size = raFile.getFilePointer();
      writeInt( 0 );                   // replace later with size of chunk LIST (1)
      writeString( "hdrl" );
      writeAviInfo();
      writeVideoStreamInfo();
      long saveEnd = raFile.getFilePointer();    // offset after LIST chunk (1)
      // place file pointer after LIST chunk (1) length, set length to the difference
      raFile.seek( saveLIST1Size );
      // A chunk size excludes the 4-byte size field itself, hence the -4.
      writeInt( (int) ( saveEnd - saveLIST1Size - 4 ) );  // size of LIST chunk (1)
      raFile.seek( saveEnd );
      // write junk so that the movie data starts at offset 4096
        long saveJUNKsignature = raFile.getFilePointer();
      writeString( "JUNK" );
        // Pads so the movie data starts at 4096: after the 8-byte JUNK header and the padding the
        // pointer sits at 4084, and "LIST", its size and "movi" add the last 12 bytes.
        int paddingBytes = ((int) (4096L - 12L - (saveJUNKsignature + 8) ) );
      writeInt( paddingBytes );
      for ( int i = 0; i < paddingBytes / 2; i++ ) {
         writeShort( 0 );
      }
   }

   private void writeVideoStreamInfo() throws IOException {
      writeString( "LIST" );
      long saveLIST1subSize = raFile.getFilePointer();
      writeInt( 0 );                   // replace later with size of chunk LIST (1-sub)
      writeString( "strl" );
      writeVideoStreamHeaders();
      // place file pointer after LIST chunk (1-sub) length, set length to the difference
      long saveEnd = raFile.getFilePointer();
      raFile.seek( saveLIST1subSize );
      writeInt( (int) ( saveEnd - saveLIST1subSize - 4 ) ); // LIST chunk (1-sub) size
      raFile.seek( saveEnd );
   }

   private void writeVideoStreamHeaders() throws IOException {
      writeString( "strh" );
      writeInt( 56 );               // stream header size 56
      writeString( "vids" );
      writeString( "DIB " );
      writeInt( 0 );
      writeInt( 0 );
      writeInt( 0 );
      writeInt( 1 );                         // dwScale
      // With dwScale 1, fractional rates are truncated, e.g. 29.97 becomes 29.
      writeInt( (int) frameRate );           // dwRate
      writeInt( 0 );
        // Offset of the stream length, patched with the frame count in writeEndOfFile.
        saveDuration = raFile.getFilePointer();
      writeInt( 0 );               // Place holder for duration
      writeInt( 0 );
      writeInt( -1 );
      writeInt( 0 );
      writeShort( 0 );
      writeShort( 0 );
      writeShort( 0 );
      writeShort( 0 );
      // Create entry "strf" (Stream Format)
      writeString( "strf" );
      long savestrfSize = raFile.getFilePointer();
      writeInt( 0 );                   // size of "strf" entry -- set at end
      writeInt( 40 );                  // sizeof( BitmapInfoHeader )
      // The unpadded width, i.e. w.
      writeInt( xDim );                // biWidth
      writeInt( yDim );                // biHeight
      writeShort( 1 );                 // biPlanes
      writeShort( 24 );                // biBitCount = 24 (RGB)
      writeInt( 0 );                   // biCompress
      writeInt( 0 );                   // biSizeImage
      writeInt( 0 );                   // biXPelsPerMeter
      writeInt( 0 );                   // biYPelsPerMeter
      writeInt( 0 );                   // biClrUsed
      writeInt( 0 );                   // biClrImportant
      // Place file pointer after "strf" length and set length to the difference
      long savestrnPos = raFile.getFilePointer();
      raFile.seek( savestrfSize );
        writeInt((int) (savestrnPos - savestrfSize - 4)); // "strf" entry size
      raFile.seek( savestrnPos );
      writeString( "strn" );
      StringBuffer comment = new StringBuffer( "ID-01 Video" );
      comment.setLength( comment.length() + 3 & ~3 ); // pad it to multiple of 4
      String szStreamName = comment.toString();
      writeInt( szStreamName.length() );
      writeString( szStreamName );
   }

   private void writeAviInfo() throws IOException {
      writeString( "avih" );           // 8 bytes: CKID fcc, DWORD cb
      writeInt( 56 );                  // space for the main avi header
      // Calculate frame interval in microseconds.
      writeInt( (int) ( 1000000.0 / frameRate ) );  // dwMicroSecPerFrame
      writeInt( 0 );                   // dwMaxBytesPerSec
      writeInt( 0 );                   // dwReserved1
      writeInt( 0x10 );                // flags - has index block
        // Offset of the field patched with the frame count in writeEndOfFile.
        saveFrameCount = raFile.getFilePointer();
      writeInt( 0 );                   // Place holder for total number of frames
      writeInt( 0 );                   // dwInitialFrames
      writeInt( 1 );                   // dwStreams = 1, one stream contains video
      writeInt( 0 );                   // suggested buffer size
      writeInt( xDim );                // width
      writeInt( yDim );                // height
      writeInt( 0 );                   // dwReserved1
      writeInt( 0 );                   // dwReserved1
      writeInt( 0 );                   // dwReserved1
      writeInt( 0 );                   // dwReserved1
   }

   // Write remaining chunks and variables now that all total sizes are known.
   private void writeEndOfFile() throws IOException {
      // Without frames the RIFF and movi LIST sizes stay 0.
      if ( zDim < 1 ) {
         return;
      }
      long idx1Pos = raFile.getFilePointer();
      // go to list2 size pos and write the list2 size
      raFile.seek( saveLIST2Size );
      // The movi list ends where idx1 begins, so its size is patched before the index is appended.
      writeInt((int) ( idx1Pos - saveLIST2Size - 4 ) );
      // go to end and write the idx1 value.
      raFile.seek( idx1Pos );
        writeString( "idx1" );
        long saveidx1Length = raFile.getFilePointer();
      writeInt( 0 );                   // chunk size = unknown value for now
      // One 16-byte entry per frame; e.g. 10 frames give an idx1 size of 160. Only the first frame
      // is flagged as a keyframe.
      for ( int z = 0; z < zDim; z++ ) {
         writeString( "00db" );               // CKID
         if ( z == 0 ) {
            writeInt( 0x10 );          // dwFlags - marks as keyframe
         } else {
            writeInt( 0 );
         }
         writeInt( (int)((Long)savedbLength.get( z )).longValue() - (int) savemovi ); // where it is with respect to 'movi'
         writeInt( bufferWrite.length );     // length of the chunk
      }
      long endPos = raFile.getFilePointer();
      // compute chunk sizes
      raFile.seek( saveidx1Length );
      writeInt( (int) ( endPos - saveidx1Length - 4 ) ); // chunk size of idx1
      // go to the saved position and write the file size
      raFile.seek( saveFileSize );
      // Covers everything after the RIFF size field, i.e. file length minus 8.
      writeInt( (int) ( endPos - saveFileSize - 4 ) );   // total file size
      // go to the savedFrameCount position and write the framecount
      raFile.seek( saveFrameCount );
      writeInt( zDim );            // total number of frames
      // go to the saved duration position and write the duration
      raFile.seek( saveDuration );
      writeInt( zDim );            // duration in frames
   }

   // Write the current frame buffer to the file as a new chunk.
   final void writeFrameData() throws IOException {
      writeString( "00db" );               // CKID
      // Records the offset of this chunk's size field for the idx1 entry.
      savedbLength.add( new Long( raFile.getFilePointer() ) );   // save this for later
      writeInt( bufferWrite.length );     // length of the data to write
      raFile.write( bufferWrite );
        zDim++;
   }


   // Write the String to file
   private final void writeString( String s ) throws IOException {
      // The four-character codes are ASCII, so each char becomes exactly one byte.
      byte[] b = s.getBytes( "UTF-8" );
      raFile.write( b );
   }

   // Write the Integer to file in little endian byte order.
   private final void writeInt( int n ) throws IOException {
      // E.g. 56 is written as 38 00 00 00.
      raFile.write( n & 0xFF );
      raFile.write( n >>> 8 & 0xFF );
      raFile.write( n >>> 16 & 0xFF );
      raFile.write( n >>> 24 & 0xFF );
   }

   // Write the Short to file in little endian byte order.
   private final void writeShort( int n ) throws IOException {
      raFile.write( n & 0xFF );
      raFile.write( n >>> 8 & 0xFF );
   }

}
