/*
 * Binds a list of Duties to rows of item_duties for a ListView. getCount and getItem read the list
 * passed in, and getView fills five text fields of a row from the Duties at that position.
 */
package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnovex.driver.R;

import java.util.List;

// Rows of bookings (market or history) in layout item_duties.
public class DutiesAdpter extends BaseAdapter {

	private final Activity activity;
	private final List<Duties> duties;

	public DutiesAdpter(Activity activity, List<Duties> duties) {
		this.activity = activity;
		this.duties = duties;
	}

	@Override
	public int getCount() {
		return duties.size();
	}

	@Override
	public Duties getItem(int position) {
		return duties.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list passes one and inflates a new row only otherwise;
		// the child views are looked up again on every call.
		View row = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.item_duties, parent, false);
		Duties d = duties.get(position);
		((TextView) row.findViewById(R.id.idD)).setText(d.getid());
		((TextView) row.findViewById(R.id.tv_pickup_label_D)).setText(d.getpickupLabel());
		((TextView) row.findViewById(R.id.tv_destination_label_D)).setText(d.getdestinationLabel());
		((TextView) row.findViewById(R.id.tv_status_D)).setText(d.getstatus());
		((TextView) row.findViewById(R.id.tv_pickup_time_M)).setText(d.getPickupTime());
		return row;
	}
}
