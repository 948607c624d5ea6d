/*
 * Captures mono 16-bit PCM from the Android recorder on a high-priority reader thread and queues
 * it in a fixed ring of frame slots that consumers drain with getBuffer or getBuf. Start resets
 * the ring counters, starts recording (rebuilding the recorder once if it did not start) and
 * launches ReadWave. Stop clears rec_flag, waits for the reader to finish and releases the
 * recorder. Before queueing, the reader can drop leading silence and a fixed number of samples,
 * then scales each frame by a bit shift and a multiplier with clamping. Static tuning values are
 * shared by every instance, and an optional callback gets start, stop and a copy of each frame on
 * the main looper.
 */
package com.cylazo.stt.common;

import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class AudioIn implements IAudioIn {
   public final static int fixedFrameMsLen = 50;
   /**
    * Overwritten by every constructor, so it holds the frame length of the most recently built
    * instance.
    */
   public static int AudioFrameSampleLen;
   public final static int AudioBufferMinMSLEN = 500;

  	private final static int callbackOnStart = 1;
	private final static int callbackOnStop = 2;
	private final static int callbackOnBuffer = 3;
	protected static int m_skipFirstZeros = 0;
	protected static int m_frontSampleLengthToSkip = 0;
	protected static int m_dBMultiplier = 1;
	protected static int m_dBShifter = 0;
   /**
    * Names match case-insensitively; an unknown name gives -1.
    */
   public static int GetParameter(String name) {
      if("skipFirstZeros".equalsIgnoreCase(name)) {
         return m_skipFirstZeros;
      } else if("frontSampleLengthToSkip".equalsIgnoreCase(name)) {
         return m_frontSampleLengthToSkip;
      } else if("dBMultiplier".equalsIgnoreCase(name)) {
         return m_dBMultiplier;
      } else if("dBShifter".equalsIgnoreCase(name)) {
         return m_dBShifter;
      } 
      return -1;
   }

   /**
    * Returns 0 after restoring a known name's default and -1 for an unknown name.
    */
   public static int ReSetParameterDefault(String name) {
      if("skipFirstZeros".equalsIgnoreCase(name)) {
         m_skipFirstZeros = 0;
      } else if("frontSampleLengthToSkip".equalsIgnoreCase(name)) {
         m_frontSampleLengthToSkip = 0;
      } else if("dBMultiplier".equalsIgnoreCase(name)) {
         m_dBMultiplier = 1;
      } else if("dBShifter".equalsIgnoreCase(name)) {
         m_dBShifter = 0;
      } else {
         return -1;
      }  
	  return 0;
   }

   /**
    * Unknown names are ignored, yet the result is still 0. The skip values are read once when the
    * reader thread starts, while shift and multiplier are read on every frame.
    */
   public static int SetParameter(String name, int val) {
      if("skipFirstZeros".equalsIgnoreCase(name)) {
         m_skipFirstZeros = val;
      } else if("frontSampleLengthToSkip".equalsIgnoreCase(name)) {
         m_frontSampleLengthToSkip = val;
      } else if("dBMultiplier".equalsIgnoreCase(name)) {
         m_dBMultiplier = val;
      } else if("dBShifter".equalsIgnoreCase(name)) {
         m_dBShifter = val;
      } 
	  return 0;
   }
   
   // for diagostic information
   public boolean mIsRecording = false;
   public boolean mIsMuted = false;
   public int mElapsedSamplesRecording = 0;
   public int mElapsedSamplesWriting = 0;
   /**
    * Samples per 50 ms frame with integer division first: 16000 Hz gives 16*50 = 800, and 22050 Hz
    * gives 22*50 = 1100.
    */
   public final int FrameSampleLen;
   
   public int RECORDER_AUDIO_ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT;
   public int RECORDER_CHANNELS = android.media.AudioFormat.CHANNEL_IN_MONO;
   final int mRecmode;
   public final int RECORDER_SAMPLERATE;
   /**
    * Passed to AudioRecord as its buffer size in bytes.
    */
   final int mBufferSizeShort;

   public Semaphore mMutex;
   
   /**
    * The slot arrays are sized from this in the constructor, so the wrap checks assume it does not
    * change afterward; at 800 samples per slot, 100 slots hold 5 s.
    */
   public int max_buf = 100;
   public AudioRecord audioRecord = null;
   public short [][] buffer = null;
   public int [] buffer_size = null;
   /**
    * buf_wpos is the next slot to fill, buf_rpos the oldest unread slot, and buf_use the count of
    * unread slots; all three change under the instance lock.
    */
   public volatile int buf_wpos = 0;
   public volatile int buf_use = 0;
   public volatile int buf_rpos = 0;
   
   /**
    * 1 while ReadWave.run is executing; Stop polls it to wait for the reader to finish.
    */
   public volatile int Thread_flag = 0;
   AudioInUSEcallback mAudioInUSEcallback = null;
   /**
    * Runs callbacks on the main thread and checks the callback at delivery time, since it may have
    * been cleared after the message was posted.
    */
   Handler mHandler = new Handler(Looper.getMainLooper()) {
	   @Override
	   public void handleMessage(Message msg) {
		   if(mAudioInUSEcallback == null) {
			   return;
		   }

		   switch(msg.what) {
		   case callbackOnStart:
			   mAudioInUSEcallback.onStart();
		   break;
		   case callbackOnStop:
			   mAudioInUSEcallback.onStop();
		   break;
		   case callbackOnBuffer:
			   mAudioInUSEcallback.onGetBuffer((short[])msg.obj);
		   break;
		   }
	   }
   };

   public AudioIn() {
	  this(16000, AudioSource.VOICE_RECOGNITION);
	}
   
   /**
    * Throws AndroidRuntimeException if the recorder does not reach STATE_INITIALIZED.
    */
   public AudioIn(int samplerate, int recmode) {
		mRecmode = recmode;
		RECORDER_SAMPLERATE = samplerate;
		FrameSampleLen = samplerate/1000 * fixedFrameMsLen;
		AudioFrameSampleLen = FrameSampleLen;
 	   // 500 ms of samples, e.g. 8000 at 16 kHz. With a platform minimum of 1280, the loop below
 	   // grows the size to 1280*7 = 8960.
 	   final int minBuffSize = samplerate/1000 * AudioBufferMinMSLEN;
 	   int minRecordBufferSize = AudioRecord.getMinBufferSize(samplerate, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,android.media.AudioFormat.ENCODING_PCM_16BIT);
 	   int bufferSize = minRecordBufferSize;
 	   while(bufferSize < minBuffSize) {bufferSize += minRecordBufferSize;}	 //mBufferSizeShort = minRecordBufferSize * n(1,2,3...)
 	   mBufferSizeShort = bufferSize;
     	releaseAudioRecord();
	    audioRecord = new AudioRecord(mRecmode
				, RECORDER_SAMPLERATE, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
				android.media.AudioFormat.ENCODING_PCM_16BIT , mBufferSizeShort);
	    if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
	    } else {
	    	throw new AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission");
	    }
      // Each slot holds one full frame; buffer_size keeps how many samples the read actually
      // filled.
      buffer = new short[max_buf][FrameSampleLen];
      buffer_size = new int[max_buf];
      mMutex = new Semaphore(0, true);
   }

   /**
    * Counters and rec_flag are set before the thread starts, so the new reader enters its loop and
    * writes from slot 0.
    */
   public int Start() {
	  mIsMuted = false;
	  mElapsedSamplesWriting = 0;
	  mElapsedSamplesRecording = 0;
      buf_wpos = 0;
      buf_use = 0;
      buf_rpos = 0;
      rec_flag = 1;

	  if(audioRecord != null) {
		  audioRecord.startRecording();
	  }
	  // If recording did not start, the recorder is rebuilt once. A failure here is printed,
	  // and Start returns -1 without launching the reader thread.
	  if(audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
		  try {
     	    	Log.e("AudioIn.start()", "recreate audioRecord");
     	    	releaseAudioRecord();
     		    audioRecord = new AudioRecord(mRecmode
     					, RECORDER_SAMPLERATE, android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
     					android.media.AudioFormat.ENCODING_PCM_16BIT , mBufferSizeShort);
     		    if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
     		    	audioRecord.startRecording();
     		    } else {
     		    	throw new AndroidRuntimeException("AudioIn INITIAL ERROR. Check Manifest Permission");
     		    }
     	    } catch(Exception e) {
     	    	e.printStackTrace();
     	    	return -1;
     	    }
  	  }
	  // A new thread object is needed on each Start because a Thread can be started only once.
	  readWaveThread = new ReadWave();
      // record, send Thread should be High priority
	  readWaveThread.setPriority(Thread.MAX_PRIORITY);
	  readWaveThread.start();
	  if(mAudioInUSEcallback != null) {
		  mHandler.sendEmptyMessage(callbackOnStart);
	  }
      return 0;
   }

   /**
    * Waits about 100 polls of 10 ms, then interrupts the reader, which breaks out of its sleep.
    * The recorder is released only after this wait, so a normally ending reader is past its last
    * read.
    */
   public int Stop() {
       rec_flag = 0;
       int waitCount = 0;
       	while(Thread_flag == 1) {
       		waitCount++;
       		try {
       			Thread.sleep(10);
       		} catch (InterruptedException e) {}
          if(waitCount > 100) {
         	   readWaveThread.interrupt();
         	   break;
          }
       	}
       	try {
       		releaseAudioRecord();
       	} catch(IllegalStateException ise) {}
       	if(mAudioInUSEcallback != null) {
       		mHandler.sendEmptyMessage(callbackOnStop);
       	}
       return 0;
   }

   protected void finalize() throws Throwable {
      releaseAudioRecord();
      super.finalize();
   }
   
   /**
    * stop and release are tried separately so a failing stop still lets release run. The null
    * field makes repeat calls no-ops and makes Start rebuild the recorder.
    */
   private void releaseAudioRecord() {
	   if(audioRecord != null) {
		   try {
			   audioRecord.stop();
		   } catch(Exception e) {}
		   try {
			   audioRecord.release();
		   } catch(Exception e) {}
		   audioRecord = null;
	   }
   }
   
   /**
    * Returns the index of the oldest unread slot, or -1 when empty. The caller reads buffer and
    * buffer_size at that index directly, and the slot is reused once the writer wraps around to
    * it.
    */
   public synchronized int getBuf() {
      int cnt = -1;

      if (buf_use == 0)
         return(-1);

         cnt = buf_rpos++;
         buf_use--;
         if (buf_rpos == max_buf)
         buf_rpos = 0;
      return(cnt);
   }

   /**
    * Returns a copy of the oldest unread slot, always FrameSampleLen long even if the read filled
    * fewer samples, or null when empty.
    */
   public synchronized short[] getBuffer() {
	      int cnt = -1;
	      if (buf_use == 0) return(null);
          cnt = buf_rpos++;
          buf_use--;
          if (buf_rpos == max_buf) buf_rpos = 0;
          return (buffer[cnt].clone());
   }
   
   public volatile int rec_flag = 0;
   Thread readWaveThread = null;
   class ReadWave extends Thread {
      public void run() {
    	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Thread_flag = 1;
        // 160 samples is 10 ms at 16 kHz.
        final int chunkLen = 160;	 //always 160

    	// Reads and discards chunks until one holds a nonzero sample; that chunk is discarded too.
    	// Clearing rec_flag also ends the wait.
    	if(m_skipFirstZeros == 1) {
    		short[] skipped = new short[chunkLen];
    		boolean skip = true;
			while(rec_flag == 1 && skip) {

	    		int num = audioRecord.read(skipped, 0, chunkLen);

	    		for(int p = 0; p < num; p++) {
	    			if(skipped[p] != 0) {
	    				skip = false;
	    				break;
	    			}
	    		}
			}
    	}
    	// Then discards this many more samples, e.g. 1600 is 100 ms at 16 kHz.
    	int remainingToSkip = m_frontSampleLengthToSkip;
    	if(remainingToSkip > 0) {
    		short[] skipped = new short[remainingToSkip];
    		while(rec_flag == 1 && remainingToSkip > 0) {
        		int num = audioRecord.read(skipped, 0, remainingToSkip);
        		remainingToSkip -= num;
    		}
    	}

        while (rec_flag == 1) {
	     	// Blocking read straight into the current write slot. It is outside the lock, so a
	     	// consumer must not read that slot until buf_use counts it.
	     	int num = audioRecord.read(buffer[buf_wpos], 0, FrameSampleLen);
	     	// A negative count is an error code; the loop ends and Thread_flag drops to 0.
	     	if (num < 0) {
	     	   onError(num);
	     	   break;
	     	}
	        // A positive shift multiplies by 2^n, e.g. shift 1 turns 20000 into 40000, clamped to
	        // 32767. A negative shift divides with arithmetic shift, so -1 turns -3 into -2.
	        if(m_dBShifter != 0) {
	        	if(m_dBShifter > 0) {
		        	for (int s = 0; s < num; s++) {
		        		// overflow 방지 소스(min,max)
		        		buffer[buf_wpos][s] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][s] << m_dBShifter));
		        	}	        		
	        	} else {
		        	for (int s = 0; s < num; s++) {
		        		// overflow 방지 소스(min,max)
		        		buffer[buf_wpos][s] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][s] >> (-m_dBShifter)));
		        	}
	        	}
	        }
	        // Applied after the shift: shift 1 with multiplier 3 turns 1000 into 6000, and
	        // multiplier 0 silences the frame.
	        if(m_dBMultiplier != 1) {
	        	for (int s = 0; s < num; s++) {
	        		// overflow 방지 소스(min,max)
	        		buffer[buf_wpos][s] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[buf_wpos][s] * m_dBMultiplier));
	        	}
	        }
	        
	        if(mAudioInUSEcallback != null) {
	      	    // Cloned because the slot is overwritten when the ring wraps.
	      	    mHandler.sendMessage(mHandler.obtainMessage(callbackOnBuffer, buffer[buf_wpos].clone()));
	        }
	        // Under the same lock as getBuffer and getBuf, so the reader's and the consumer's
	        // updates of the positions and the count do not overwrite each other.
	        synchronized (AudioIn.this) {
	          buffer_size[buf_wpos] = num;
	          buf_wpos++;
	          if (buf_wpos == max_buf) buf_wpos = 0;
	          buf_use++;
	          // Only the 101st unread frame gets here; every position resets, dropping all queued
	          // frames, including the one just written.
	          if (buf_use > max_buf) {
	             buf_wpos = buf_use = buf_rpos = 0;
	          }
	        }
            // Interrupting this sleep ends the loop; Stop relies on that after its timeout.
            try {  Thread.sleep(10);   }
            catch (InterruptedException e) {  break;  }
        }     	// wh(rec_flag)
        Thread_flag = 0;
      }     		// run
   }        		// class ReadWave

   /**
    * Turns AudioRecord error codes into text and hands it to ALOG.e; unknown codes keep their
    * number in the message.
    */
   private void onError(int errno) {
	  String s;
	  switch(errno) {
	  case AudioRecord.ERROR_INVALID_OPERATION:
		  s = "Invalid operation on AudioRecord object";
	  break;
	  case AudioRecord.ERROR_BAD_VALUE:
		  s = "Invalid value returned from audio recorder";
	  break;
	  default:
		  s = "Invalid value returned from audio recorder: " + errno;
	  }
	  ALOG.e(s);
   }
   
   /**
    * Every method runs on the main thread through mHandler.
    */
   public interface AudioInUSEcallback {
	   public void onStart();
	   public void onStop();
	   public void onGetBuffer(short[] buffer);
   }
   
   /**
    * May change at any time; frame copies are posted only while a callback is set at read time.
    */
   public void setAudioInUSEcallback(AudioInUSEcallback callback) {   
	   mAudioInUSEcallback = callback;
   }
}
