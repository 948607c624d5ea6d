/*
 * Wraps an ExoPlayer that is built lazily on the first open. Play-when-ready, speed and the resume
 * position are kept across release, so a later open restores them. Call initialize first, because
 * player construction and media source building use the bandwidth meter and data source factory it
 * creates. open picks a media source from the URI's extension, prepares it, seeks to the saved
 * position and reports back through the PlayerHost callbacks. Queries return 0 or false while no
 * player exists.
 */
package app.player.playback;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

/**
 * Communicates with the player and perform media actions
 */
public class PlayerControllerImpl implements PlayerController {

  private DefaultBandwidthMeter bandwidthMeter;

  private final PlayerHost host;
  private DefaultDataSourceFactory dataSourceFactory;
  private ExoPlayer mediaPlayer;
  private EventLogger eventListener;
  private ExoTrackSelection.Factory trackSelectionFactory;
  private String userAgent;
  /**
   * Position in ms that the next open seeks to; release and setSpeed set it, and
   * resetResumePosition clears it to 0.
   */
  private long resumePosition = 0;
  /**
   * True only between building the player in open and loading its media, so the load block runs
   * once per player.
   */
  private boolean playerCreated;
  /**
   * Starts true, takes the player's flag on release, and is forced to false when open finds the
   * keyguard active.
   */
  private boolean playWhenReady;
  private boolean resetPosition;
  private Handler handler = new Handler();
  private MappingTrackSelector trackSelector;
  private float speed;

  public PlayerControllerImpl(PlayerHost host) {
    this.host = host;
    this.playWhenReady = true;
    this.resetPosition = false;
    speed = 1.0f;
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    // A non-empty override gets a leading dot; otherwise the last path segment is used, e.g.
    // "video.m3u8" infers HLS and ".mpd" infers DASH.
    String extension = !TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension : uri.getLastPathSegment();
    // content type inferred from the extension picks the media source
    int type = Util.inferContentType(extension);

    switch (type) {
      case C.CONTENT_TYPE_DASH:
        return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                new DefaultDataSourceFactory(host.getActivity(), userAgent))
                .createMediaSource(MediaItem.fromUri(uri));

      case C.CONTENT_TYPE_SS:
        return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                new DefaultDataSourceFactory(host.getActivity(), userAgent))
                .createMediaSource(MediaItem.fromUri(uri));

      case C.CONTENT_TYPE_HLS:
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

      // Anything unrecognised, such as an mp4 file, falls here and plays as a progressive stream.
      case C.CONTENT_TYPE_OTHER:
        return new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                .createMediaSource(MediaItem.fromUri(uri));

      default: {
        throw new IllegalStateException("Unsupported type: " + type);
      }
    }
  }

  /**
   * Builds the player from the track selector and bandwidth meter, so both must already be set.
   */
  private void preparePlayer(boolean playWhenReady) {
    mediaPlayer = new ExoPlayer.Builder(host.getActivity()).setTrackSelector(trackSelector)
            .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();

    mediaPlayer.addListener(host);
    mediaPlayer.addAnalyticsListener(eventListener);

    if (resetPosition) {
      mediaPlayer.seekTo(resumePosition);
    }

    mediaPlayer.setPlayWhenReady(this.playWhenReady);
    mediaPlayer.setPlaybackSpeed(speed);

    // Called after the listeners and speed are applied, so the host sees a configured player.
    host.onPlayerCreated();
  }

  /**
   * getBufferedPosition returns the current playback position, so that is the value saved here.
   */
  private void saveResumePosition() {
    resumePosition = getBufferedPosition();
  }

  /**
   * open uses the meter and factory set here; without this call, player and source construction
   * receive null.
   */
  @Override
  public void initialize() {
    userAgent = Util.getUserAgent(host.getActivity(), "ExoPlayerDemo");
    bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(host.getActivity());
    dataSourceFactory = new DefaultDataSourceFactory(host.getActivity(), userAgent, bandwidthMeter);
  }

  @Override
  public void setSpeed(float speed) {
    this.speed = speed;
    if (mediaPlayer != null) {
      saveResumePosition();
      mediaPlayer.setPlaybackSpeed(speed);
    }
  }

  @Override
  public void seekTo(long position) {
    if (mediaPlayer != null) {
      mediaPlayer.seekTo(position);
    }
  }

  Context context;

  @Override
  public void open(Uri uri, Context context) {
    this.context = context;
    if (!isPrepared()) {
      eventListener = new EventLogger();
      trackSelectionFactory = new AdaptiveTrackSelection.Factory();
      trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
      preparePlayer(false);
      playerCreated = true;
    }

    if (playerCreated) {
      MediaSource mediaSource = buildMediaSource(uri, "");
      // Passing true here resets ExoPlayer's position, and the seek below then moves to
      // resumePosition, e.g. 42000 after a release at 42 s.
      mediaPlayer.setMediaSource(mediaSource, !resetPosition);
      mediaPlayer.prepare();
      mediaPlayer.seekTo(resumePosition);

      // If the screen is locked, playback stays paused, and the field keeps false for later opens.
      KeyguardManager myKM = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
      if (myKM.inKeyguardRestrictedInputMode()) {
        playWhenReady = false;
      }
      mediaPlayer.setPlayWhenReady(playWhenReady);

      // Cleared, so a later open on the same live player loads nothing; release first to switch
      // media.
      playerCreated = false;
      host.onPlayerPrepared();
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (mediaPlayer != null) {
      mediaPlayer.setPlayWhenReady(playWhenReady);
    }
  }

  @Override
  public long getCurrentPosition() {
    return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
  }

  /**
   * Reports the play-when-ready flag, so this is also true while the player is buffering.
   */
  @Override
  public boolean isPlaying() {
    return mediaPlayer != null && mediaPlayer.getPlayWhenReady();
  }

  @Override
  public long getDuration() {
    return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
  }

  @Override
  public int getPlaybackState() {
    return mediaPlayer == null ? 0 : mediaPlayer.getPlaybackState();
  }

  @Override
  public long getBufferedPosition() {
    return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
  }

  @Override
  public boolean isPrepared() {
    return mediaPlayer != null;
  }

  /**
   * Saves play-when-ready and the position, then nulls the player, so isPrepared turns false and
   * the next open builds a new player that resumes there.
   */
  @Override
  public void release() {
    if (mediaPlayer != null) {
      playWhenReady = mediaPlayer.getPlayWhenReady();
      resetPosition = false;
      resumePosition = mediaPlayer.getCurrentPosition();
      mediaPlayer.release();
      mediaPlayer = null;
      eventListener = null;
      trackSelector = null;
    }
  }

  @Override
  public ExoPlayer getPlayer() {
    return mediaPlayer;
  }

  /**
   * Makes the next open start from 0 instead of the position kept by release or setSpeed.
   */
  @Override
  public void resetResumePosition() {
    resumePosition = 0;
  }
}
