/*
 * Opens the store page named by a string resource, choosing Amazon, another store, or Google Play
 * through MarketUtils. For each store it builds an app-scheme URI and a web fallback and passes
 * both to MarketUtils.openUri.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.widget.Toast;

/* Open a store page for the specified app */
public class Googleplay_1579082182_eeee95b0bc {
	public void runIntent(Context context) {
		String uri = context.getApplicationContext().getResources().getString(R.string.Googleplay_1579082182_eeee95b0bc_sublink);

		if (MarketUtils.isAmazonStore()) { 
			String packageName = MarketUtils.getAmazonAppPath(uri);
			// If no package name can be taken from the link, a toast is shown instead.
			if (packageName.length() > 0) {
				String amazonActionUri = "amzn://apps/" + packageName;
				String amazonWebUri = "http://www.amazon.com/gp/mas/dl/" + packageName;
				MarketUtils.openUri(context, amazonActionUri, amazonWebUri);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isOtherStore()) {
			String storeUri = MarketUtils.getOtherStoreUri(context, uri);
			// A null or empty other-store URI does nothing, with no message.
			if ((storeUri != null) && !storeUri.equals(""))
				MarketUtils.openUri(context, storeUri, storeUri);
		} else {
			String webUri;
			String marketHost;
			String marketUri;
			
			marketUri = uri;
			
			if (marketUri.startsWith("details?") || marketUri.startsWith("developer?")) {
				marketHost = "http://play.google.com/store/apps/";
			} else if (marketUri.startsWith("dev?")) {
				marketHost = "https://play.google.com/store/apps/";
			} else {
				marketHost = "http://play.google.com/store/";
			}

			marketUri = "market://" + uri;
			webUri = marketHost + uri;
			MarketUtils.openUri(context, marketUri, webUri);
		}
	}
}
