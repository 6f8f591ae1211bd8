package dk.mellatix.control.zuluu.interfaces;

import android.content.Context;

/**
 * What ActivityMainPresenter needs from the main screen.
 */
public interface ActivityMainView {
	Context getContext();
}
