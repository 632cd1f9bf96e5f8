// Stand-in for the support library's Fragment (not served): hands on to android.app.Fragment;
// d() is the shrunk name of getActivity().
package android.support.v4.app;

import android.app.Activity;

public class Fragment extends android.app.Fragment {
    public Activity d() {
        return getActivity();
    }
}
