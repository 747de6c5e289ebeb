/*
 * Fades a view in to full opacity after a delay on an accelerating curve; only a view whose alpha
 * is exactly 0 is animated.
 */
package com.evtebex.electronwheel.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class AnimUtils {
	public static void FadeIn(View v, int millisDelay, int millisDuration) {
		if (v.getAlpha() == 0) {
			v.animate().alpha(1f).setDuration(millisDuration)
					.setStartDelay(millisDelay)
					.setInterpolator(new AccelerateInterpolator()).start();
		}
	}
}
