/*
 * Plays mono 16-bit PCM at 16000 Hz through one streaming AudioTrack made in the constructor, from
 * in-memory samples or a raw little-endian file. Play and the PlayBuffer variants write on the
 * caller's thread and block until all data is handed to the track, stopping a track that is
 * already playing first. PlayFile can run file playback on a new background thread instead. The
 * volatile playOn flag is set while playing and cleared by PlayStop; Play and the file loop check
 * it between chunks so they end early. Play reports start, progress and stop to both a per-call
 * and an instance callback on the main looper.
 */
package com.cylazo.stt.common;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ShortBuffer;

@SuppressLint("NewApi")
public class AudioOut { 
	public AudioTrack audioTrack = null;
	/**
	 * Read only by init, so changing it after construction leaves the existing track at its old
	 * rate.
	 */
	protected int nSampleRate = 16000;
	protected String sFilename = null;
	public volatile int playOn = 0;
	
	private Runnable doBackgroundThreadProcessing = new Runnable() {
		public void run() {
			backgroundThreadProcessing();
		}
	};

	public AudioOut() {
		init(AudioTrack.MODE_STREAM);
	}

	public AudioOut(short[] pcm) {
		init(AudioTrack.MODE_STREAM);
	}
	
	/**
	 * Returns the samples unchanged here; an override may shorten them, and Play scales its
	 * progress reports by the length ratio.
	 */
	protected short[] reduceBuffer(short[] pcm) {
		return pcm;
	}

