/*
 * Loads booking rows over HTTP into a pull-to-refresh list, with previous/next paging arrows and a
 * refresh menu item. The fragment keeps the paging state (pageNumber, pageSize), the session token
 * and the two current task references, gtask and gtask2. Lifecycle callbacks, clicks and the menu
 * each cancel whichever task is running, create fresh task instances and start one of them.
 * onActivityCreated must run first because it binds every view and creates the first task
 * instances. Tapping a row opens BookingDetail with the booking id shown in that row.
 */
package com.calnovex.driver;

import adapter.ProgressWheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the driver's bookings from url2. GetAllCustomerTask loads a page of bookings with their
 * pickup time, while GetAllCustomerTask2 sends prebook=1 and keeps only pending rows. Both refill
 * the shared BookingsArrayList on the UI thread, and each rebuilds the list adapter when it finishes.
 */
public class BookingsFragment extends Fragment implements View.OnClickListener {

	LinearLayout FooterL;
	ImageView next, previous;
	PullToRefreshListView lvDuties;
	ProgressWheel progresswheel;
	ProgressBar progressBar;
	LinearLayout r;
	String pickupLabel;
	private Menu menu;
	MenuItem menuitem;
	private ProgressDialog pDialog;
	/**
	 * Both tasks request this endpoint. Page parameters select the paged request, and the prebook
	 * flag selects the pending-booking request.
	 */
	String url2 = "https://rides.example/api/driver/bookings";

	// Hashmap for listview
	ArrayList<HashMap<String, String>> DutiesArrayList, BookingsArrayList;

