/*
 * Shows a paged list of market bookings fetched from a server and keeps it current. Each load is a
 * GetAllCustomerTask that sends the session token, page size and page number, then on the UI
 * thread rebuilds the shared duties list and MarketArrayList and updates the adapter. Loads start
 * from pull-to-refresh, the previous and next buttons, the refresh menu item, scrolling to the
 * list end, and a ten-second scheduler started in onResume and stopped in onPause. The fields
 * pageNumber, count and loadingMore link these triggers, and gtask holds the most recently created
 * task so a running load can be cancelled or skipped.
 */
package com.calnovex.driver;

import adapter.Duties;
import adapter.DutiesAdpter;
import adapter.ProgressWheel;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBookingFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Map keys for each row in MarketArrayList: booking id, pickup label, status, destination
	 * label and formatted pickup time, in the order D1 to D5.
	 */
	private static final String D1 = "d1";
	private static final String D2 = "d2";
	private static final String D3 = "d3";
	private static final String D4 = "d4";
	private static final String D5 = "d5";
	int whichFragment;
	ImageView next, previous;
	LinearLayout FooterL;
	View footerView;
	DutiesAdpter adapterD;
	private Menu menu;
	private ProgressDialog pDialog;
	PullToRefreshListView lvDuties;
	GetAllCustomerTask gtask;
	MenuItem menuitem;
	String SStatus, driverId, id, pickupLabel, destinationLabel, status,
			StatusD, token, jsonString, ONOFF,afterSEC,titleBookingList;
	SessionManager session;
	JSONArray jsonResponseArray;
	Handler handler;
	Timer timer;
	/**
	 * Holds "start" while the scheduler runs and "" otherwise; onResume and
	 * stopTimeScheduledExecutorService check it so at most one scheduler is started through them.
	 */
	String start = "";
	String tap = "";
	ConnectionDetector cd;
	ImageView ivDestination;
	private ScheduledExecutorService scheduler;
	static Dialog dialog;
	private ScheduledFuture<?> scheduledFuture;
	ProgressWheel progresswheel;
	ArrayList<HashMap<String, String>> MarketArrayList;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives the refresh menu item.
		setHasOptionsMenu(true);
		getArguments();
	}

	public static MarketBookingFragment newInstance(int whichFragment) {
		MarketBookingFragment fragment = new MarketBookingFragment();

		// Sized for the single whichFragment entry.
		Bundle args = new Bundle(1);
		args.putInt("whichFragment", whichFragment);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_market_bookings,
				container, false);
		return rootView;

	}

	Boolean isInternetPresent = false;

	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up here because getView() returns the layout inflated in onCreateView
		// only after that method has returned.
		lvDuties = (PullToRefreshListView) MarketBookingFragment.this
				.getView().findViewById(R.id.lvBookingsssM);
		lvDuties.setOnScrollListener(this);
		session = new SessionManager(getActivity());
		gtask = new GetAllCustomerTask(getActivity());
		HashMap<String, String> user = session.getUserDetails();
		ONOFF = user.get("OnOff");

		progresswheel = (ProgressWheel) getView().findViewById(R.id.progressBarbM);
		next = (ImageView) getView().findViewById(R.id.NextMB);
		previous = (ImageView) getView().findViewById(R.id.previousMB);
		next.setOnClickListener(this);
		previous.setOnClickListener(this);
		FooterL = (LinearLayout) getView().findViewById(R.id.footerMB);

		// The token is sent with every page request; driverId is only stored.
		token = user.get("token");
		driverId = user.get("driverId");

		cd = new ConnectionDetector(getActivity().getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();
		// The row-click and pull-to-refresh listeners are registered only if connected at this
		// moment; if not, the list gets neither handler until the fragment is recreated.
		if (isInternetPresent) {
			lvDuties.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// cancel(true) means the task's onPostExecute will not run, so the spinner it
					// would hide is hidden here instead.
					if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
						HomeScreen.mGoogleNow.setVisibility(View.GONE);
						gtask.cancel(true);
					}
					// The id and pickup time come from the tapped row's views, not from duties,
					// and go to DutiesDetail with "market" as the list title.
					TextView tv = (TextView) v.findViewById(R.id.idD);
					String pid = tv.getText().toString();
					TextView tv_pickup_time_M = (TextView) v
							.findViewById(R.id.tv_pickup_time_M);
					Intent i = new Intent(getActivity(), DutiesDetail.class);
					i.putExtra("pid", pid);
					i.putExtra("titleBookingList", "market");
					i.putExtra("pickuptime", tv_pickup_time_M.getText().toString());
					startActivity(i);
				}
			});
			lvDuties.setLockScrollWhileRefreshing(true);
			lvDuties.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
						HomeScreen.mGoogleNow.setVisibility(View.GONE);
						gtask.cancel(true);
					}

					// Pull-to-refresh always goes back to the first page, unlike the menu refresh,
					// which reloads the current page.
					pageNumber = 1;

					// permitAll lifts the StrictMode thread checks on the calling thread, here the
					// UI thread.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);

					// An AsyncTask can be executed only once, so each load builds a new task.
					gtask = new GetAllCustomerTask(getActivity());
					gtask.execute();
				}
			});
		} else {
			Toast.makeText(getActivity().getApplicationContext(),
					"You don't have internet connectivity", Toast.LENGTH_LONG)
					.show();
		}

	}

	public void onResume() {
		super.onResume();
		gtask = new GetAllCustomerTask(getActivity());
		// A fresh list replaces the old one; the new gtask stays PENDING, so the first scheduler
		// tick's RUNNING check lets it start a load.
		MarketArrayList = new ArrayList<HashMap<String, String>>();
		if (!start.equalsIgnoreCase("start")) {
			// The first tick runs at once, so resuming reloads the current page immediately.
			startTimeScheduledExecutorService();
		}
	}

	public void onPause() {
		super.onPause();
		try {
			stopTimeScheduledExecutorService();
		} catch (Exception e) {
		}
	}

	private Runnable mStatusChecker;

	private Handler mHandler;
	TimerTask doAsynchronousTask;
	int count = 0;
	Long offset = 10L;
	/**
	 * While 0, onPreExecute hides the buttons and blocks list clicks for the first load only; once
	 * set to 1 it never returns to 0.
	 */
	int oneTimeBar = 0;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previousMB:
			HomeScreen.mGoogleNow.setVisibility(View.VISIBLE);
			// Example: on page 1, tapping previous makes pageNumber 0, which fails the check, so a
			// toast shows and pageNumber returns to 1 with no load.
			pageNumber--;
			if (pageNumber < 1) {
				Toast.makeText(getActivity(), "No more Duties",
						Toast.LENGTH_LONG).show();
				pageNumber++;
			} else {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				gtask = new GetAllCustomerTask(getActivity());
				gtask.execute();
			}
			// Stays disabled until a load's onPostExecute re-enables it, which stops repeated taps
			// from queueing several page changes.
			previous.setEnabled(false);
			break;
		case R.id.NextMB:

			HomeScreen.mGoogleNow.setVisibility(View.VISIBLE);
			// No upper bound is checked here; onPostExecute hides next when a page comes back
			// shorter than pageSize.
			pageNumber++;

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			gtask = new GetAllCustomerTask(getActivity());
			gtask.execute();
			next.setEnabled(false);
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.Refreshff:
			Toast.makeText(getActivity(), "Refreshing", Toast.LENGTH_LONG)
					.show();
			HomeScreen.mGoogleNow.setVisibility(View.VISIBLE);
			// A running load is cancelled and the current pageNumber is reloaded.
			if (gtask.getStatus() == AsyncTask.Status.RUNNING) {
				HomeScreen.mGoogleNow.setVisibility(View.GONE);
				gtask.cancel(true);
			}

			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			gtask = new GetAllCustomerTask(getActivity());
			gtask.execute();

			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	// reloads the bookings every 10 seconds; shows a dialog and stops when offline
	public void startTimeScheduledExecutorService() {
		start = "start";
		scheduler = Executors.newScheduledThreadPool(1);
		// Initial delay 0, then every 10000 ms; each tick moves to the UI thread because
		// AsyncTask.execute must be called there and the dialog touches views.
		scheduledFuture = scheduler.scheduleAtFixedRate(new Runnable() {
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						boolean internet = adapter.Endpoints
								.isConnectingToInternet(getActivity());
						if (internet) {
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
									.permitAll().build();
							StrictMode.setThreadPolicy(policy);
							// A tick is skipped while the previous load is still running, so loads
							// from the timer never overlap.
							if (gtask.getStatus() != AsyncTask.Status.RUNNING) {
								gtask = new GetAllCustomerTask(getActivity());
								gtask.execute();
							}
						} else {
							// Stopped before the dialog appears so later ticks cannot stack more
							// dialogs while offline.
							stopTimeScheduledExecutorService();
							dialog = new Dialog(getActivity(),
									R.style.CustomDialogTheme);
							Window window = dialog.getWindow();
							window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
									WindowManager.LayoutParams.WRAP_CONTENT);
							window.setGravity(Gravity.CENTER);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setCancelable(false);
							View viewN = LayoutInflater.from(getActivity()).inflate(
									R.layout.alert_dialog_internet, null);
							Button btn = (Button) viewN.findViewById(R.id.bt_close);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									gtask = new GetAllCustomerTask(getActivity());
									// Restarting runs a tick at once, which checks connectivity
									// again and shows the dialog again if still offline.
									startTimeScheduledExecutorService();
								}
							});
							dialog.setContentView(viewN);
							dialog.show();
						}
					}
				});
			}
		}, 0, 10000, TimeUnit.MILLISECONDS);

	}

	// cancels the periodic reload and ends its thread; the next start makes a new one
	public void stopTimeScheduledExecutorService() {
		// With start empty this does nothing, so it is never called on a scheduler that was not
		// started; clearing start lets the next onResume create a new executor, since a shut-down
		// one cannot be reused.
		if (start.equalsIgnoreCase("start") && !scheduledFuture.isCancelled()) {
			scheduledFuture.cancel(true);
			scheduler.shutdown();
			start = "";
		}
	}

	JSONParser jsonParser = new JSONParser();
	private List<Duties> duties = new ArrayList<Duties>();
	JSONObject jsonObject = null;
	JSONArray jsonArray = null;
	/**
	 * Page numbers start at 1; each page asks for pageSize rows.
	 */
	int pageNumber = 1;
	int pageSize = 10;
	String url2D = "https://cab.booking.example/api/driver/";
	/**
	 * url2B is the endpoint queried by every load.
	 */
	String url2B = "https://cab.booking.example/api/driver/bookings";

	/**
	 * Formats a millisecond epoch value as day-month-year and 24-hour time in the device's default
	 * time zone, returning "xx" if formatting throws.
	 */
	private String getDate(long timeStamp) {
		try {
			DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date netDate = (new Date(timeStamp));
			return sdf.format(netDate);
		} catch (Exception ex) {
			return "xx";
		}
	}

	public class GetAllCustomerTask extends AsyncTask<ApiConnector, Long, JSONObject> {
		Activity activity;

		private GetAllCustomerTask(Activity activity) {
			this.activity = activity;

			// Set when the task is built, not when it runs, and cleared only after a reply is
			// fully handled in onPostExecute, which blocks scroll paging meanwhile.
			loadingMore = true;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			if (oneTimeBar == 0) {
				lvDuties.setClickable(false);
				next.setVisibility(View.GONE);
				previous.setVisibility(View.GONE);
				HomeScreen.mGoogleNow.setVisibility(View.VISIBLE);
				oneTimeBar = 1;
			}
		}

		/**
		 * The params are not used; the request takes token, pageSize and pageNumber from the
		 * fragment's fields as they are when the thread runs.
		 */
		protected JSONObject doInBackground(final ApiConnector... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("pageSize", pageSize + ""));
			nameValuePairs.add(new BasicNameValuePair("pageNo", pageNumber + ""));

			try {
				// If the task is already cancelled, the request is skipped and the shared
				// jsonObject from the previous load is returned as it stands.
				if (!isCancelled()) {
					jsonString = jsonParser.makeHttpRequest(url2B, "GET",
							nameValuePairs);
					jsonObject = new JSONObject(jsonString);
				}
			} catch (JSONException e) {
				Log.e("ERROR", e.toString());
				e.printStackTrace();
				// A reply that is not valid JSON yields null.
				jsonObject = null;
			}

			return jsonObject;
		}

		protected void onPostExecute(JSONObject jsonResult) {
			// Skipped when the fragment is no longer attached to an activity.
			if (getActivity() != null) {
				if (!next.isEnabled()) {
					next.setEnabled(true);
				}
				if (!previous.isEnabled()) {
					previous.setEnabled(true);
				}
				lvDuties.setClickable(true);
				if (tap.equals("2")) {
					tap = "1";
				}
				// Ends the pull-to-refresh header whatever started this load.
				lvDuties.onRefreshComplete();
				next.setVisibility(View.VISIBLE);
				previous.setVisibility(View.VISIBLE);
				try {
					StatusD = jsonResult.getString("success");
					// Both lists are emptied first, so each reply replaces the shown page rather
					// than adding to it.
					MarketArrayList.clear();

					duties.clear();

					String bookingId, pickupLabel, status, destinationLabel , timestamp, pickupdateTime;
					// A success value of "true" fills the lists, "false" reports the server's
					// error message, and any other value shows a toast.
					if (StatusD.equalsIgnoreCase("true")) {
						jsonResponseArray = jsonResult.getJSONArray("response");

						for (int i = 0; i < jsonResponseArray.length(); i++) {
							Duties d = new Duties();

							JSONObject c = jsonResponseArray.getJSONObject(i);
							// Storing each json item in variable
							destinationLabel = c.getString("destinationLabel");

							bookingId = c.getString("id");

							d.setid(bookingId);
							pickupLabel = c.getString("pickupLabel");
							d.setpickupLabel(pickupLabel);
							status = c.getString("status");
							d.setstatus(status);
							destinationLabel = c.getString("destinationLabel");
							d.setdestinationLabel(destinationLabel);

							String driverid = c.getString("driver_id");
							timestamp = c.getString("timestamp");

							// the timestamp is in seconds
							long timestampL = Long.parseLong(timestamp) * 1000;
							pickupdateTime = getDate(timestampL);
							d.setPickupTime(pickupdateTime);
							
							duties.add(d);
							HashMap<String, String> contact = new HashMap<String, String>();
							contact.put(D1, bookingId);
							contact.put(D2, pickupLabel);
							contact.put(D3, status);
							contact.put(D4, destinationLabel);
							contact.put(D5, pickupdateTime);
							MarketArrayList.add(contact);
							// This runs after every add, not once after the loop. Example: rows A,
							// B, C give [A], then [B, A], then [C, A, B]. The order of duties,
							// which feeds the adapter, is unaffected.
							Collections.reverse(MarketArrayList);
						}
						// count is the number of rows on this page and decides whether another
						// page may exist; the error branches leave it at its previous value.
						count = MarketArrayList.size();
					} else if (StatusD.equalsIgnoreCase("false")) {

						String error = jsonResult.getString("error");

						// The error text is parsed again as a JSON object to read its message.
						JSONObject errorO = new JSONObject(error);
						String message = errorO.getString("message");
						if (message.equalsIgnoreCase("Invalid or no token passed")) {
							Toast.makeText(getActivity(),
									"Session expired. Please login to continue",
									Toast.LENGTH_LONG).show();
							// A rejected token sends the user back to login.
							adapter.Endpoints.forwardToLogin(getActivity());
						} else if (message
								.equalsIgnoreCase("Invalid or no parameters passed")) {
							Toast.makeText(getActivity(),
									"Session expired. No driver exists",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), message + "other message",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "No More Duties",
								Toast.LENGTH_LONG).show();
					}

					// Examples with pageSize 10: page 2 with 10 rows shows both buttons; page 2
					// with 4 rows hides next; page 1 with 4 rows hides both.
					if (pageNumber > 1) {
						previous.setVisibility(View.VISIBLE);
					} else {
						previous.setVisibility(View.GONE);
					}

					if (count < pageSize) {
						next.setVisibility(View.GONE);
						previous.setVisibility(View.VISIBLE);
					}

					if (count < pageSize && pageNumber == 1) {
						next.setVisibility(View.GONE);
						previous.setVisibility(View.GONE);
					}

					
					// Reached only if parsing did not throw; otherwise loadingMore stays true and
					// scroll paging waits for a later load to succeed.
					loadingMore = false;
					// The adapter is built once around duties; later pages change that same list
					// in place and only notify.
					if (adapterD == null) {
						if (duties != null) {
							adapterD = new DutiesAdpter(getActivity(), duties);
						}
						lvDuties.setAdapter(adapterD);
					} else
						adapterD.notifyDataSetChanged();
				} catch (Exception e) {
					// a failed request (null) ends here as a malformed reply does
					e.printStackTrace();
				}
				// The spinner is hidden whether or not parsing succeeded.
				HomeScreen.mGoogleNow.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Written by onScroll and onScrollStateChanged and read by isScrollCompleted.
	 */
	int currentFirstVisibleItem = 0, currentVisibleItemCount = 0,
			totalItemCount = 0, currentScrollState = 0;
	boolean loadingMore = false;
	Long startIndex = 0L;

	// loads the next page once the list is scrolled to its end and has stopped
	private void isScrollCompleted() {

		// Fires only when scrolling has stopped and the last item is visible. Example: first
		// visible 3 and 8 visible with 11 items in total is the end.
		if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {

			if (totalItemCount == (currentFirstVisibleItem + currentVisibleItemCount)) {

				if (!loadingMore) {
					loadingMore = true;
					pageNumber++;
					// A page shorter than pageSize was the last one, so the increment is undone
					// and a toast shows; loadingMore stays true here, so further scrolls do
					// nothing until another load finishes.
					if (count < pageSize) {
						Toast.makeText(getActivity(), "No more bookings",
								Toast.LENGTH_LONG).show();
						pageNumber--;
					} else {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
								.permitAll().build();
						StrictMode.setThreadPolicy(policy);

						gtask = new GetAllCustomerTask(getActivity());
						gtask.execute();
					}

				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.currentFirstVisibleItem = firstVisibleItem;
		this.currentVisibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked on each state change, so the end-of-list test runs only as scrolling starts or
		// stops, not on every scroll step.
		this.currentScrollState = scrollState;
		this.isScrollCompleted();

	}

}
