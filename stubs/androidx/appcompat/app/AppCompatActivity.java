/*
 * Stand-in for androidx appcompat's AppCompatActivity (the library is not served): the framework's
 * Activity, whose action bar is the given Toolbar. Its theme must have no window action bar.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

/**
 * Extends the framework Activity, unlike appcompat's, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /** Called when the action bar's up button is pressed; false when there is nowhere to go. */
    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
