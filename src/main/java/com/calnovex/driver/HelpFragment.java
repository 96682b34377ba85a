/*
 * Shows the help screen and wires its single button to open BlankActivity. The layout is inflated
 * in onCreateView, and the click listener is attached in onActivityCreated, after the view exists.
 */
package com.calnovex.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

public class HelpFragment extends Fragment {
	
	Button tvCall;
	String uri;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_help, container, false);
		
		return rootView;
	}
	
	
	
	@Override
	public void  onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getView() is non-null here only because onCreateView has already returned the inflated
		// layout. The cast assumes tvCallH is a Button.
		tvCall   = (Button)getView().findViewById(R.id.tvCallH);
		uri = "tel:5550100000" ;
		
		tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                try {
                	
                	Intent i = new Intent(getActivity(), BlankActivity.class); 
					
					startActivity(i);
					
				} catch (Exception e) {
					// Any exception from startActivity, such as an ActivityNotFoundException, is
					// reported with a long toast and a printed stack trace instead of crashing the
					// screen.
					Toast.makeText(getActivity(),"Your call has failed...",
		                       Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
                
            }
        });

		
	}


}
