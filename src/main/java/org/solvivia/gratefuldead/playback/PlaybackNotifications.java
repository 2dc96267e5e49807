package org.solvivia.gratefuldead.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import com.google.android.exoplayer2.SimpleExoPlayer;

import app.model.Album;
import app.model.Track;

import org.solvivia.gratefuldead.R;
import org.solvivia.gratefuldead.home.HomeActivity;

/**
 * Internal helper for managing and displaying {@link PlayService} notifications.
 */
public final class PlaybackNotifications {
  public static final PlaybackNotifications INSTANCE = new PlaybackNotifications();

  /**
   * The same id is used by startForeground and notify, so an update replaces the foreground
   * notification instead of adding a second one.
   */
  private static final int NOTIFICATION_ID = 12580;

  private PlaybackNotifications() {}

  /**
   * Returns null when there is no player or no current album. The index from
   * getCurrentWindowIndex() is used unchecked, so it must lie within the album's track list.
   */
  private Notification buildNotification(Context context) {
    SimpleExoPlayer player = PlayService.Companion.getPlayer();
    if (player == null) {
      return null;
    }
    Album album = PlayService.Companion.getCurrentAlbumLiveData().getValue();
    if (album == null) {
      return null;
    }
    // index of the track currently played
    int currentTrackIndex = player.getCurrentWindowIndex();
    Track currentTrack = album.getTracks().get(currentTrackIndex);
    NotificationCompat.Action pauseAction = new NotificationCompat.Action(
        R.drawable.ic_pause_white_24dp, context.getString(R.string.pause), pauseIntent(context));
    NotificationCompat.Action playAction = new NotificationCompat.Action(
        R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.play), playIntent(context));
    NotificationCompat.Action prevAction = new NotificationCompat.Action(
        R.drawable.ic_skip_previous_white_24dp,
        context.getString(R.string.previous),
        previousIntent(context));
    NotificationCompat.Action nextAction = new NotificationCompat.Action(
        R.drawable.ic_skip_next_white_24dp, context.getString(R.string.next), nextIntent(context));
    String channelId = createChannel(context);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
    builder.setOngoing(true); // notification will stay in tray
    builder.setSmallIcon(R.drawable.ic_music_note_white_36dp);
    builder.setContentIntent(contentIntent(context, album.getFixedId()));
    builder.addAction(prevAction);
    // The middle slot holds play when isPlaying() is false and pause otherwise, so the
    // notification always has exactly three actions.
    builder.addAction(!player.isPlaying() ? playAction : pauseAction);
    builder.addAction(nextAction);
    // notification-specific media style
    androidx.media.app.NotificationCompat.MediaStyle style =
        new androidx.media.app.NotificationCompat.MediaStyle();
    style.setShowCancelButton(true);
    // These indices follow the addAction order above (previous, play/pause, next). Reordering
    // those calls changes which buttons show when collapsed.
    style.setShowActionsInCompactView(0, 1, 2);
    builder.setStyle(style);
    builder.setContentTitle(currentTrack.getTitle());
    builder.setContentText(album.getTitle());
    return builder.build();
  }

  /** Create and return the notification channel for Grateful Dead concerts. Returns empty
   * string if notification channels are not supported. */
  private String createChannel(Context context) {
    // The channel id equals its name, so calling this on every build registers the same channel
    // again rather than adding new ones.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Below O the builder ignores the channel id, so the empty string is never looked up.
      return ""; // notification channels not supported
    }
    String channelName = "GratefulDeadConcerts";
    NotificationChannel channel = new NotificationChannel(
        channelName, channelName, NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Notifications from Grateful Dead Concerts");
    channel.enableVibration(false);
    channel.enableLights(false);
    NotificationManager notificationManager =
        context.getApplicationContext().getSystemService(NotificationManager.class);
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(channel);
    }
    return channelName; // channel id same as channel name
  }

  /** Pending intent for pause action for notification. */
  private PendingIntent pauseIntent(Context context) {
    // service start intent with action name as pause
    Intent intent = new Intent(context, PlayService.class);
    intent.setAction(PlaybackAction.PAUSE.name());
    // All four service intents use request code 0. They stay distinct PendingIntents only because
    // their actions differ.
    return PendingIntent.getService(context, 0, intent, 0);
  }

  /** Pending intent for notification to open play fragment. */
  private PendingIntent contentIntent(Context context, int albumId) {
    Intent intent = HomeActivity.Companion.createIntent(context, R.id.play_fragment, albumId);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // reuse the activity if already on top
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
    // opens the album that is current at the last build.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** Start the service in foreground with the playback notification. Returns true upon
   * successful start of foreground service. */
  public boolean startPlaybackForeground(LifecycleService service) {
    // The service is put in the foreground only when a notification can be built. On false, the
    // caller is left without a foreground start.
    Notification notification = buildNotification(service);
    if (notification != null) {
      service.startForeground(NOTIFICATION_ID, notification);
      return true;
    }
    return false;
  }

  /** Update the playback notification. Returns false if notification channels are not
   * supported. */
  public boolean updatePlaybackNotification(Context context) {
    // Below O nothing is posted, even though startPlaybackForeground still works there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false; // notification channels not supported
    }
    Notification notification = buildNotification(context);
    if (notification != null) {
      context.getApplicationContext().getSystemService(NotificationManager.class)
          .notify(NOTIFICATION_ID, notification);
    }
    // Also returns true when no notification could be built and nothing was posted.
    return true;
  }

  /** Pending intent for next action for notification. */
  private PendingIntent nextIntent(Context context) {
    // service start intent with action name as next
    Intent intent = new Intent(context, PlayService.class);
    intent.setAction(PlaybackAction.NEXT.name());
    return PendingIntent.getService(context, 0, intent, 0);
  }

  /** Pending intent for play action for notification. */
  private PendingIntent playIntent(Context context) {
    // service start intent with action name as play
    Intent intent = new Intent(context, PlayService.class);
    intent.setAction(PlaybackAction.PLAY.name());
    return PendingIntent.getService(context, 0, intent, 0);
  }

  /** Pending intent for previous action for notification. */
  private PendingIntent previousIntent(Context context) {
    // service start intent with action name as previous
    Intent intent = new Intent(context, PlayService.class);
    intent.setAction(PlaybackAction.PREVIOUS.name());
    return PendingIntent.getService(context, 0, intent, 0);
  }
}
