/*
 * Decodes the device's answer to a login or authority check. After the base match it reads four
 * bytes at offsets 8 to 11, derives success from the result byte, and picks the user-facing tip by
 * using that result as an index into the login_tip string array. An exception-form reply also gets
 * an error description.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.AbnormalTable;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonUtils;

public class AuthorityResponse extends Response {
    /**
     * Loaded once when the class is initialised, so the application context must already be
     * available by then.
     */
    private static final String[] loginTips = SolarApplication.getContext().getResources().getStringArray(R.array.login_tip);

    private int childFunCode;

    private int dataLength;

    private int authResult;

    private int authEffect;

    private String loginTip;

    private boolean isSuccess;

    @Override
    public String getDesp() {
        return loginTip;
    }

    /**
     * True when the device's result byte was 0.
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public Response resolve(byte[] sendData, byte[] responseData) {
        if (super.resolve(sendData, responseData).isResolveOk()) {
            if (responseData.length < 12) {
                setResolveOk(false);
                return this;
            }
            childFunCode = ByteUtils.byteToInt(responseData[8]);
            dataLength = ByteUtils.byteToInt(responseData[9]);
            authResult = ByteUtils.byteToInt(responseData[10]);
            authEffect = ByteUtils.byteToInt(responseData[11]);
            if (authResult == 0) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
            // Result 2 picks the third array entry; a result past the end of the array falls back
            // to the fixed message in the catch.
            try {
                loginTip = loginTips[authResult];
            } catch (ArrayIndexOutOfBoundsException e) {
                loginTip = "无效的用户,有异常";
                Logger2.error("AuthorityResponse", "resolve error get desp error", e);
            }
            try {
                // 0xc1 is the exception form of function 0x41; byte 8 is then an error code
                // described through AbnormalTable, while getDesp still returns the tip.
                if ("0xc1".equals(CommonUtils.byteToHex(responseData[7]))) {
                    setDesp(AbnormalTable.describeError(responseData[8]));
                }
            } catch (Exception e) {
                Logger2.error("AuthorityResponse", e.getMessage());
            }
        }

        return this;

    }

    @Override
    public String toString() {
        return "AuthorityResponse{" +
                "childFunCode=" + childFunCode +
                ", dataLength=" + dataLength +
                ", authResult=" + authResult +
                ", authEffect=" + authEffect +
                ", desp='" + loginTip + '\'' +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
