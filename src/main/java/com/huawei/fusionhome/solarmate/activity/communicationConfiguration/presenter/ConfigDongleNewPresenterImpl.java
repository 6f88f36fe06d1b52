/*
 * Turns dongle configuration actions into single-register reads and writes through
 * ConnectServiceUtil and reports each outcome to ConfigDongleNewView. Every method builds a
 * one-element request list, sends it asynchronously, and in the MapListener looks the result up by
 * the same register address; a status of 1 counts as success. Reads decode the response with
 * ByteUtils.toInt and pass the int to the view, while read failures are logged and shown as a
 * short toast through mContext. The two write methods differ only in which view callback receives
 * the outcome.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

import android.content.Context;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view.ConfigDongleNewView;
import com.huawei.fusionhome.solarmate.entity.CallbackDispatcher;
import com.huawei.fusionhome.solarmate.entity.RegisterRequest;
import com.huawei.fusionhome.solarmate.entity.RegisterResult;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.ConnectServiceUtil;

import java.util.AbstractMap;
import java.util.ArrayList;

public class ConfigDongleNewPresenterImpl implements ConfigDongleNewPresenter {

    private static final String TAG = "ConfigDongleNewPresenterImpl";

    private ConfigDongleNewView mConfigDongleNewView;
    private Context mContext;

    public ConfigDongleNewPresenterImpl(ConfigDongleNewView configDongleNewView, Context context) {
        this.mConfigDongleNewView = configDongleNewView;
        this.mContext = context;
    }

    @Override
    public void readDongleIsAuto() {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Requests one register at 47400; its decoded value goes to readAddressAutoStatus.
        RegisterRequest request = new RegisterRequest(47400, 1);
        requests.add(request);
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // The lookup key must equal the requested address; if the two drift apart,
                // results.get returns null and every call takes the failure branch.
                RegisterResult result = results.get(47400);
                if (result != null && result.getStatus() == 1) {
                    int readValue =ByteUtils.toInt(result.getResponseBytes());
                    mConfigDongleNewView.readAddressAutoStatus(readValue);
                } else {
                    Logger2.debug(TAG, "readDongleIsAuto fail!");
                    // On failure only a toast appears; the view gets no callback, so it keeps
                    // whatever state it already had.
                    Toast.makeText(mContext, R.string.fh_read_data_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    @Override
    public void readAddress(int address, int unsignedShort) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Reads one register at the address the caller passes, so one method serves any
        // single-register read whose value fits ByteUtils.toInt.
        RegisterRequest request = new RegisterRequest(address, 1);
        requests.add(request);
        ConnectServiceUtil.readRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // The anonymous listener captures address, which is allowed because the method
                // never reassigns it, making it effectively final.
                RegisterResult result = results.get(address);
                if (result != null && result.getStatus() == 1) {
                    int addressVal =ByteUtils.toInt(result.getResponseBytes());
                    mConfigDongleNewView.readAddress(addressVal);
                } else {
                    Logger2.debug(TAG, "readAddress fail!");
                    Toast.makeText(mContext, R.string.fh_read_data_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void writeValues(final int testCode, int dataValue, int simplexContent ) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // simplexContent is the only value placed in the request, together with testCode and a
        // length of 1.
        RegisterRequest svertifyKeyWriteRequest = new RegisterRequest(testCode, 1, simplexContent);
        requests.add(svertifyKeyWriteRequest);
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // testCode is declared final so the listener can read it, and it is also the key
                // under which the write result arrives.
                RegisterResult result = results.get(testCode);
                if (result != null && result.getStatus() == 1) {
                    // Unlike the reads, writes report failure to the view rather than showing a
                    // toast, and pass testCode so one callback can tell which register was
                    // written.
                    mConfigDongleNewView.writeResult(true, testCode);
                    Logger2.info(TAG, "send " + testCode + "success！");
                } else {
                    mConfigDongleNewView.writeResult(false, testCode);
                    Logger2.info(TAG, "send " + testCode + "failure！");
                }
            }
        });
    }

    @Override
    public void writeAddressValues(final int testCode, int dataValue, int simplexContent) {
        ArrayList<RegisterRequest> requests = new ArrayList<>();
        // Builds the same one-register write as writeValues; only the view callback differs, so
        // address writes arrive at writeAddressResult and other writes at writeResult.
        RegisterRequest svertifyKeyWriteRequest = new RegisterRequest(testCode, 1, simplexContent);
        requests.add(svertifyKeyWriteRequest);
        ConnectServiceUtil.writeRegister(requests, new CallbackDispatcher.MapListener() {
            @Override
            public void onMap(AbstractMap<Integer, RegisterResult> results) {
                // A missing entry is treated the same as a non-1 status: the view is told the
                // write failed.
                RegisterResult result = results.get(testCode);
                if (result != null && result.getStatus() == 1) {
                    mConfigDongleNewView.writeAddressResult(true, testCode);
                    Logger2.info(TAG, "send " + testCode + "success！");
                } else {
                    mConfigDongleNewView.writeAddressResult(false, testCode);
                    Logger2.info(TAG, "send " + testCode + "failure！");
                }

            }
        });
    }


}
