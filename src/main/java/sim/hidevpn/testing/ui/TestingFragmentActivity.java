package sim.hidevpn.testing.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import sim.hidevpn.R;

/**
 * Only shows the activity_fragment_presenter layout; it adds no behaviour.
 */
public class TestingFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_presenter);
    }
}
