/*
 * Loads the address passed in the "url" intent extra into a WebView with JavaScript turned on,
 * shows that address in a toast, and reports page loading in the activity title.
 */
package com.calnovex.driver;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public class WebViewAccount extends Activity {
	
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view_account);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		
		
		String URL = getIntent().getStringExtra("url");
		Toast.makeText(getApplication(), URL, Toast.LENGTH_LONG).show();
		
		final Activity account = this;
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
	           // Activities and WebViews measure progress with different scales.
				account.setTitle("Loading...");
				// WebView reports 0 to 100 while the activity progress runs to 10000, so 45
				// becomes 4500; at 100 the title changes to "Done!!!".
				account.setProgress(progress * 100);
				if (progress == 100) {
					account.setTitle("Done!!!");
				}
			}
			
		});
		
		webView.loadUrl(URL);	
	}

}
