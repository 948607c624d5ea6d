package app.player.playback;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import b.a.a.a.b0.g;
import b.a.a.a.d0.e;
import b.a.a.a.d0.f;
import b.a.a.a.e0.k;
import b.a.a.a.e0.m;
import b.a.a.a.f0.s;
import b.a.a.a.t;

/**
 * Communicates with the player and perform media actions
 */
public class PlayerControllerImpl implements PlayerController {

  private static final k bandwidthMeter = new k();

  private final PlayerHost host;
  private m dataSourceFactory;
  private t mediaPlayer;
  private PlaybackListener eventListener;
  private f.a_2 bandwidthListener;
  private String userAgent;
  private long resumePosition = 0;
  private boolean playerCreated;
  private boolean playWhenReady;
  private boolean resetPosition;
  private Handler handler = new Handler();
  private e rendererBuilder;
  private float speed;

  public PlayerControllerImpl(PlayerHost host) {
    this.host = host;
    this.playWhenReady = true;
    this.resetPosition = false;
    speed = 1.0f;
  }

  private g buildMediaSource(Uri uri, String overrideExtension) {
    String extension = !TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension : uri.getLastPathSegment();
    // content type inferred from the extension picks the media source
    int type = s.d(extension);

    switch (type) {
      case 0:
        return new b.a.a.a.b0.n.c_2(uri, new m(host.getActivity(), userAgent),
                new b.a.a.a.b0.n.f.a_2(dataSourceFactory), handler, eventListener);

      case 1:
        return new b.a.a.a.b0.p.d_2(uri, new m(host.getActivity(), userAgent),
                new b.a.a.a.b0.p.a_2.a_3(dataSourceFactory), handler, eventListener);

      case 2:
        return new b.a.a.a.b0.o.f(uri, dataSourceFactory, handler, eventListener);

      case 3:
        return new b.a.a.a.b0.e(uri, dataSourceFactory, new b.a.a.a.y.c_2(),
                handler, eventListener);

      default: {
        throw new IllegalStateException("Unsupported type: " + type);
      }
    }
  }

  private void preparePlayer(boolean playWhenReady) {
    mediaPlayer = b.a.a.a.f.a(host.getActivity(), rendererBuilder,
            new b.a.a.a.c_2(), null, playWhenReady);

    mediaPlayer.a((b.a.a.a.e.a_2) host);
    mediaPlayer.a((b.a.a.a.e.a_2) eventListener);
    mediaPlayer.a((b.a.a.a.a0.c_2.a_2) eventListener);
    mediaPlayer.a((t.c_2) host);

    if (resetPosition) {
      mediaPlayer.a(resumePosition);
    }

    mediaPlayer.a(this.playWhenReady);
    mediaPlayer.a(speed);

    host.onPlayerCreated();
  }

  private void saveResumePosition() {
    resumePosition = getBufferedPosition();
  }

  @Override
  public void initialize() {
    userAgent = s.a(host.getActivity(), "ExoPlayerDemo");
    dataSourceFactory = new m(host.getActivity(), userAgent, bandwidthMeter);
  }

  @Override
  public void setSpeed(float speed) {
    this.speed = speed;
    if (mediaPlayer != null) {
      saveResumePosition();
      mediaPlayer.a(speed);
    }
  }

  @Override
  public void seekTo(long position) {
    if (mediaPlayer != null) {
      mediaPlayer.a(position);
    }
  }

  Context context;

  @Override
  public void open(Uri uri, Context context) {
    this.context = context;
    if (!isPrepared()) {
      eventListener = new PlaybackListener();
      bandwidthListener = new b.a.a.a.d0.a_2.a_3(bandwidthMeter);
      rendererBuilder = new b.a.a.a.d0.c_2(handler, bandwidthListener);
      rendererBuilder.a(host);
      rendererBuilder.a(eventListener);
      preparePlayer(false);
      playerCreated = true;
    }

    if (playerCreated) {
      g mediaSource = buildMediaSource(uri, "");
      mediaPlayer.a(mediaSource, !resetPosition);
      mediaPlayer.a(resumePosition);

      KeyguardManager myKM = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
      if (myKM.inKeyguardRestrictedInputMode()) {
        playWhenReady = false;
      }
      mediaPlayer.a(playWhenReady);

      playerCreated = false;
      host.onPlayerPrepared();
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (mediaPlayer != null) {
      mediaPlayer.a(playWhenReady);
    }
  }

  @Override
  public long getCurrentPosition() {
    return mediaPlayer == null ? 0 : mediaPlayer.b();
  }

  @Override
  public boolean isPlaying() {
    return mediaPlayer != null && mediaPlayer.c();
  }

  @Override
  public long getDuration() {
    return mediaPlayer == null ? 0 : mediaPlayer.d();
  }

  @Override
  public int getPlaybackState() {
    return mediaPlayer == null ? 0 : mediaPlayer.e();
  }

  @Override
  public long getBufferedPosition() {
    return mediaPlayer == null ? 0 : mediaPlayer.f();
  }

  @Override
  public boolean isPrepared() {
    return mediaPlayer != null;
  }

  @Override
  public void release() {
    if (mediaPlayer != null) {
      playWhenReady = mediaPlayer.c();
      resetPosition = false;
      resumePosition = mediaPlayer.f();
      mediaPlayer.a();
      mediaPlayer = null;
      eventListener = null;
      rendererBuilder = null;
    }
  }

  @Override
  public t getPlayer() {
    return mediaPlayer;
  }

  @Override
  public void resetResumePosition() {
    resumePosition = 0;
  }
}
