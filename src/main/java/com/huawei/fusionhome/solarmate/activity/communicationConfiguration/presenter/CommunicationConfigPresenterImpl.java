/*
 * Reads two device registers in one asynchronous request and passes the decoded values to the view
 * to decide layout visibility. readInitInfo queues register 35249 with length 1 and 30209 with
 * length 2, hands them to ConnectServiceUtil.readRegister, and handles the answer in a MapListener
 * keyed by register address. Each register falls back to a default when its result is missing or
 * its status is not 1. Each onMap call ends in exactly one updateLayoutVisible call.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;

import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.CommunicationConfigInterface;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

public class CommunicationConfigPresenterImpl implements CommunicationConfigPresenter {

    private static final String TAG = "CommunicationConfigPresenterImpl";

    private CommunicationConfigInterface communicationConfigInterface;
    private Context mContext;

    public CommunicationConfigPresenterImpl(CommunicationConfigInterface communicationConfigInterface, Context context) {
        this.communicationConfigInterface = communicationConfigInterface;
        this.mContext = context;
    }

    @Override
    public void readInitInfo() {
        Logger2.info(TAG, "readInitInfo");
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Register 35249 is requested with length 1 and 30209 with length 2, and their results are
        // decoded with different ByteUtils methods (toInt and bytesToInt).
        requests.add(new RegisterRequest(35249, 1));
        requests.add(new RegisterRequest(30209, 2));
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // These are the values the view receives when a read fails: strength stays
                // Integer.MIN_VALUE and isChild stays 0.
                int strength = Integer.MIN_VALUE;
                int isChild = 0;
                // Results are looked up by the start address of each request, so these keys must
                // match the addresses queued above or the lookups return null and the defaults are
                // used.
                RegisterResult dongle_state = results.get(35249);
                RegisterResult last_SubDevSN = results.get(30209);
                // Status 1 is the only success case; a null result covers a register that is
                // absent from the map.
                if (dongle_state != null && 1 == dongle_state.getStatus()) {
                    Logger2.debug(TAG, "result1" + dongle_state.getResponseBytes().length);
                    // toInt turns the one-register payload into the strength value.
                    strength = ByteUtils.toInt(dongle_state.getResponseBytes());
                } else {
                    Logger2.debug(TAG, "Init dongle_state Data failed!");
                }

                if (last_SubDevSN != null && 1 == last_SubDevSN.getStatus()) {
                    // ByteUtils.bytesToInt decodes the two-register response, and its result is
                    // passed on as isChild.
                    isChild = ByteUtils.bytesToInt(last_SubDevSN.getResponseBytes());
                } else {
                    Logger2.info(TAG, "Init childEquipOnline 30209 error");
                }
                // Both values go to the view even when one or both reads failed, so the view must
                // handle the Integer.MIN_VALUE and 0 defaults itself.
                Logger2.info(TAG, "read4gStrength strength :" + strength + "isChildDeviceExist :" + isChild);
                communicationConfigInterface.updateLayoutVisible(strength, isChild);
            }
        });
    }
}
