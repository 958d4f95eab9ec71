/*
 * Keeps a typed reference to the host MainActivity between onAttach and onDetach. It also gives
 * subclasses an onPostResume hook that runs after Fragment's own onResume has finished.
 */
package se.belveza.Infoping.Views;

import android.content.Context;
import android.support.v4.app.Fragment;

import se.belveza.Infoping.Views.MainView.MainActivity;

/**
 * Base of the app's fragments. activity is the host while attached to a MainActivity, else null.
 */
public class InfopingFragment extends Fragment {

    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves activity null, and onDetach clears it again, so subclasses must
        // check it before use.
        activity = context instanceof MainActivity ? (MainActivity) context : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        onPostResume();
    }

    /**
     * Called at the end of this class's onResume.
     */
    protected void onPostResume() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
