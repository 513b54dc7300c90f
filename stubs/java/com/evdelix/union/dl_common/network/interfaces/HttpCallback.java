// Stand-in for the channel SDK's HTTP callback; the real SDK can't be had here.
package com.evdelix.union.dl_common.network.interfaces;

public interface HttpCallback<T> {
    void onSuccess(T response);

    void onFail(int code, String msg);
}
