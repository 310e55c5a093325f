/*
 * Callback whose post method hands a value to the UI thread, where handle then receives it.
 */
package unnamed;

public abstract class AsyncCallback<T> {
  public final void post(final T value) {
    UiThreads.instance.postToUi(new Runnable() {
      @Override
      public final void run() {
        handle(value);
      }
    });
  }
  
  protected abstract void handle(T value);
}
