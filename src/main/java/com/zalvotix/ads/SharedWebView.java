/*
 * Keeps one WebView that several hosts can share, registered by id in a static map, and moves it
 * between host contexts. getWebView rebinds the view's MutableContextWrapper to the caller's
 * context and removes the view from its old parent. It then schedules a detach check every 5
 * seconds, which removes the view from its parent and rebinds it to the application context once
 * the last context is a finishing Activity. onRetain and onRelease keep a reference count; when it
 * reaches zero, a task 10 seconds later loads an empty page and drops the map entry if the count
 * is still zero. Calls from page JavaScript on the "AdvClientAPIProxy" bridge are passed on to
 * every registered listener.
 */
package com.zalvotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedWebView implements ReferencesCounterInterface {
  /**
   * Entries are added by the constructor and removed only by destroyRunnable, so getInstance
   * returns null for an id once its teardown has run.
   */
  private static SparseArray<SharedWebView> sharedWebViews = new SparseArray<SharedWebView>();
  /**
   * Both runnables are posted here so that detaching and teardown happen on the main thread, where
   * view operations belong.
   */
  private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

  private InterceptClickWebView webView;
  private Context applicationContext;
  /**
   * Held weakly so the shared view does not keep a host Activity alive; only the detach check
   * reads it.
   */
  private WeakReference<Context> lastContext;
  // Copied on write, since the bridge thread goes through it while the main thread changes it.
  private CopyOnWriteArrayList<AdvClientApiListener> apiListeners;

  private int id;
  /**
   * Ids start at 1 and only grow, so an id is not handed out twice in a process.
   */
  private static int NEXT_ID = 1;
  private String oldBannerConfig;

  private SharedWebView(int id, Context context) {
    this.id = id;
    applicationContext = context;
    this.apiListeners = new CopyOnWriteArrayList<AdvClientApiListener>();
    // The wrapper lets the base context be swapped later without recreating the WebView.
    webView = new InterceptClickWebView(new MutableContextWrapper(context));
    sharedWebViews.put(id, this);

    // The bridge object keeps only a weak reference back to this instance.
    webView.addJavascriptInterface(new SharedAdvClientApi(this), "AdvClientAPIProxy");
  }

  public static SharedWebView newInstance(Context context) {
    return new SharedWebView(NEXT_ID++, context);
  }

  public static SharedWebView getInstance(int id) {
    return sharedWebViews.get(id);
  }

  private Runnable detachRunnable = new Runnable() {
    @Override
    public void run() {
      if (lastContext != null) {
        // The view is detached only when no context was ever set or the last context is an
        // Activity that is finishing; a cleared reference or any other context keeps the check
        // polling.
        if (lastContext.get() == null || !(lastContext.get() instanceof Activity)
            || !((Activity) lastContext.get()).isFinishing()) {
          // For example, while the host Activity is still running, the check simply reposts itself
          // every 5000 ms until that Activity finishes.
          mainThreadHandler.postDelayed(detachRunnable, 5000);
          return;
        }
      }

      if (webView.getParent() != null) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }

      ((MutableContextWrapper) webView.getContext()).setBaseContext(applicationContext);
    }
  };

  private Runnable destroyRunnable = new Runnable() {
    @Override
    public void run() {
      // The count is checked again because an onRetain during the 10 second delay means the view
      // is in use once more, and teardown is then skipped.
      if (referencesCount == 0) {
        mainThreadHandler.removeCallbacks(detachRunnable);
        loadEmptyHtml();

        sharedWebViews.remove(id);
      }
    }
  };

  public InterceptClickWebView getWebView(Context context) {
    // If the context is unchanged, the view is returned as is and the pending detach timer is not
    // restarted.
    if (((MutableContextWrapper) webView.getContext()).getBaseContext() != context) {
      lastContext = new WeakReference<Context>(context);

      // A view can have only one parent, so it is removed before the new host adds it.
      if (webView.getParent() != null) {
        ((ViewGroup) webView.getParent()).removeView(webView);
      }

      ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
      // Removing first leaves at most one pending detach check per instance.
      mainThreadHandler.removeCallbacks(detachRunnable);
      mainThreadHandler.postDelayed(detachRunnable, 5000);
    }
    return webView;
  }

  public void addAdvClientApiListener(AdvClientApiListener listener) {
    // Removing before adding prevents duplicate entries and moves an existing listener to the end
    // of the dispatch order.
    apiListeners.remove(listener);
    apiListeners.add(listener);
  }

  public void removeAdvClientApiListener(AdvClientApiListener listener) {
    apiListeners.remove(listener);
  }

  public int getId() {
    return id;
  }

  private void loadEmptyHtml() {
    webView.loadData("<html><body></body></html>", "text/html", "utf-8");
  }

  public void setOldBannerConfig(String oldBannerConfig) {
    this.oldBannerConfig = oldBannerConfig;
  }

  private int referencesCount = 0;

  @Override
  public synchronized void onRetain() {
    ++referencesCount;
  }

  @Override
  public synchronized void onRelease() {
    --referencesCount;
    // For example, two hosts retain (count 2) and both release (count 0); only the second release
    // schedules teardown 10000 ms later.
    if (referencesCount == 0) {
      mainThreadHandler.postDelayed(destroyRunnable, 10000);
    }
  }

  public String getOldBannerConfig() {
    return oldBannerConfig;
  }

  /**
   * Static and holding only a weak reference, so the JavaScript bridge does not keep the
   * SharedWebView reachable; after it is collected, every bridge call does nothing.
   */
  private static class SharedAdvClientApi extends AdvClientApi {
    private WeakReference<SharedWebView> sharedRef;

    private SharedAdvClientApi(SharedWebView sharedWebView) {
      sharedRef = new WeakReference<SharedWebView>(sharedWebView);
    }

    @JavascriptInterface
    @Override
    public void bannerLoaded() {
      if (sharedRef.get() != null) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed during
        // dispatch do not affect the current loop.
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.bannerLoaded();
        }
      }
    }

    @JavascriptInterface
    @Override
    public void click(String templateParams) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.click(templateParams);
        }
      }
    }

    @JavascriptInterface
    @Override
    public void close(String templateParams) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.close(templateParams);
        }
      }
    }

    @JavascriptInterface
    @Override
    public void open(String url, String templateParams) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.open(url, templateParams);
        }
      }
    }

    @JavascriptInterface
    @Override
    public void track(String event, String templateParams) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.track(event, templateParams);
        }
      }
    }

    @JavascriptInterface
    @Override
    public void waitUntilLoaded() {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.waitUntilLoaded();
        }
      }
    }

    @JavascriptInterface
    @Override
    public void showEnd(int closeCode) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.showEnd(closeCode);
        }
      }
    }

    @JavascriptInterface
    @Override
    public void setTimer() {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.setTimer();
        }
      }
    }

    @JavascriptInterface
    @Override
    public void showPassKey() {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.showPassKey();
        }
      }
    }

    @JavascriptInterface
    @Override
    public void setConfig(String config) {
      if (sharedRef.get() != null) {
        for (AdvClientApiListener listener : sharedRef.get().apiListeners) {
          listener.setConfig(config);
        }
      }
    }
  }

  /**
   * Every callback is a no-op, so a listener overrides only the events it needs.
   */
  static class AdvClientApiListener extends AdvClientApi {
    @Override public void bannerLoaded() {}
    @Override public void click(String templateParams) {}
    @Override public void close(String templateParams) {}
    @Override public void open(String url, String templateParams) {}
    @Override public void track(String event, String templateParams) {}
    @Override public void waitUntilLoaded() {}
    @Override public void showEnd(int closeCode) { }
    @Override public void setTimer() { }
    @Override public void showPassKey() { }
    @Override public void setConfig(String config) { }
  }
}
