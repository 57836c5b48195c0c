/*
 * Abstract AppFragment base that also implements FragmentCallbacks; its public constructor accepts
 * a host but keeps no reference to it.
 */
package app.base;

import core.AppFragment;
import core.FragmentCallbacks;

import host.FragmentHost;

public abstract class BaseFragment extends AppFragment implements FragmentCallbacks {

    private BaseFragment() {}

    public BaseFragment(final FragmentHost host) {
        this();
    }

}
