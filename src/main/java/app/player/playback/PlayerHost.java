/*
 * Gives the controller an activity and receives player events plus the created and prepared
 * callbacks.
 */
package app.player.playback;

import android.app.Activity;

import com.google.android.exoplayer2.Player;

/**
 * Interacts with the player and handles player callbacks
 */
public interface PlayerHost extends Player.Listener {

  void onPlayerCreated();

  void onPlayerPrepared();

  Activity getActivity();
}
