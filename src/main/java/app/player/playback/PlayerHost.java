package app.player.playback;

import android.app.Activity;

import b.a.a.a.d0.h;
import b.a.a.a.e;
import b.a.a.a.t;

/**
 * Interacts with the player and handles player callbacks
 */
public interface PlayerHost extends h.b_2, e.a_2, t.c_2 {

  void onPlayerCreated();

  void onPlayerPrepared();

  Activity getActivity();
}
