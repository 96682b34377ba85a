/*
 * Shows the signed-in driver's booking history as a paged list that loads another page when the
 * user scrolls to the bottom. onCreate reads the token and driver id from the session and starts
 * the first GetHistory. The scroll callbacks record the list position and, once scrolling stops at
 * the end, start the next page. Each GetHistory fetches one page on a background thread, then
 * appends its rows to the duties list behind the adapter. The loadingMore flag is set when a task
 * is built and cleared when it finishes, which keeps scroll-triggered requests from overlapping.
 */
package com.calnovex.driver;

import adapter.CustomTypefaceSpan;
import adapter.Duties;
import adapter.DutiesAdpter;
import adapter.Endpoints;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Snapshot of the last onScroll and onScrollStateChanged values, read together by
	 * isScrollCompleted.
	 */
	int currentFirstVisibleItem = 0, currentVisibleItemCount = 0,
			totalItemCount = 0, currentScrollState = 0;
	boolean loadingMore = false;
	Long startIndex = 0L;
	Long offset = 10L;
	/**
	 * Row count of the most recent successful page. It stays 0 until one arrives, and a value
	 * below pageSize means no further page is requested.
	 */
	int count;
	SessionManager session;
	View footerView;
	private ProgressDialog dialog;
	String id, tokenS, StatusH, driverId, destinationLabel, pickupLabel,
			status, SStatus;
	ListView listViewH;

	DutiesAdpter adapterH;

	String jsonString;
	String url2H = "https://taxi.example/api/driver/";

	// this is the JSON Array where all the data is fetched
	JSONArray jsonResponseArray;
	private static final String D1 = "d1";
	private static final String D2 = "d2";
	private static final String D3 = "d3";
	private static final String D4 = "d4";
	ArrayList<HashMap<String, String>> HistoryArrayList;
	ArrayList<HashMap<String, String>> HistoryArrayListTemp;
	/**
	 * Backing list handed to DutiesAdpter on the first response. Later pages append to this same
	 * list, so notifyDataSetChanged is enough to show them.
	 */
	private List<Duties> duties = new ArrayList<Duties>();
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;
	JSONArray jsonArray = null;
	/**
	 * Starts at 1 and is advanced before each scroll-triggered fetch. The request sends page size
	 * as the literal "10", so pageSize and that literal must agree for the end-of-list test in
	 * isScrollCompleted to hold.
	 */
	int pageNumber = 1;
	int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		ActionBar actionBar = getActionBar();
		assert actionBar != null;
		actionBar.setDisplayShowTitleEnabled(true);// Show the title
		actionBar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#000000")));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(android.R.color.transparent);
		// set title as cutom font
		String fontPath = "fonts/RobotoCondensed-Regular.ttf";

		Typeface font = Typeface.createFromAsset(getAssets(), fontPath);
		// Applying font
		SpannableStringBuilder title = new SpannableStringBuilder("History");
		title.setSpan(new CustomTypefaceSpan("", font), 0, title.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// Setting the title
		actionBar.setTitle(title);
		// The platform's action bar title TextView is looked up by its system id name. It may not
		// exist, which is why both styling calls are guarded by null checks.
		int ActionBarTitleID = Resources.getSystem().getIdentifier(
				"action_bar_title", "id", "android");
		TextView titleView = (TextView) findViewById(ActionBarTitleID);
		if (titleView != null)
		titleView.setTextAppearance(getApplicationContext(),
				android.R.style.TextAppearance_Large);
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (titleView != null) titleView.setTextColor(Color.WHITE);

		session = new SessionManager(this);
		listViewH = (ListView) findViewById(R.id.listViewH);

		HashMap<String, String> user = session.getUserDetails();

		HistoryArrayList = new ArrayList<HashMap<String, String>>();
		HistoryArrayListTemp = new ArrayList<HashMap<String, String>>();

		// get user data from session
		tokenS = user.get("token");
		driverId = user.get("driverId");

		GetHistory g = new GetHistory(HistoryActivity.this);

		g.execute();

		listViewH.setOnScrollListener(this);
		// Reads the booking id from the tapped row's idD view and opens DutiesDetail with it as
		// the "pid" extra.
		listViewH.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				TextView tv = (TextView) v.findViewById(R.id.idD);

				String pid = tv.getText().toString();

				Intent i = new Intent(getApplicationContext(),
						DutiesDetail.class);

				i.putExtra("pid", pid);
				i.putExtra("titleBookingList", "Booking Detail");

				startActivity(i);
			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// To know if the user has reached the bottom, this function is called
	private void isScrollCompleted() {
		// The bottom is reached when the last visible row is the last row and the list is idle.
		// For example, first 5 plus 5 visible equals 10 total.
		if ((this.currentVisibleItemCount > 0)
				&& (this.currentScrollState == SCROLL_STATE_IDLE)
				&& (this.totalItemCount == (this.currentFirstVisibleItem + this.currentVisibleItemCount))
				&& (!this.loadingMore)) {
			// if user has reached the bottom, send new page request

			loadingMore = true;
			pageNumber++;
			// The previous page decides. With 10 rows, count is 10 and page 2 is requested. With 7
			// rows, the toast shows, nothing is fetched, and loadingMore stays true, so later
			// scrolls do not trigger again. Either way, pageNumber has already been incremented.
			if (count < pageSize) {
				Toast.makeText(getApplicationContext(), "No more bookings",
						Toast.LENGTH_LONG).show();
			} else {
				GetHistory g = new GetHistory(HistoryActivity.this);

				g.execute();

			}
		}
	}

	// These methods will be called if the user interacts with ListView
	public void onScroll(AbsListView view, int first_visible_item,
			int visible_item_count, int total_item_count) {
		this.currentFirstVisibleItem = first_visible_item;
		this.currentVisibleItemCount = visible_item_count;
		this.totalItemCount = total_item_count;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.currentScrollState = scrollState;

		this.isScrollCompleted();
	}

	/**
	 * One page request. Each instance is run once through execute, and its result is applied on
	 * the UI thread in onPostExecute.
	 */
	public class GetHistory extends AsyncTask<ApiConnector, Long, JSONObject> {

		Activity activity;

		private GetHistory(Activity activity) {
			this.activity = activity;
			// Setting the flag here rather than in onPreExecute marks loading as soon as the task
			// is built, before it is queued.
			loadingMore = true;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pageNumber > 1) {
				dialog = ProgressDialog.show(HistoryActivity.this, "",
						"Loading more bookings", true);
			} else {
				dialog = ProgressDialog.show(HistoryActivity.this, "",
						"Please wait", true);
			}
		}

		protected JSONObject doInBackground(ApiConnector... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("token", tokenS));
			nameValuePairs.add(new BasicNameValuePair("pageSize", "10"));
			nameValuePairs
					.add(new BasicNameValuePair("pageNo", pageNumber + ""));

			try {
				if (!(isCancelled())) {
					// The path is url2H plus driverId plus "/history", and the three pairs are
					// passed to makeHttpRequest with method GET.
					jsonString = jsonParser.makeHttpRequest(url2H + driverId
							+ "/" + "history", "GET", nameValuePairs);
					
					jsonObject = new JSONObject(jsonString);
				}

			} catch (JSONException e) {
				Log.e("ERROR", e.toString());
				e.printStackTrace();
				// A body that isn't JSON yields null, which onPostExecute turns into an exception
				// toast. If the task is cancelled before the request, the field is returned
				// unchanged and may still hold an earlier response.
				jsonObject = null;
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			try {
				// A null result throws here and lands in the catch below, so the flag reset,
				// adapter update and dialog dismissal after the try still run.
				StatusH = jsonResult.getString("success");

				Toast.makeText(getApplicationContext(),
						"Page " + pageNumber + "", Toast.LENGTH_SHORT).show();

				// The temp list holds only this response's rows, so its size gives count for this
				// page, while HistoryArrayList keeps every page.
				HistoryArrayListTemp.clear();

				if (StatusH.equalsIgnoreCase("true")) {
					jsonResponseArray = jsonResult
							.getJSONArray("response");

					for (int i = 0; i < jsonResponseArray.length(); i++) {

						Duties d = new Duties();
						JSONObject c = jsonResponseArray.getJSONObject(i);
						destinationLabel = c.getString("destinationLabel");
						// Labels of four characters or fewer are shown as empty. For example,
						// "Home" becomes "" while "Airport" is kept.
						if (destinationLabel.length() <= 4) {
							destinationLabel = "";
						}
						final String iddD = c.getString("id");
						d.setid(iddD);

						final String pickupLabelD = c.getString("pickupLabel");
						d.setpickupLabel(pickupLabelD);

						final String statusD = c.getString("status");
						d.setstatus(statusD);

						d.setdestinationLabel(destinationLabel);

						duties.add(d);

						// Creating new HashMap
						HashMap<String, String> contactD = new HashMap<String, String>();

						contactD.put(D1, iddD);

						contactD.put(D2, pickupLabelD);

						contactD.put(D3, statusD);

						contactD.put(D4, destinationLabel);

						HistoryArrayList.add(contactD);
						HistoryArrayListTemp.add(contactD);
					}
					// count is updated only on a true status, so a failed page keeps the previous
					// page's count.
					count = HistoryArrayListTemp.size();
				} else if (StatusH.equalsIgnoreCase("false")) {
					// The error field is a string that holds JSON, so it is parsed again to read
					// its message.
					String error = jsonResult
							.getString("error");
					String message = new JSONObject(error)
							.getString("message");
					// A token rejection sends the driver back to login, a parameter rejection
					// shows nothing, and any other message is shown with text appended.
					if (message
							.equalsIgnoreCase("Invalid or no token passed")) {
						Toast.makeText(getApplicationContext(),
								"Session expired. Please login to continue",
								Toast.LENGTH_LONG).show();
						Endpoints.forwardToLogin(HistoryActivity.this);
					} else if (message
							.equalsIgnoreCase("Invalid or no parameters passed")) {

					} else {
						Toast.makeText(getApplicationContext(),
								message + "other message", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// Any success value other than true or false ends up here.
					Toast.makeText(getApplicationContext(), "No More Duties",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			// Runs whether or not parsing succeeded, so a failed page does not block further
			// scroll loads.
			loadingMore = false;

			if (adapterH == null) {

				adapterH = new DutiesAdpter(HistoryActivity.this, duties);
				listViewH.setAdapter(adapterH);

			} else
				adapterH.notifyDataSetChanged();

			if (dialog.isShowing()) {

				dialog.dismiss();

			}
		}

	}

}
