package org.solvivia.gratefuldead.playback;

/**
 * Actions used for, e.g., custom intent actions for {@link PlayService}.
 */
public enum PlaybackAction {
  /**
   * Each constant's name() is sent as the intent action that starts PlayService.
   */
  PLAY,
  PAUSE,
  PREVIOUS,
  NEXT
}
