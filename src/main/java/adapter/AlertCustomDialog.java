/*
 * Shows a centred dialog built from the alert_dialog_internet layout that offers two ways out: the
 * close button sends the user to the device home screen, and the underlined try-again text starts
 * the splash screen again. Each handler dismisses the dialog before it starts the next activity.
 */
package adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calnovex.driver.R;
import com.calnovex.driver.SplashScreenActivity;

public class AlertCustomDialog {

    public static void showInternetError(final Context context) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        // This call comes after setCanceledOnTouchOutside, so the dialog ends up closable by
        // neither Back nor an outside touch; only the two click handlers below close it.
        dialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(context);
        View viewN = inflater.inflate(R.layout.alert_dialog_internet, null);

        TextView tv_try_again = (TextView) viewN.findViewById(R.id.tv_try_again);
        Button bt_close = (Button) viewN.findViewById(R.id.bt_close);

        // The underline makes the try-again text look like a tappable link next to the close
        // button.
        tv_try_again.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        bt_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets this start work even when the context passed in is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        tv_try_again.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The splash screen is started fresh rather than returning to an earlier screen.
                Intent pushIntent = new Intent(context, SplashScreenActivity.class);
                context.startActivity(pushIntent);
            }
        });

        dialog.setContentView(viewN);
        dialog.show();
    }
}
