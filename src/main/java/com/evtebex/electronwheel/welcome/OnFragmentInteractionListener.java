/*
 * Defines the callback that hosted fragments use to hand a Uri back to their activity.
 */
package com.evtebex.electronwheel.welcome;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
