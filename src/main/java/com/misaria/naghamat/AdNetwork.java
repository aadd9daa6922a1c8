/*
 * Each method is a default for subclasses to override. showAd shows nothing and returns false,
 * createView returns null, isLoaded and isViewValid return false, getPriority ranks at 0, and the
 * lifecycle hooks do nothing.
 */
package com.misaria.naghamat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network of the fallback manager; by itself it shows no ad.
 */
public abstract class AdNetwork {
  FallbackCallback manager;

  boolean enabled;

  public boolean showAd(Activity rootActivity, ViewGroup parent,
      AdListener listener) {
    return false;
  }

  public View createView(LayoutInflater inflater) {
    return null;
  }

  protected boolean isLoaded() {
    return false;
  }

  protected boolean isViewValid(View adView) {
    return false;
  }

  protected int getPriority() {
    return 0;
  }

  void onCreate(Activity activity) {
  }

  void onPause(Activity activity) {
  }

  void onResume(Activity activity) {
  }
}
