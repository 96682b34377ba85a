/*
 * Shows the blank layout, adds a taxi image on top of it and shows a "Success1" toast.
 */
package com.calnovex.driver;

import adapter.BaseActivity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

public class BlankActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features are set before super.onCreate and setContentView, since they must
		// precede any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blank);
		
		ImageView im2=new ImageView(BlankActivity.this);

	    im2.setId(1);
	    im2.setMinimumWidth(50);
	    im2.setMaxWidth(50);
	    im2.setMinimumHeight(50);
	    im2.setMaxHeight(50);
	    im2.setImageResource(R.drawable.taxi);
	    // addContentView places the image over the existing layout rather than replacing it.
	    addContentView(im2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	    		ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    
	    
	    Toast.makeText(BlankActivity.this,"Success1",Toast.LENGTH_LONG).show();
		
	}

	
}
