// Stand-in for the one-key phone login service's SDK (com.mobile.auth.gatewayauth): the delegate
// of an app layout registered on the login page; onViewCreated runs once the layout is inflated.
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View mRootView;

    public abstract void onViewCreated(View view);

    /** Set by the login page before onViewCreated: the inflated layout. */
    public void setRootView(View view) {
        mRootView = view;
    }

    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public Context getContext() {
        return mRootView.getContext();
    }
}
