package synergy.android.parceltracking.util;

import android.annotation.TargetApi;
import android.transition.Transition;

@TargetApi(19)
public class TransitionUtils {
  /**
   * Calls the callback once, with the transition, when it ends. A null transition (a window
   * without an enter transition) has nothing to wait for, so the callback gets null at once.
   */
  public static void whenFinishedDoOnce(Transition transition,
                                        final Listeners.Notifier<Transition> callback) {
    if (transition == null) {
      callback.notify(null);
      return;
    }
    transition.addListener(new Transition.TransitionListener() {
      @Override
      public void onTransitionEnd(Transition t) {
        t.removeListener(this);
        callback.notify(t);
      }

      @Override
      public void onTransitionStart(Transition t) {}

      @Override
      public void onTransitionCancel(Transition t) {}

      @Override
      public void onTransitionPause(Transition t) {}

      @Override
      public void onTransitionResume(Transition t) {}
    });
  }

  private TransitionUtils() {}
}
