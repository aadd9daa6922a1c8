/*
 * Keeps static per-network handler references and one shared fallback index, so every instance
 * sees the same state. The dispatch methods forward Activity create, pause and resume to each
 * handler that exists. loadFallbackAd advances the index, scans up to maxFallbackIndex for a
 * network to enable, then looks up the ad view that matches that network's priority.
 * resetFallbackIndex starts the order again.
 */
package com.misaria.naghamat;

import android.app.Activity;
import android.view.View;

public final class FallbackAdManager implements FallbackCallback {

  /**
   * As a false constant it makes maxFallbackIndex come out as max(0, 7) = 7, and the
   * network-selection branch in loadFallbackAd is not entered.
   */
  private static final boolean fallbackEnabled = false;

  private static int admobIndex = -1;
  private static int airpushIndex = -1;
  private static int appBrainIndex = -1;
  private static int chartboostIndex = -1;
  private static int heyzapIndex = -1;
  private static int fallbackStartIndex = 0;
  private static int leadBoltIndex = -1;
  private static int mobFoxIndex = -1;
  private static int inMobiIndex = -1;
  private static int millennialIndex = -1;
  private static int mopubIndex = -1;
  private static int smaatoIndex = -1;
  private static int vungleIndex = -1;
  private static int adColonyIndex = -1;
  private static int admobBackupIndex = -1;
  private static int airpushBackupIndex = -1;
  private static int appBrainBackupIndex = -1;
  private static int chartboostBackupIndex = -1;
  private static int heyzapBackupIndex = -1;
  private static int leadBoltBackupIndex = -1;
  private static int mobFoxBackupIndex = -1;
  private static int inMobiBackupIndex = -1;
  private static int millennialBackupIndex = -1;
  private static int mopubBackupIndex = -1;
  private static int smaatoBackupIndex = -1;
  private static int vungleBackupIndex = -1;

  /**
   * Handler references are static, so one set is shared by all instances; each stays null until
   * created, and the dispatch methods skip null ones.
   */
  private static AdmobHandler admobHandler;

  private static AirpushHandler airpushHandler;

  private static AppBrainHandler appBrainHandler;

  private static ChartboostHandler chartboostHandler;

  private static LeadBoltHandler leadBoltHandler;

  private static MobFoxHandler mobFoxHandler;

  private static InMobiHandler inMobiHandler;

  private static MillennialHandler millennialHandler;

  /**
   * The mopub slot holds an EmptyAdView, whose showAd and isLoaded always return false.
   */
  private static EmptyAdView mopubHandler;

  private static SmaatoHandler smaatoHandler;

  private static HeyzapHandler heyzapHandler;

  private static AdColonyHandler adColonyHandler;

  private static VungleHandler vungleHandler;

  /**
   * Position in the fallback order: reset sets it to 0, and each loadFallbackAd call with a
   * non-null view increments it before scanning, so the first scan after a reset starts at 1.
   */
  private static int currentFallbackIndex;

  /**
   * Always 7: max(1, 7) when fallback is enabled, max(0, 7) when it is not.
   */
  private static final int maxFallbackIndex = Math.max(fallbackEnabled ? 1 : 0, 7);

  private static boolean adSlotActive = false;

  static void onCleanup() {
  }

  /**
   * Forwards onPause to each handler that has been created, in the same fixed order that
   * dispatchResume and dispatchCreate use.
   */
  static void dispatchPause(Activity activity) {
    if (admobHandler != null) admobHandler.onPause(activity);

    if (airpushHandler != null) airpushHandler.onPause(activity);

    if (appBrainHandler != null) appBrainHandler.onPause(activity);

    if (chartboostHandler != null) chartboostHandler.onPause(activity);

    if (heyzapHandler != null) heyzapHandler.onPause(activity);

    if (leadBoltHandler != null) leadBoltHandler.onPause(activity);

    if (mobFoxHandler != null) mobFoxHandler.onPause(activity);

    if (inMobiHandler != null) inMobiHandler.onPause(activity);

    if (millennialHandler != null) millennialHandler.onPause(activity);

    if (mopubHandler != null) mopubHandler.onPause(activity);

    if (smaatoHandler != null) smaatoHandler.onPause(activity);

    if (vungleHandler != null) vungleHandler.onPause(activity);

    if (adColonyHandler != null) adColonyHandler.onPause(activity);
  }

