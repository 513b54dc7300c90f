// Stand-in for the channel SDK's callback type; the real SDK can't be had here.
package com.evdelix.union.dl_base.interfaces;

import org.json.JSONObject;

public interface IDispatcherCb {
    void onFinished(int retCode, JSONObject data);
}
