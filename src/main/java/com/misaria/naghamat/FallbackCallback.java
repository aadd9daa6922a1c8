/*
 * Type of AdNetwork.manager: the calls a network makes back.
 */
package com.misaria.naghamat;

import android.view.View;

interface FallbackCallback {
  void resetFallbackIndex();

  void loadFallbackAd(View adView);
}
