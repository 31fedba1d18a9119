package sim.hidevpn.testing.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import sim.hidevpn.R;

/**
 * Shows the fragment class named by the "fragment" extra in the activity_fragment_presenter
 * placeholder.
 */
public class TestingFragmentActivity extends AppCompatActivity {

    public static void start(Context context, Class<? extends Fragment> fragment) {
        context.startActivity(new Intent(context, TestingFragmentActivity.class).putExtra("fragment", fragment.getName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_presenter);
        // A restored instance gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("fragment"));
            getSupportFragmentManager().beginTransaction().replace(R.id.contentPlaceholder, fragment).commit();
        }
    }
}
