package adapter;

import android.support.v4.app.FragmentActivity;

// Common base of StartMeterActivity and BlankActivity: a support FragmentActivity.
public class BaseActivity extends FragmentActivity {
}