	String status;
	String token;
	String id;
	String afterSEC, ONOFF, SStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_market_bookings, container, false);
		return rootView;
	}

	/**
	 * These references are replaced by new instances before each start because an AsyncTask
	 * instance can execute only once. Cancel checks read the status of whichever instance is
	 * current.
	 */
	GetAllCustomerTask gtask;
	GetAllCustomerTask2 gtask2;
	private static final String TAG_ID = "id";
	private static final String TAG_PICKUP_TIME = "tv_pickup";

	private static final String TAG_CONTACTS = "contacts";
	/**
	 * The key names do not describe what they hold: TAG_NAME carries the booking id, TAG_EMAIL the
	 * pickup label, TAG_PHONE_MOBILE the status and TAG_PICKUP_TIME the formatted pickup time.
	 * Each adapter binds these keys to its view ids by position.
	 */
	private static final String TAG_NAME = "name";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_PHONE = "phone";
	private static final String TAG_PHONE_MOBILE = "mobile";
	private static final String TAG_DESTINATION_LABEL = "destinationLabel";
	private static final String D1 = "d1";
	private static final String D2 = "d2";
	private static final String D3 = "d3";
	private static final String D4 = "d4";

	/**
	 * Holds the row count of the last parsed reply, and both tasks write it. Each onPostExecute
	 * compares it with pageSize to decide whether the paging arrows show.
	 */
	int count = 0;

	SessionManager session;

	/**
	 * Both tasks' doInBackground methods write these parse fields.
	 */
	JSONArray jsonResponseArray;
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;
	JSONArray jsonArray = null;
	String jsonString;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		{
			// getView() is non-null here because onCreateView returned the inflated layout.
			lvDuties = (PullToRefreshListView) getView().findViewById(R.id.lvBookingsssM);
			session = new SessionManager(getActivity());
			progresswheel = (ProgressWheel) getView().findViewById(R.id.progressBarbM);

			next = (ImageView) getView().findViewById(R.id.NextMB);
			previous = (ImageView) getView().findViewById(R.id.previousMB);
			next.setOnClickListener(this);
			previous.setOnClickListener(this);
			FooterL = (LinearLayout) getView().findViewById(R.id.footerMB);

			// Instances are created up front so the getStatus checks in the listeners and in
			// onResume always have an object to read. These stay PENDING until they are replaced.
			gtask = new GetAllCustomerTask();
			gtask2 = new GetAllCustomerTask2();
			HashMap<String, String> user = session.getUserDetails();
			ONOFF = user.get("OnOff");
			r = (LinearLayout) getView().findViewById(R.id.rlBookings);

			// The session token goes into every request as the "token" parameter.
			token = user.get("token");

			// GetAllCustomerTask clears and refills whatever list this field points to.
			// GetAllCustomerTask2 instead points the field at its own list.
			BookingsArrayList = new ArrayList<HashMap<String, String>>();

			lvDuties.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// At most one task is cancelled here: when gtask2 is running, gtask is not
					// checked.
					if (gtask2.getStatus() == AsyncTask.Status.RUNNING) {
						gtask2.cancel(true);
						HomeScreen.mGoogleNow.setVisibility(View.GONE);

					} else if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
						HomeScreen.mGoogleNow.setVisibility(View.GONE);

						gtask.cancel(true);
					}

					// locationBBB is bound to TAG_NAME, so pid is the booking id of the tapped
					// row.
					String pid = (String) ((TextView) v.findViewById(R.id.locationBBB)).getText();

					Intent i = new Intent(getActivity(), BookingDetail.class);

					i.putExtra("pid", pid);

					startActivity(i);

				}
			});

			lvDuties.setLockScrollWhileRefreshing(true);
			lvDuties.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// A pull resets paging to the first page but then runs the prebook request,
					// which sends no page parameters.
					pageNumber = 1;

					if (gtask2.getStatus() == AsyncTask.Status.RUNNING) {
						gtask2.cancel(true);
						HomeScreen.mGoogleNow.setVisibility(View.GONE);

					} else if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
						gtask.cancel(true);
						HomeScreen.mGoogleNow.setVisibility(View.GONE);

					}
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

					StrictMode.setThreadPolicy(policy);

					gtask2 = new GetAllCustomerTask2();
					gtask = new GetAllCustomerTask();
					// "2" marks a refresh in progress, and either task's onPostExecute sets it
					// back to "1".
					tap = "2";

					gtask2.execute();

				}

			});
		}
	}

	/**
	 * Treats timeStamp as milliseconds since the epoch and formats it in the device's time zone.
	 * For example, 1000 gives "1970-01-01 00:00:01" on a UTC device. Any exception yields "xx".
	 */
	private String getDate(long timeStamp) {

		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date netDate = (new Date(timeStamp));
			return sdf.format(netDate);
		} catch (Exception ex) {
			return "xx";
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Ends a pull-to-refresh indicator that may still show from before the pause.
		lvDuties.onRefreshComplete();

		if (gtask2.getStatus() == AsyncTask.Status.RUNNING) {
			gtask2.cancel(true);
			HomeScreen.mGoogleNow.setVisibility(View.GONE);
		} else if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
			HomeScreen.mGoogleNow.setVisibility(View.GONE);

			gtask.cancel(true);
		}

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);

		gtask = new GetAllCustomerTask();
		gtask2 = new GetAllCustomerTask2();
		// Each resume, including the return from BookingDetail, reloads the current pageNumber
		// through the paged request.
		gtask.execute();
	
	}
	 /**
	  * Built by callAsynchronousTask1. Each run starts a fresh prebook task.
	  */
	 private Runnable mStatusChecker;

		public void callAsynchronousTask1() {
			mStatusChecker = new Runnable() {
			   @Override 
			   public void run() {
			    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

			    		StrictMode.setThreadPolicy(policy);

			    	gtask2 =new GetAllCustomerTask2();

			    	// doInBackground ignores the ApiConnector argument.
			    	gtask2.execute(new ApiConnector());
			   } 
			};
			 
		}
			
		Handler handler;
		
		TimerTask doAsynchronousTask;String tap="";

		@Override
		public void onAttach(Activity activity) {
		    super.onAttach(activity);
		    // Created in onAttach, so it is bound to the main looper. Runnables posted from the
		    // timer thread therefore start AsyncTasks on the UI thread, as execute requires.
		    handler = new Handler();
		}

		Timer timer;
	
		
		/**
		 * Polls the prebook request: the TimerTask fires immediately and then every 2000 ms on the
		 * timer thread. Each tick posts to handler, which replaces gtask2 and starts it. With no
		 * activity attached, only the current gtask2 is cancelled.
		 */
		public void callAsynchronousTask() {
			if (getActivity() != null){
		    timer = new Timer();
		     doAsynchronousTask = new TimerTask() {       
		        @Override
		        public void run() {
		            handler.post(new Runnable() {
		              public void run()
		              {       
		                try {
		                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		                        StrictMode.setThreadPolicy(policy);
		                	gtask2 =new GetAllCustomerTask2();

		                	gtask2.execute(new ApiConnector());
		                
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		              }
		            });
		        }
		    };
		  
		    timer.schedule(doAsynchronousTask, 0, 2000); //execute in every 2000 ms
			}
			else
			{
				gtask2.cancel(true);	
		}
			}
		
		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		@Override
		public void onStop() {

			super.onStop();
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

		}

		@Override
		public void onPause() {

			super.onPause();

		}
		/**
		 * pageNumber is 1-based, and pageSize is the number of rows requested per page.
		 */
		int pageNumber = 1;
		int pageSize = 10;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.previousMB:
				// Decrementing below 1 is undone. For example, on page 1 the value becomes 0, the
				// toast shows, and it returns to 1 without a request.
				pageNumber--;
				if (pageNumber < 1) {
					Toast.makeText(getActivity(), "No more Bookings", Toast.LENGTH_LONG).show();
					pageNumber = pageNumber + 1;

				} else {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

					StrictMode.setThreadPolicy(policy);

					gtask = new GetAllCustomerTask();

					gtask.execute();
				}

				break;

			case R.id.NextMB:
				// There is no upper bound here. The arrows are hidden once a reply holds fewer
				// than pageSize rows, which stops further paging.
				pageNumber++;
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

				StrictMode.setThreadPolicy(policy);

				gtask = new GetAllCustomerTask();
				// gtask2 is replaced but not started, so later status checks see a PENDING
				// instance.
				gtask2 = new GetAllCustomerTask2();
				gtask.execute();
				break;
			}

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.Refreshff:

				Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_LONG).show();
				pageNumber = 1;
				// Unlike the pull gesture, this refresh reloads page 1 through the paged request.
				if (gtask2.getStatus() == AsyncTask.Status.RUNNING) {
					gtask2.cancel(true);
					progresswheel.setVisibility(View.GONE);

				} else if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
					gtask.cancel(true);
					HomeScreen.mGoogleNow.setVisibility(View.GONE);

				}

				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

				StrictMode.setThreadPolicy(policy);

				gtask2 = new GetAllCustomerTask2();
				gtask = new GetAllCustomerTask();

				gtask.execute();

				return true;
			default:
				return super.onOptionsItemSelected(item);

			}

		}

		/**
		 * Sends a GET with the token and the page and returns the shared jsonObject field, or null
		 * when the request fails or its reply is not JSON.
		 */
		public class GetAllCustomerTask extends AsyncTask<ApiConnector, Long, JSONObject> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progresswheel.setClickable(false);
				// mGoogleNow acts as the loading indicator; onPostExecute hides it again.
				HomeScreen.mGoogleNow.setVisibility(View.VISIBLE);
				FooterL.setVisibility(View.GONE);

			}

			@Override
			protected JSONObject doInBackground(ApiConnector... params) {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("token", token));
				nameValuePairs.add(new BasicNameValuePair("pageSize", pageSize + ""));
				// pageNumber is read when the background work runs, so a click that lands before
				// then changes which page is fetched.
				nameValuePairs.add(new BasicNameValuePair("pageNo", pageNumber + ""));

				try {
					// If the task is cancelled before the request, no network call is made and the
					// current shared jsonObject is returned.
					if (!this.isCancelled()) {

						jsonString = jsonParser.makeHttpRequest(url2, "GET", nameValuePairs);
						jsonObject = new JSONObject(jsonString);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					jsonObject = null;
				}
				return jsonObject;
			}

			@Override
			protected void onPostExecute(JSONObject JsonObject) {
				// A null view means the fragment's view is gone; see the else branch.
				if (getView() != null) {
					if (tap.equals("2")) {
						tap = "1";
					}
					try {
						// Reads this task's own reply: GetAllCustomerTask2 may since have
						// written the shared jsonObject field.
						jsonResponseArray = JsonObject.getJSONArray("response");

						// If GetAllCustomerTask2 has pointed BookingsArrayList at its own list,
						// this clears that list.
						BookingsArrayList.clear();
						for (int i = 0; i < jsonResponseArray.length(); i++) {
							JSONObject c = jsonResponseArray.getJSONObject(i);

							// getString throws JSONException when a key is missing, which abandons
							// the loop. Rows added so far stay, reverse is skipped and count keeps
							// its old value. A null reply throws on getJSONArray, before the list
							// is cleared, and leaves the list untouched.
							String dest = c.getString("destinationLabel");
							String bookingId = c.getString("id");

							String pickupLabel = c.getString("pickupLabel");

							String status = c.getString("status");

							String destinationLabel = c.getString("destinationLabel");

							String driverID = c.getString("driver_id");

							String timestamp = c.getString("timestamp");

							// the server sends seconds
							long timestampL = Long.parseLong(timestamp) * 1000;
							 // For example, "1700000000" becomes 1700000000000 ms before
							 // formatting.
							 String pickupdateTime = getDate(timestampL);

							HashMap<String, String> contact = new HashMap<String, String>();

							// adding each child node to HashMap key =>
							// value
							contact.put(TAG_NAME, bookingId);
							contact.put(TAG_EMAIL, pickupLabel);
							contact.put(TAG_PHONE_MOBILE, status);
							contact.put(TAG_DESTINATION_LABEL, destinationLabel);
							contact.put(TAG_PICKUP_TIME,pickupdateTime);

							// adding contact to contact list
							BookingsArrayList.add(contact);
						}
						// Reversing shows the server's last row first. count then drives the arrow
						// visibility below.
						Collections.reverse(BookingsArrayList);
						count = BookingsArrayList.size();

					} catch (Exception e) {
					}
					// no records
					if (count < pageSize) {

						// For example, 7 rows hide both arrows, while 10 rows show both whatever
						// the page number. On page 1, pressing previous then only shows the toast.
						next.setVisibility(View.GONE);
						previous.setVisibility(View.GONE);

					} else {
						next.setVisibility(View.VISIBLE);
						previous.setVisibility(View.VISIBLE);
					}

					HomeScreen.mGoogleNow.setVisibility(View.GONE);
					lvDuties.onRefreshComplete();
					
					  // The adapter is rebuilt on every completion with five keys, including the
					  // pickup time.
					  adapter = new SimpleAdapter(getActivity(),
					  BookingsArrayList, R.layout.item_details_view, new String[] {
					  TAG_NAME, TAG_EMAIL, TAG_PHONE_MOBILE,
					  TAG_DESTINATION_LABEL,TAG_PICKUP_TIME }, new int[] {
					  R.id.locationBBB, R.id.tvIdB, R.id.pidB, R.id.jobB,R.id.tv_pickup_time
					  });
					  
					 lvDuties.setAdapter(adapter);
					 
					  // The empty view shows when the list has no rows.
					  lvDuties.setEmptyView(getView() .findViewById(R.id.emptyElementMB));
					 
					adapter.notifyDataSetChanged();
				} else {

					// Once the fragment's view is gone, both tasks are cancelled instead of
					// touching the views.
					gtask2.cancel(true);
					gtask.cancel(true);

				}
			}
		}

		/**
		 * Adds prebook=1 and parses and filters into its own list on the background thread, then
		 * only hands it to the shown list in onPostExecute.
		 */
		public class GetAllCustomerTask2 extends AsyncTask<ApiConnector, Long, Void> {
			/**
			 * Each task instance owns a new list, so the list handed to the shown list is never
			 * refilled by a later poll.
			 */
			ArrayList<HashMap<String, String>> prebookings = new ArrayList<HashMap<String, String>>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The arrows are hidden until onPostExecute recounts the rows.
				next.setVisibility(View.GONE);
				previous.setVisibility(View.GONE);

			}

			@Override
			protected Void doInBackground(ApiConnector... params) {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("token", token));
				// No page parameters are sent, so this request is not split into pages by the
				// client.
				nameValuePairs.add(new BasicNameValuePair("prebook", "1"));

				try {
					if (!this.isCancelled()) {

						jsonString = jsonParser.makeHttpRequest(url2, "GET", nameValuePairs);
						jsonObject = new JSONObject(jsonString);
						// A missing "response" or a missing row key throws JSONException, which is
						// caught below. prebookings then holds whatever rows were added before the
						// throw.
						jsonResponseArray = jsonObject.getJSONArray("response");

						prebookings.clear();
						for (int i = 0; i < jsonResponseArray.length(); i++) {
							JSONObject c = jsonResponseArray.getJSONObject(i);

							String dest = c.getString("destinationLabel");
							String bookingId = c.getString("id");

							String pickupLabel = c.getString("pickupLabel");

							String status = c.getString("status");

							String destinationLabel = c.getString("destinationLabel");

							String driverID = c.getString("driver_id");

							// only pending bookings with a destination and a 4-character driver id
							if (destinationLabel.length() > 4) {
								if (status.equalsIgnoreCase("pending")) {
									// For example, "Airport", "PENDING", "A1B2" is kept, while
									// destination "Home" is dropped because it has only 4
									// characters.
									if (driverID.length() == 4) {

										HashMap<String, String> contact = new HashMap<String, String>();

										// adding each child node to HashMap key
										// =>
										// value
										contact.put(TAG_NAME, bookingId);
										contact.put(TAG_EMAIL, pickupLabel);
										contact.put(TAG_PHONE_MOBILE, status);
										contact.put(TAG_DESTINATION_LABEL, destinationLabel);

										// adding contact to contact list
										prebookings.add(contact);

									}
								}
							}

						}
						Collections.reverse(prebookings);
						// count is written on the background thread and read in onPostExecute.
						count = prebookings.size();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void jsonArray) {
				if (getView() != null) {
					if (tap.equals("2")) {
						tap = "1";
					}
					// no records
					lvDuties.onRefreshComplete();
					// The unpaged prebook count is still compared with pageSize: for example, 12
					// pending rows show both arrows.
					if (count < pageSize) {

						next.setVisibility(View.GONE);
						previous.setVisibility(View.GONE);

					} else {
						next.setVisibility(View.VISIBLE);
						previous.setVisibility(View.VISIBLE);
					}

					// The shown list now points at this task's list. A later GetAllCustomerTask
					// clears and refills it.
					BookingsArrayList = prebookings;
					// Only four keys are bound, so tv_pickup_time keeps its layout default in
					// prebook rows.
					adapter = new SimpleAdapter(getActivity(), BookingsArrayList, R.layout.item_details_view,
							new String[] { TAG_NAME, TAG_EMAIL, TAG_PHONE_MOBILE, TAG_DESTINATION_LABEL },
							new int[] { R.id.locationBBB, R.id.tvIdB, R.id.pidB, R.id.jobB });
					lvDuties.setAdapter(adapter);
					lvDuties.setEmptyView(getView().findViewById(R.id.emptyElementMB));
					adapter.notifyDataSetChanged();
				} else {

					gtask2.cancel(true);
					gtask.cancel(true);

				}
			}
		}

		/**
		 * Both tasks share this field and replace it with a new SimpleAdapter on each completion.
		 */
		BaseAdapter adapter;

	}