  /**
   * Resume counterpart of dispatchPause; handlers that were never created are skipped.
   */
  static void dispatchResume(Activity activity) {
    if (admobHandler != null) admobHandler.onResume(activity);

    if (airpushHandler != null) airpushHandler.onResume(activity);

    if (appBrainHandler != null) appBrainHandler.onResume(activity);

    if (chartboostHandler != null) chartboostHandler.onResume(activity);

    if (heyzapHandler != null) heyzapHandler.onResume(activity);

    if (leadBoltHandler != null) leadBoltHandler.onResume(activity);

    if (mobFoxHandler != null) mobFoxHandler.onResume(activity);

    if (inMobiHandler != null) inMobiHandler.onResume(activity);

    if (millennialHandler != null) millennialHandler.onResume(activity);

    if (mopubHandler != null) mopubHandler.onResume(activity);

    if (smaatoHandler != null) smaatoHandler.onResume(activity);

    if (vungleHandler != null) vungleHandler.onResume(activity);

    if (adColonyHandler != null) adColonyHandler.onResume(activity);
  }

  /**
   * Create counterpart of dispatchPause, called with the same Activity that later pause and resume
   * calls receive.
   */
  static void dispatchCreate(Activity activity) {
    if (admobHandler != null) admobHandler.onCreate(activity);

    if (airpushHandler != null) airpushHandler.onCreate(activity);

    if (appBrainHandler != null) appBrainHandler.onCreate(activity);

    if (chartboostHandler != null) chartboostHandler.onCreate(activity);

    if (heyzapHandler != null) heyzapHandler.onCreate(activity);

    if (leadBoltHandler != null) leadBoltHandler.onCreate(activity);

    if (mobFoxHandler != null) mobFoxHandler.onCreate(activity);

    if (inMobiHandler != null) inMobiHandler.onCreate(activity);

    if (millennialHandler != null) millennialHandler.onCreate(activity);

    if (mopubHandler != null) mopubHandler.onCreate(activity);

    if (smaatoHandler != null) smaatoHandler.onCreate(activity);

    if (vungleHandler != null) vungleHandler.onCreate(activity);

    if (adColonyHandler != null) adColonyHandler.onCreate(activity);
  }

  /**
   * Resets the current fallback index to 0
   */
  @Override
  public final void resetFallbackIndex() {
    currentFallbackIndex = 0;
  }

  /**
   * Gets the next ad network for the given ad view as a fallback
   */
  @Override
  public final void loadFallbackAd(View adView) {
    // A null view makes the call a no-op and leaves the index unchanged.
    if (adView != null) {
      // move to the next ad network
      currentFallbackIndex++;

      // find the next one
      AdNetwork nextAdNetwork = null;

      // Scans from the advanced index through 7 inclusive, so after a reset the first call checks
      // 1 to 7; once the index passes 7 the loop body never runs.
      for (int i = currentFallbackIndex; i <= maxFallbackIndex; ++i) {
        // The LeadBolt handler is created lazily the first time this branch matches and is reused
        // on later matches.
        if (fallbackEnabled && (i == -1)) {
          if (leadBoltHandler == null) {
            leadBoltHandler = new LeadBoltHandler();
          }

          nextAdNetwork = leadBoltHandler;
        }

        // The first match wins: it gets this manager as its callback and is enabled, and the scan
        // stops.
        if (nextAdNetwork != null) {
          // set the ad callback
          nextAdNetwork.manager = this;
          nextAdNetwork.enabled = true;
          break;
        }
      }

      if (nextAdNetwork != null) {
        // Looks up an ad view by the chosen network's priority, starting from the given view; when
        // none is found, no validation is done.
        View ad =
            AdViewHelper.findAdView(adView, nextAdNetwork.getPriority());

        if (ad != null) {
          nextAdNetwork.isViewValid(ad);
        }

        return;
      }
    }
  }
}
