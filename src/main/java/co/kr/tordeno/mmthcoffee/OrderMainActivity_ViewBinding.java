/*
 * Finds the web view and the offline layout in the given root view and assigns them to the
 * activity's fields; findRequiredViewAsType throws if a view is missing or has the wrong type.
 * unbind does nothing, so the fields keep their views.
 */
package co.kr.tordeno.mmthcoffee;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.kr.tordeno.mmthcoffee.Webview.OrderWebView;

public class OrderMainActivity_ViewBinding<T extends OrderMainActivity> implements Unbinder {
	public OrderMainActivity_ViewBinding(T activity, View view) {
		activity.orderWebView = Utils.findRequiredViewAsType(view, R.id.orderWebView, "field 'orderWebView'", OrderWebView.class);
		activity.notOnlineImageView = Utils.findRequiredViewAsType(view, R.id.notOnlineLayout, "field 'notOnlineImageView'", RelativeLayout.class);
	}

	@Override
	public void unbind() {
	}

}
