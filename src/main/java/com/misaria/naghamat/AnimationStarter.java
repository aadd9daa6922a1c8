/*
 * Runnable that, when run, starts a stored animation on a view that it holds only through a weak
 * reference.
 */
package com.misaria.naghamat;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

  private final WeakReference viewRef;
  private final Animation animation;

  public AnimationStarter(View view, Animation anim) {
    viewRef = new WeakReference(view);
    animation = anim;
  }

  public final void run() {
    View view = (View) viewRef.get();
    Animation anim = animation;

    // The start is skipped when the view has been collected, no animation was given, or the view
    // is GONE.
    if ((view != null)
        && (anim != null)
        && (view.getVisibility() != View.GONE)) {
      view.startAnimation(anim);
    }
  }
}
