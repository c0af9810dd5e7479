/*
 * Callbacks that a page fragment exposes so that its host can forward menu selections and key
 * presses, and tell it when it is shown, hidden or resumed.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.view.KeyEvent;
import android.view.MenuItem;

public interface IFragment {

    public boolean optionsItemSelected(MenuItem item);
    public boolean onKeyDown(int keyCode, KeyEvent event);

    public void onShow();
    public void onHide();

    public void onResume();

}
