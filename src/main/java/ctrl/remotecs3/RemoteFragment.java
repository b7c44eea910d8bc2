/*
 * Every one of its four hooks throws NullPointerException, so a subclass must override each hook
 * that gets called.
 */
package ctrl.remotecs3;

import android.support.v4.app.Fragment;

public class RemoteFragment extends Fragment {
    
    public void handleResponse (String data, int requestId) { throw new NullPointerException(); }
    
    public void refresh() { throw new NullPointerException(); }

    public void handleAccessory (int id) { throw new NullPointerException(); }

    public void handleCommand (int id) { throw new NullPointerException(); }

}
