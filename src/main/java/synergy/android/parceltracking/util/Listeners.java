/*
 * Keeps an ordered list of non-null listeners and passes each one to a Notifier callback; add,
 * remove and forEachListener lock the instance.
 */
package synergy.android.parceltracking.util;

import java.util.LinkedList;

/**
 * Manages a list of listeners.
 */
public class Listeners<T> {
  private final LinkedList<T> listeners = new LinkedList<T>();

  public synchronized void add(T l) {
    if (l == null) {
      throw new IllegalArgumentException(); // Adding a null listener is an error.
    }
    listeners.add(l);
  }

  /**
   * Only the first equal entry is removed, so a listener added twice stays registered once.
   */
  public synchronized boolean remove(T l) {
    return listeners.remove(l);
  }

  public int size() {
    return listeners.size();
  }

  public interface Notifier<U> {
    void notify(U l);
  }

  /**
   * A notifier must not add or remove listeners on this thread during the pass, or the iteration
   * fails.
   */
  public synchronized void forEachListener(Notifier<? super T> notifier) {
    for (T listener : listeners) {
      notifier.notify(listener);
    }
  }
}
