/*
 * Declares what callers can ask of a media player wrapper: set it up, open a URI, seek, change
 * speed and play-when-ready, read position and state, and release it.
 */
package app.player.playback;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * Communicates with the player and perform media actions
 */
public interface PlayerController {

  void initialize();

  void setSpeed(float speed);

  void seekTo(long position);

  void open(Uri uri, Context context);

  void setPlayWhenReady(boolean playWhenReady);

  long getCurrentPosition();

  boolean isPlaying();

  long getDuration();

  int getPlaybackState();

  long getBufferedPosition();

  boolean isPrepared();

  void release();

  ExoPlayer getPlayer();

  void resetResumePosition();
}