	/**
	 * Reads the whole file, builds samples from low-byte-first pairs and plays them in 2048-sample
	 * writes. A missing file is logged, then opening it throws and the failure is logged. PlayStop
	 * runs on every path.
	 */
	private void PlayFiles() {
		playOn = 1;
		File file = new File(sFilename);
		if (!file.exists()) {
			ALOG.e("PlayFiles() file load error file not found="+sFilename);
		}
		short b16[] = new short[2];
		int i;
		int num = (int)(file.length()/2);
		short[] buffer = new short[num+50];
		byte[] file_buffer = new byte[num*2+50];
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

			// Only whole 2048-sample blocks play: 5000 samples become 4096, dropping the last 904.
			num = num-(num%2048);
			in.read(file_buffer);
			for (i=0; i<num; i++) {
				// The odd byte is the high half: bytes 0x34, 0x12 give 0x1234.
				b16[0] = (short)(file_buffer[i*2+1]&0xff);
				b16[1] = (short)((file_buffer[i*2])&0xff);
				buffer[i] = (short)((b16[0]<<8)+(b16[1]<<0));
			}
			in.close();
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				audioTrack.stop();
			}
			audioTrack.play();
			for (i=0; i<num && playOn == 1; i += 2048) {
				audioTrack.write(buffer, i, 2048);
			}
			audioTrack.setStereoVolume(1.0f, 1.0f);
		} catch (Throwable t) {
			ALOG.e("PlayFiles() AudioTrack Playback Failed");
		}
		PlayStop();
	}

	private void backgroundThreadProcessing() {
		PlayFiles();
	}
	
	private void deInit() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	public int DeAudioOut() {
		deInit();
		return 0;
	}

	/**
	 * Returns without any callback if the buffer is null or offset+length exceeds its capacity.
	 * The duplicate leaves the caller's position untouched.
	 */
	public void Play(final ShortBuffer buffer, final int offset, final int length, final PlayBackCallback playBackCallback) {
		if (buffer == null) {
			return;
		} else if (buffer.capacity()<(offset+length)) {
			ALOG.e("Play pcm offset or length Error: pcm.length<(offset+length)");
			return;
		}
		final ShortBuffer buf = buffer.duplicate();
		playOn = 1;
		if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		short[] pcm = new short[length];
		buf.position(offset);
		buf.get(pcm);
		short[] pcmReduced = reduceBuffer(pcm);
		// Maps reduced positions back to the caller's range: 3200 samples reduced to 1600 give
		// ratio 2, so the chunk at i=160 is reported as offset+320 with length 320.
		float ratio = (float)length / pcmReduced.length;

		audioTrack.flush();
		audioTrack.play();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0) {
					if(playBackCallback != null) {
						playBackCallback.onPlay();
					}
					if(mPlayBackCallback != null) {
						mPlayBackCallback.onPlay();
					}
				} else if (msg.what == 1) {
					if(playBackCallback != null) {
						playBackCallback.onStop();
					}	
					if(mPlayBackCallback != null) {
						mPlayBackCallback.onStop();
					}
				} else if (msg.what == 2) {
					// While one progress report is handled, later ones still queued are dropped,
					// so a backlog on a slow main thread collapses into one report.
					removeMessages(2); //remove message duplicated per writing
					try {
						if(playBackCallback != null) {
							playBackCallback.onAudioTrackWrite(msg.arg1, msg.arg2);
						}						
					}catch(Exception e) {}
					try {
						if(mPlayBackCallback != null) {
							mPlayBackCallback.onAudioTrackWrite(msg.arg1, msg.arg2);
						}						
					}catch(Exception e) {}
				}
			}
		};		
		handler.sendEmptyMessage(0);

		// Writes playStepLen samples at a time; clearing playOn ends the loop after the current
		// chunk.
		for(int i=0;i<pcmReduced.length && playOn != 0;) {
			final int writeLength = Math.min(playStepLen, (pcmReduced.length-i));
			audioTrack.write(pcmReduced, i, writeLength);
			handler.sendMessage(handler.obtainMessage(2, offset+((int)(ratio*i)), (int)(ratio*writeLength)));
			i += writeLength;
		}
		// The stop message is sent whether playback finished or was cut short.
		audioTrack.stop();
		audioTrack.setStereoVolume(1.0f, 1.0f);
		handler.sendEmptyMessage(1);
		playOn = 0;
	}
	
	/**
	 * Writes the backing array from index 0 up to limit, ignoring position, so the buffer must be
	 * array-backed.
	 */
	public void PlayBuffer(ShortBuffer pcm) {
		if (pcm == null) return;
		playOn = 1;
		if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		audioTrack.play();
		audioTrack.setStereoVolume(1.0f, 1.0f);
		audioTrack.write(pcm.array(), 0, pcm.limit());
		playOn = 0;
		audioTrack.setStereoVolume(1.0f, 1.0f);
	}

	@SuppressLint("NewApi")
	public void PlayBuffer(byte[] pcm) {
		if (pcm == null)
			return;
		playOn = 1;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		audioTrack.setStereoVolume(1.0f, 1.0f);
		audioTrack.play();
		audioTrack.write(pcm, 0, pcm.length);

		playOn = 0;
		audioTrack.setStereoVolume(1.0f, 1.0f);

	}

	public void PlayBuffer(short[] pcm) {
		if (pcm == null)
			return;
		playOn = 1;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		audioTrack.setStereoVolume(1.0f, 1.0f);
		audioTrack.play();
		audioTrack.write(pcm, 0, pcm.length);
		
		playOn = 0;
		audioTrack.setStereoVolume(1.0f, 1.0f);

	}

	/**
	 * The given volume stays in effect until another call sets it.
	 */
	public void PlayBuffer(short[] pcm, float vol) {
		if (pcm == null)
			return;
		playOn = 1;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			audioTrack.stop();
		}
		audioTrack.setStereoVolume(vol, vol);
		audioTrack.play();
		audioTrack.write(pcm, 0, pcm.length);

		playOn = 0;
	}

	/**
	 * Mode 1 plays on a new background thread, mode 0 blocks the caller; other values do nothing.
	 */
	public void PlayFile(String filename, int mode) {
		this.sFilename = filename;
		if (mode == 1) {
			Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
			thread.start();
		}
		if (mode == 0) PlayFiles();
	}
	
	public void PlayStop() {
		playOn = 0;
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.setStereoVolume(1.0f, 1.0f);
		}
	}

	/**
	 * Any existing track is released first; the new one uses the platform minimum buffer for 16
	 * kHz mono.
	 */
	void init(int mode) {
		deInit();
		int minSize = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, mode);
	}

	public boolean isPlaying() {
		return (playOn == 1);
	}

	public void setVolume(float vol) {
		if (audioTrack != null) audioTrack.setStereoVolume(vol, vol);
	}
	
	PlayBackCallback mPlayBackCallback = null;
	public void setPlayBackCallback(PlayBackCallback callback) {
		mPlayBackCallback = callback;
	}
	public interface PlayBackCallback {
		public void onPlay();
		public void onStop();
		public void onAudioTrackWrite(int offset, int length);
	}
	
	/**
	 * 160 samples is 10 ms at 16000 Hz, which sets how often Play posts progress.
	 */
	int playStepLen = 160;
}
