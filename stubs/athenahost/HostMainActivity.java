/*
 * Stand-in for the host app that carries the splash-ad SDK: its main screen, the activity for
 * "athena.intent.action.MAIN" that LoadingActivity opens when the splash ends.
 */
package athenahost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HostMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Host main screen");
        setContentView(text);
    }
}
