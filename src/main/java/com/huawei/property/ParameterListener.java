/*
 * Declares read and write operations on lists of ParameterItem addressed by a destination id, each
 * reporting its outcome through a ListCallback.
 */
package com.huawei.property;

import android.os.Handler;

import com.huawei.base.HandlerWrapper;

import java.util.List;

public interface ParameterListener {
    /**
     * Subclasses receive the parsed parameter list through onResult.
     */
    abstract class ListCallback extends HandlerWrapper {

        /**
         * The Handler given here goes unchanged to the HandlerWrapper constructor.
         */
        public ListCallback( Handler handler) {
            super(handler);
        }

        public abstract void onResult(List<ParameterItem> items);
    }

    void readRegisters(int destinationId, List<ParameterItem> items, ListCallback listener);

    void writeRegisters(int destinationId, List<ParameterItem> items, ListCallback listener);
}
