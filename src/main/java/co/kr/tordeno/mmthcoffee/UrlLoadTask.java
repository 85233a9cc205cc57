/*
 * Carries the activity and URL from the thread that openUrl starts back onto the UI thread, where
 * UrlNavigationTask acts on them.
 */
package co.kr.tordeno.mmthcoffee;

public class UrlLoadTask implements Runnable {

    public final OrderMainActivity activity;
    public final String url;

    public UrlLoadTask(OrderMainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new UrlNavigationTask(this));
    }
}
