/*
 * Tracks waiting periods as pairs of button presses and keeps them in a database. A start press
 * records the current hour and minute and adds a start-time row to layout. The next stop press
 * works out the minutes since that start, adds them to sum, puts the stop time and difference on
 * the same row, updates the total and stores the period through db.addTime. flag_start makes the
 * two buttons alternate. On creation fetchValues reads stored periods back into the stub layout
 * and rebuilds sum from their differences, while the delete button empties the table and resets
 * sum.
 */
package com.calnovex.driver;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Time;
import java.util.List;

public class WaitingActivity extends Activity{
	
	// get elements from View by IDs
	Button start ;
	Button stop;
	Button dlt;
	RelativeLayout layout;
	RelativeLayout stub;
	TextView time;
	TextView total ;
	TextView startTime;
	TextView stopTime;
	TextView stub_start;
	TextView stub_stop;
	TextView stub_diff;
	
	// create objects
	EventDataSQLHelper db ;
	
	// local variables
	int startTimeId = 1;
	/**
	 * View ID counters, one per column: startTimeId and stopTimeId in layout, stubStartId and
	 * stubStopId in stub. Each new view goes BELOW the ID one less than its own, which is the previous row of
	 * its column. So the ranges must stay apart; 5000 rows per column fit before they meet.
	 */
	int stopTimeId = 5000;
	int stubStartId = 10000;
	int stubStopId = 15000;
	/**
	 * Running total in minutes: rebuilt from stored differences in fetchValues, raised by each
	 * stop press and set to 0 by the delete button.
	 */
	int sum =0;
	
	/**
	 * Number of stored periods as reported by db; fetchValues only reads rows when it is above
	 * zero.
	 */
	int flag_count = 0;
	/**
	 * Set to 1 by a start press and back to 0 by the stop press that closes it; start refuses
	 * while it is 1 and stop refuses while it is 0, so presses always pair up.
	 */
	int flag_start = 0;
	int flag_stop = 0;
	/**
	 * Minutes of the most recent period, worked out in the stop handler, then shown and stored.
	 */
	int time_diff = 0;
	
    String counter ;
	String counter1 ;
	String count1 ;
	String count2 ;
	
	// variables for DB
	int started_h;
	int started_m;
	int stopped_h;
	int stopped_m;
	int old_diff;
	int old_tot;
	
	///variables for the current time
	int start_min;
	int start_hours;
	int stop_min;
	int stop_hours;
	
