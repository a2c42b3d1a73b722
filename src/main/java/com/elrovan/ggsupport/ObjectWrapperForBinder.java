/*
 * Wraps an object in a Binder so it can travel in Bundle extras.
 */
package com.elrovan.ggsupport;

import android.os.Binder;

class ObjectWrapperForBinder extends Binder {
    private final Object _data;

    ObjectWrapperForBinder(Object data) {
        _data = data;
    }

    Object getData() {
        return _data;
    }
}
