package com.misaria.naghamat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdNetwork {
  FallbackCallback manager;

  boolean enabled;

  public abstract boolean showAd(Activity rootActivity, ViewGroup parent,
      AdListener listener);

  public abstract View createView(LayoutInflater inflater);

  protected abstract boolean isLoaded();

  protected abstract boolean isViewValid(View adView);

  protected abstract int getPriority();

  void onCreate(Activity activity) {
  }

  void onPause(Activity activity) {
  }

  void onResume(Activity activity) {
  }
}
