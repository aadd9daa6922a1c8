// Stand-in for the Chartboost ad SDK handler: ad networks are not rebuilt; it shows no ad.
package com.misaria.naghamat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ChartboostHandler extends AdNetwork {

  @Override
  public final boolean showAd(Activity rootActivity, ViewGroup parent,
      AdListener listener) {
    return false;
  }

  @Override
  public final View createView(LayoutInflater inflater) {
    return null;
  }

  @Override
  protected final boolean isLoaded() {
    return false;
  }

  @Override
  protected final boolean isViewValid(View adView) {
    return false;
  }

  @Override
  protected final int getPriority() {
    return 0;
  }
}