	String start_h;
	String start_m;
	String stop_h;
	String stop_m;
	String total_time;
	String t_diff;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waiting);
        
		start = (Button)findViewById(R.id.btStartWaiting);
    	stop = (Button)findViewById(R.id.btStopWaiting);
    	dlt = (Button)findViewById(R.id.button3);
		layout = (RelativeLayout)findViewById(R.id.linearLayout1);
		stub = (RelativeLayout)findViewById(R.id.linearLayout2);
		total = (TextView)findViewById(R.id.tvWttime);
	
		db = new EventDataSQLHelper(this);
		
		// Must run after db is created and total and stub are looked up, since it writes into all
		// three.
		fetchValues();
		
		dlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the stored table and resets sum, so the next stop press's total counts
				// only periods after the delete.
				db.DeleteTable();
				sum = 0;
				
			}
		});
		
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flag_start==0)
				{
					//update flags
	            	flag_start=1;
	            	flag_stop=0;
	            	
	            	// getHours gives the hour as 0 to 23, so within one day a later hour always
	            	// compares greater.
	            	start_hours = new Time(System.currentTimeMillis()).getHours();
	            	start_min = new Time(System.currentTimeMillis()).getMinutes();
	            	
	            	
	            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
	            			RelativeLayout.LayoutParams.WRAP_CONTENT);
	            	
		            	// setting values for text in textView
	            	
	            	startTime = new TextView(getApplicationContext());
		    		startTime.setId(startTimeId);
		    		// Zero-pads each part below 10. Later checks overwrite earlier ones, so for
		    		// 9:05 the text goes "9:05", then "09:5", and ends as "09:05" from the check
		    		// for both; 14:00 ends as "14:00".
		    		if(start_min<10||start_hours<10)
		            {
		            	if(start_min<10)
		            	{
		            		startTime.setText(start_hours+":0"+start_min);
		            	}
		            	if(start_hours<10)
		            	{
		            		startTime.setText("0"+start_hours+":"+start_min);
		            	}
		            	if(start_min<10&&start_hours<10)
		            	{
		            		startTime.setText("0"+start_hours+":0"+start_min);
		            	}
		            	if(start_min==0&&start_hours>9)
		            	{
		            		startTime.setText(start_hours+":00");
		            	}
		            	
		            }
		    		
	        		// Both parts already have two digits, so 14:35 is shown as is.
	        		if(start_min>9&&start_hours>9)
	            	{
	            		startTime.setText(start_hours+":"+start_min);
	            	}
	        		
	        		
		    		startTime.setTextColor(Color.BLACK);
		    		
		    		// Places the row under the previous start view; for the first row the anchor
		    		// is 0, which RelativeLayout treats as no rule, so it sits at the top.
		    		params.addRule(RelativeLayout.BELOW, startTime.getId()-1);
		    		
		    		// final layout
		    		layout.addView(startTime, params);
		    		
		    		// Moves the ID on so the next start row anchors below this one.
		    		startTimeId++;
				}
            	else
            	{
			    		Toast.makeText(getApplicationContext(), "Please press stop waiting button first", Toast.LENGTH_SHORT).show();
            	}
					
				}
		});
		
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only after an unmatched start press; otherwise it asks for start first.
				if(flag_start==1)
				{
					
					stop_hours = new Time(System.currentTimeMillis()).getHours();
	            	stop_min = new Time(System.currentTimeMillis()).getMinutes();
	            	
	            	// finding time difference
	            	if(start_hours== stop_hours)
	            	{
	            		time_diff = stop_min- start_min;
	            	}
	            	else if(start_hours < stop_hours)
	            	{
	            		// Whole hours in minutes, then the minute gap added or taken off. Start
	            		// 9:50, stop 11:10: temp1 = 120, temp2 = 40, so 80. Start 9:10, stop
	            		// 10:40: 60 + 30 = 90.
	            		int temp1 = (stop_hours - start_hours)*60;
	            		
	            		if(start_min > stop_min)
	            		{
	            			int temp2 =start_min - stop_min;
	            			
	            			time_diff = temp1 - temp2;
	            		}
	            		
	            		if(start_min < stop_min)
	            		{
	            			int temp2 =stop_min - start_min;
	            			
	            			time_diff = temp1 + temp2;
	            		}
	            		else if(start_min == stop_min)
	            		{
	            			time_diff = temp1;
	            		}
	            	}
	            	else
	            	{
	            		// Stopped after midnight: the hours run on past 24.
	            		time_diff = (stop_hours + 24 - start_hours)*60 + stop_min - start_min;
	            	}
	            	
	            	
	        		// Adds this period to the running total that is shown in total and stored with
	        		// the row.
	        		sum+=time_diff;
	            	
	            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
	            			RelativeLayout.LayoutParams.WRAP_CONTENT); 
	            	
	            	stopTime = new TextView(getApplicationContext());
	            	stopTime.setId(stopTimeId);
		            	
	            	if(stop_min<10||stop_hours<10)
		            {
		            	if(stop_min<10)
		            	{
		            		stopTime.setText(stop_hours+":0"+stop_min);
		            	}
		            	if(stop_hours<10)
		            	{
		            		stopTime.setText("0"+stop_hours+":"+stop_min);
		            	}
		            	if(stop_min<10&&stop_hours<10)
		            	{
		            		stopTime.setText("0"+stop_hours+":0"+stop_min);
		            	}
		            	if(stop_min==0&&stop_hours>9)
		            	{
		            		stopTime.setText(stop_hours+":00");
		            	}
		            	
		            }
		    		
	        		if(stop_min>9&&stop_hours>9)
	            	{
	        			stopTime.setText(stop_hours+":"+stop_min);
	            	}
	        		// startTime still holds the view made by the start press this stop closes, so
	        		// the stop time sits to the right of its own start time, 60 pixels off.
	        		params.addRule(RelativeLayout.RIGHT_OF,startTime.getId());
	        		params.leftMargin = (60);
	        		stopTime.setTextColor(Color.BLACK);
	        		// Stacks this stop view under the previous stop view.
	        		params.addRule(RelativeLayout.BELOW, stopTime.getId()-1);
	        		layout.addView(stopTime, params);
			        	
	        		stopTimeId++;
	        		
	        		
	        		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
	            			RelativeLayout.LayoutParams.WRAP_CONTENT, 
	            			RelativeLayout.LayoutParams.WRAP_CONTENT); 
		            	
	        		// The difference view gets no ID of its own, since nothing anchors on it.
	        		time = new TextView(getApplicationContext());
	            	
	            	
	            	// Pads one-digit minutes, e.g. 5 becomes "05".
	            	if(time_diff<10)
	            	{
	            		time.setText("0"+time_diff);
	            	}
	            	else if(time_diff>9)
	            	{
	            		time.setText(time_diff+"");
	            	}
	            	
	            	time.setTextColor(Color.BLACK);
	        		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		            // stopTimeId has already moved on, but stopTime.getId() is this row's own ID,
		            // so minus one anchors the difference under the previous row's stop view,
		            // level with this row.
		            params1.addRule(RelativeLayout.BELOW, stopTime.getId()-1);
		            params1.rightMargin = 0;
		            layout.addView(time, params1);
	            
	        		// Shows the new running total, padded the same way as the difference.
	        		if(sum<10)
	            	{
	            	total.setText("0"+sum);
	            	}
	            	else if(sum>9)
	            	{
	            		total.setText(sum+"");
	            	}	
	            	
	            	// storing details into DB
	            	db.addTime( start_min, start_hours, stop_min, stop_hours, time_diff, sum);
	            	
		            // Closes the period so a new start press is accepted.
		            flag_start=0;
		            flag_stop=1;
				}
            	else
            	{
		    		Toast.makeText(getApplicationContext(), "Please press start waiting button first", Toast.LENGTH_SHORT).show();
            	}
		}});
	}
	
	/**
	 * Rebuilds the on-screen history from the database: for each stored period it adds the
	 * difference to sum and appends a row of start time, stop time and difference to stub,
	 * stepping the stub ID counters the way the buttons step theirs.
	 */
	public void fetchValues()
	{
		flag_count = db.getWaitingCount();
        
		if(flag_count>0)
		{
			List<WaitingDetail> det = db.getAllWaitingDetail();
			for (WaitingDetail cn : det) 
			{
				// storing data into variables
				 // .get() are written in WaitingDetail
				started_m = cn.get_startM();
				started_h = cn.get_startH();
				stopped_m = cn.get_stopM();
				stopped_h = cn.get_stopH();
				old_diff = cn.get_difference();
				old_tot = cn.get_totalTime();
				
				// getting old time difference and total time
            	sum = old_diff + sum;
            	
            	// Each row overwrites the total text with its stored total, so the last row read
            	// sets what stays shown.
            	if(old_tot<10)
            	{
            		total.setText("0"+old_tot);
            	}
            	else if(old_tot>9)
            	{
            		total.setText(old_tot+"");
            	}
            	
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, 
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				stub_start = new TextView(getApplicationContext());
				stub_start.setId(stubStartId);
				
				RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
        			    RelativeLayout.LayoutParams.WRAP_CONTENT, 
        			    RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, 
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				stub_stop = new TextView(getApplicationContext());
				stub_diff = new TextView(getApplicationContext());
				
				
				// getting data into textViews
				if(started_m<10||started_h<10)
	            {
	            	if(started_m<10)
	            	{
	            		stub_start.setText(started_h+":0"+started_m);
	            	}
	            	if(started_h<10)
	            	{
	            		stub_start.setText("0"+started_h+":"+started_m);
	            	}
	            	if(started_m<10&&started_h<10)
	            	{
	            		stub_start.setText("0"+started_h+":0"+started_m);
	            	}
	            	if(started_m==0&&started_h>9)
	            	{
	            		stub_start.setText(started_h+":00");
	            	}
	            	
	            }
				if(started_m>9&&started_h>9)
            	{
					stub_start.setText(started_h+":"+started_m);
            	}
	    		
				
				// getting id textView and margins 
				params3.addRule(RelativeLayout.BELOW, stub_start.getId()-1);
				stub_start.setTextColor(Color.BLACK);
				stub.addView(stub_start, params3);
				stubStartId++;
				
				// rendering view for textView 
				params4.addRule(RelativeLayout.RIGHT_OF,stub_start.getId());
				params4.leftMargin = (60);
				// stubStopId starts at 15000 so stop IDs never meet the start IDs from stubStartId in
				// the same stub layout.
				stub_stop.setId(stubStopId);
				stub_stop.setTextColor(Color.BLACK);
				if(stopped_m<10||stopped_h<10)
	            {
	            	if(stopped_m<10)
	            	{
	            		stub_stop.setText(stopped_h+":0"+stopped_m);
	            	}
	            	if(stopped_h<10)
	            	{
	            		stub_stop.setText("0"+stopped_h+":"+stopped_m);
	            	}
	            	if(stopped_m<10&&stopped_h<10)
	            	{
	            		stub_stop.setText("0"+stopped_h+":0"+stopped_m);
	            	}
	            	if(stopped_m==0&&stopped_h>9)
	            	{
	            		stub_stop.setText(stopped_h+":00");
	            	}
	            	
	            }
	    		if(stopped_m>9&&stopped_h>9)
            	{
	    			stub_stop.setText(stopped_h+":"+stopped_m);
            	}
	    		
				
				// setting the layout 
	    		params4.addRule(RelativeLayout.BELOW, stub_stop.getId()-1);
	    		stub.addView(stub_stop, params4);
				stubStopId++;
				
				
				// Pads single-digit differences, e.g. 8 becomes "08".
				if(old_diff<10)
				{
					stub_diff.setText("0"+old_diff);
				}
				else
				{
					stub_diff.setText(old_diff+"");
				}
				stub_diff.setTextColor(Color.BLACK);
				// The difference sits at the right edge under the previous row's stop view, which
				// lines it up with this row.
				params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params5.addRule(RelativeLayout.BELOW, stub_stop.getId()-1);
				params5.rightMargin = 0;
				stub.addView(stub_diff, params5);
				
			}
			
		}
	}
	
	 /**
	  * Clears the title, paints the action bar black, shows the Home button as up, then inflates
	  * the main menu.
	  */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {                                        

		   // set title
		   setTitle("");
		    
		   //Setting Action Bar background color
		   ActionBar actionbar = getActionBar();
		   actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
		   
		   // action bar Home button
		   actionbar.setDisplayHomeAsUpEnabled(true);
		   
		   getMenuInflater().inflate(R.menu.main, menu);
	        return super.onCreateOptionsMenu(menu);
	    }                                                                                   
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // any menu item, including the action bar Home button, goes back
	    	onBackPressed();
	        return true;
	    }
	@Override
	protected void onResume() {
		super.onResume();
		// Registers through adapter.Endpoints each time the activity comes to the front; onPause
		// undoes it.
		adapter.Endpoints.registerReciver(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any failure while unregistering is shown as a long toast instead of being thrown out of
		// onPause.
		try {
			adapter.Endpoints.UnregisterReciver(this);
		} catch (Exception e) {
			Toast.makeText(getApplication(), e.getMessage(), Toast.LENGTH_LONG).show();

		}
	}
	
}
