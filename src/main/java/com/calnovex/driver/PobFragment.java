/*
 * Lets a driver start and end a break from the status screen and keeps the break state in the
 * session. Start Break opens a purpose picker, with free text for Other, and calls the go-offline
 * endpoint. Stop Break calls the go-online endpoint. Both calls run through GoOnlineOffline, whose
 * success/response pair decides whether a start or a stop time is stamped and flips the saved
 * button state. StartStopBreeak then posts the times, reason and break ID to the break-calculation
 * script. Its plain-text reply marks the driver online, is stored as the new break ID, or is shown
 * as a toast; the first two relaunch HomeScreen.
 */
package com.calnovex.driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both break buttons itself through onClick.
 */
public class PobFragment extends Fragment implements View.OnClickListener{

	JSONParser jsonParser=new JSONParser();
	JSONObject jsonObject=null;
	
	private Menu menu;
	MenuItem menuitem;
	ProgressBar progressBar;

	StringBuffer buffer;
	ConnectionDetector cd;
	/**
	 * token and driverId come from the session and go with every request; type is fixed to "drv"
	 * when the activity is created.
	 */
	String Status, response, Value,token,startStopButton,ONOFF,type,driverId;
	String startMeter;
	String  accepted, bid,bookingInfo;
	ProgressDialog dialog = null;
	String purposeString;
	private ProgressDialog pDialog;
	SessionManager session;
	/**
	 * Timestamps use yyyy-MM-dd HH:mm:ss. Each break post sets only one of the two times and
	 * leaves the other null. BreakIDFromServer is loaded from the session and cleared when a new
	 * break starts.
	 */
	String startBreakTime,stopBreakTime,BreakIDFromServer;
	Button btStartBreak,btStopBreak;
	/**
	 * Labels for the purpose picker. The entry equal to "other", ignoring case, opens a free-text
	 * prompt instead of being sent as the reason.
	 */
	String[] purposeArray = {"Tea Break", "Lunch Break", "Dinner Break", "Washroom", "Other" };
	ArrayAdapter<String> arrayAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_status, container, false);
		return rootView;
	}


	/**
	 * Working fields for StartStopBreeak. jsonString is also written by GoOnlineOffline, so the
	 * two tasks share it.
	 */
	String jsonString;
	HttpPost httppost;
	HttpResponse httpresponse;
	HttpClient httpclient;
	List<NameValuePair> nameValuePairs;
	InputStream content;
	JSONArray jsonResponseArray;
	JSONArray daArray = null;
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		btStartBreak=(Button)getView().findViewById(R.id.btStartBreak);
		btStopBreak=(Button)getView().findViewById(R.id.btStopBreak);
		btStartBreak.setOnClickListener(this);
		btStopBreak.setOnClickListener(this);
		
		
		session = new SessionManager(getActivity());
		HashMap<String, String> user = session.getUserDetails();
		ONOFF= user.get("OnOff");
		token = user.get("token");
		driverId = user.get("driverId");
		startStopButton=user.get("startstopbreak");
		BreakIDFromServer=user.get("breakid");
		type="drv";
		// A null, empty or literal "null" saved state counts as no break in progress, so only
		// Start Break stays visible.
		if(startStopButton!=null&&!startStopButton.isEmpty() && !startStopButton.equals("null"))
		    {
				// "ON" means a break is running, so only Stop Break shows, and "OFF" leaves only
				// Start Break. Any other non-empty value hides neither button.
				if(startStopButton.equalsIgnoreCase("ON"))
				{
					btStartBreak.setVisibility(View.GONE);
				}else if(startStopButton.equalsIgnoreCase("OFF"))
				{
					btStopBreak.setVisibility(View.GONE);
				}
		    }else
		    {
		    	btStopBreak.setVisibility(View.GONE);
		    }
		
		cd = new ConnectionDetector(getActivity());
		// Without a connection the driver only gets a warning; both buttons stay active.
		isInternetPresent = cd.isConnectingToInternet();
        if (!isInternetPresent) {
			Toast.makeText(getActivity(), "You don't have internet connectivity",
					Toast.LENGTH_LONG).show();
        }
        
       
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btStartBreak:
			// Starting a break needs a purpose first, so the request is sent from the picker's
			// callbacks, not from here.
			setListInDialog();


			break;
		case R.id.btStopBreak:
			// Ending a break needs no purpose, so the online request goes out at once.
			String ONlineURL="https://service.example/api/auth/goonline";
			GoOnlineOffline g=new GoOnlineOffline();
    		g.execute(ONlineURL);
			break;
			
			
		}
	}


	
	public void setListInDialog() {
		
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	    builderSingle.setTitle("Select purpose:-");
	    
	    // The adapter is kept in a field so the item callback can read back the chosen label by
	    // position.
	    arrayAdapter=new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice, purposeArray);

	    builderSingle.setNegativeButton("Cancel",
	            new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });

	    builderSingle.setAdapter(arrayAdapter,
	            new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int pos) {
	        	
	        	purposeString=arrayAdapter.getItem(pos);
	        	// For example, picking "Tea Break" sends the offline request with that label as
	        	// the reason. "Other" defers the request to the text prompt.
	        	if(purposeString.equalsIgnoreCase("other"))
	        	{
	            			createExampleDialog(getActivity(), "Other");
	        	}
	            else
	            {
	            	String offlineURL="https://service.example/api/auth/gooffline";
	            	GoOnlineOffline g=new GoOnlineOffline();
	        		g.execute(offlineURL);
	            }
	            	
	        }
	    });
	    builderSingle.show();
	    
	}
	
	// Other Alert Dialog
	public String createExampleDialog(Context c, String title) {
			// Builds a single-line text prompt and returns null straight away. The typed reason is
			// used only when OK is pressed, and Cancel sends nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			LinearLayout layout = new LinearLayout(getActivity());
			final EditText input = new EditText(getActivity());
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// The no-extract flag keeps editing inside the dialog rather than in a full-screen
			// editor in landscape.
			input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			input.setSingleLine(true);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(input);
			builder.setTitle(title);
			builder.setView(layout);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						purposeString=null;
						// Whatever was typed, even an empty string, becomes the reason for the
						// offline request.
						purposeString = input.getText().toString();
						String offlineURL="https://service.example/api/auth/gooffline";
						GoOnlineOffline g=new GoOnlineOffline();
			    		g.execute(offlineURL);
					}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
			});
			AlertDialog alertDialog = builder.create();
			// A failure to show the dialog is printed rather than crashing the fragment.
			try {
					alertDialog.show();
			} catch (Exception e) {
					e.printStackTrace();
			}
	
		return null;
	}
	
	
	/**
	 * Sends the online or offline request for the URL given and turns the JSON reply into the next
	 * break post.
	 */
	public class GoOnlineOffline extends AsyncTask<String, Long, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user, which blocks a second tap until the
            // reply arrives.
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
		}

		
		@Override
		protected JSONObject doInBackground(String... url) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("type", type));
			nameValuePairs.add(new BasicNameValuePair("driver_id", driverId));
			
			// Only url[0] is used. The three parameters go through JSONParser with the "GET"
			// method.
			jsonString = jsonParser.makeHttpRequest(url[0], "GET",nameValuePairs);
			try {
				// An unparseable reply yields null, which onPostExecute handles inside its catch.
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}
		
		protected void onPostExecute(JSONObject jsonResult) {

			try{
			// The dialog is dismissed before the reply is read, so it closes even when reading
			// fails.
			if(pDialog.isShowing())
				pDialog.dismiss();
			// getString throws when the result is null or a key is missing. The catch below only
			// logs this, leaving buttons and session unchanged.
			Status=jsonResult.getString("success");
			response=jsonResult.getString("response");
			
			// A reply of success "true" and response "true" stamps a stop time. success "true"
			// with response "false" stamps a start time. Any other pair, such as success "false",
			// does nothing further.
			if(Status.equalsIgnoreCase("true")&&response.equalsIgnoreCase("true"))
		    	{
		    		session.saveStartStopButton("OFF");
		    		btStopBreak.setVisibility(View.GONE);
		    		
		    		Calendar c = Calendar.getInstance();
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		startBreakTime=null;
		    		// The session's break ID is kept here so the break post can name the break
		    		// being closed, and the reason is cleared.
		    		purposeString=null;
		    		stopBreakTime = sdf.format(c.getTime());
		    		StartStopBreeak s=new StartStopBreeak();
			            s.execute();
			    	
			    }else if(Status.equalsIgnoreCase("true")&&response.equalsIgnoreCase("false"))
		    	{
		    		session.saveStartStopButton("ON");
		    		btStartBreak.setVisibility(View.GONE);
		    		
		    		Calendar c = Calendar.getInstance();
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		stopBreakTime=null;
		    		// The ID is cleared because a new break is being opened, while the chosen
		    		// purpose stays as the reason.
		    		BreakIDFromServer=null;
		    		startBreakTime = sdf.format(c.getTime());
		    		StartStopBreeak s=new StartStopBreeak();
			            s.execute();
			    	}
			
			}catch(Exception e)
	        {
	        	Log.e("kyaaa Errror H",""+e.toString());
	        }
			
			
		}	
		}
	
	
	
	/**
	 * Posts the break record as a URL-encoded form to the calculation script and routes on the
	 * plain-text reply.
	 */
	public class StartStopBreeak extends AsyncTask<Void, Long, String> {
	    	
	    @Override
	    protected void onPreExecute() {
	    		super.onPreExecute();
	    		dialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
	                dialog.setCanceledOnTouchOutside(false);	
	     	
	    }

	    @Override
	    protected String doInBackground(Void... params) {
	    	
	    	try {	
	        httpclient = new DefaultHttpClient();
	        httppost = new HttpPost("https://portal.example/calculate_break.php");
	            
	   // add your data
	            nameValuePairs = new ArrayList<NameValuePair>(4);
	            nameValuePairs.add(new BasicNameValuePair("driver_id", driverId)); 
	            nameValuePairs.add(new BasicNameValuePair("startBreak",startBreakTime));
	            nameValuePairs.add(new BasicNameValuePair("reason", purposeString));
	            nameValuePairs.add(new BasicNameValuePair("stopBreak",stopBreakTime));
	            // break_id is null when a break starts, and startBreak is null when one stops.
	            nameValuePairs.add(new BasicNameValuePair("break_id", BreakIDFromServer));
	            try {
		        // Url Encoding the POST parameters
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        } catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
		    		}
		   StringBuilder str = new StringBuilder();
		    	        
		        // making HTTP request
		        try {
		            httpresponse = httpclient.execute(httppost);
		            
		        } catch (ClientProtocolException e) {
		            // writing exception to log
		            e.printStackTrace();
		            // A network or protocol failure returns null, which onPostExecute reports as a
		            // toast.
		            return null;

		        } catch (IOException e) {
		            // writing exception to log
		            e.printStackTrace();
		            return null;

		        }
		 
		        StatusLine statusLine = httpresponse.getStatusLine();
		        // Any status other than 200 also returns null.
		        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		            HttpEntity entity = httpresponse.getEntity();
		             
		            try {
		                content = entity.getContent();
		            } catch (IllegalStateException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		 
		               BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		                
		                String line;
		                try {
		                    // Lines are joined with no separators, so a multi-line reply arrives
		                    // as one string.
		                    while ((line = reader.readLine()) != null) {
		                        str.append(line);
		                    }
		            
		                } catch (IOException e) {
		                    
		                    e.printStackTrace();
		                }
		            
		           
		        } else {
		            Log.e("Log","Failed to download file..");
		            return null;
		        }
		    	        
		        jsonString = str.toString();
		    	// A plain reply such as "SU" fails to parse as a JSONArray. The exception is
		    	// swallowed, but jsonString already holds the text, so it is still returned below.
		    	daArray = new JSONArray(jsonString);  
	            
	            
	        
	        
	    	}catch(Exception e)
	    	{}finally{
	    		// The finally block shuts the client down on every path, including the early null
	    		// returns.
	    		httpclient.getConnectionManager().shutdown();
	    	}
	        return jsonString;
	    }

	    @Override
	    protected void onPostExecute(String responseBreak) {
	    	dialog.dismiss();
	        if (responseBreak != null) {
	        	// "SU" is compared after trimming and ignoring case; it marks the driver online.
	        	if(responseBreak.trim().equalsIgnoreCase("SU"))
	            {
	            	session.saveOnlineOffline("ONLINE");
	    			Intent i = new Intent(getActivity(), HomeScreen.class);
	    			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(i);
	    			getActivity().finish();
	            }else if(responseBreak.equalsIgnoreCase("Error inserting:"))
	        	{
	        		Toast.makeText(getActivity(), "Inserted"+responseBreak, Toast.LENGTH_LONG).show();
	        	}
	        	else if(responseBreak.equalsIgnoreCase("Error updating:"))
	        	{
	        		Toast.makeText(getActivity(), "updating"+responseBreak, Toast.LENGTH_LONG).show();
	        	}
	        	else
	        	{
	        		// Any other text is taken as the new break ID and the driver is marked
	        		// offline. For example, a reply of "57" is saved as the break ID.
	        		session.saveOnlineOffline("OFFLINE");
	        		session.saveBreakId(responseBreak);
	        		Intent i = new Intent(getActivity(), HomeScreen.class);
	        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(i);
	        		getActivity().finish();
	        	}
	              
	          
	        } else {
	            Toast.makeText(getActivity(), "All Null Values"+responseBreak, Toast.LENGTH_LONG).show();
	        	
	        }

	    }

	}
	/**
	 * Set from ConnectionDetector when the activity is created.
	 */
	Boolean isInternetPresent = false;
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   	 
   	 super.onCreateOptionsMenu(menu, inflater);
   	 // Adds the main menu's items to the options menu passed in.
   	 inflater.inflate(R.menu.main, menu);
    
   }


}
