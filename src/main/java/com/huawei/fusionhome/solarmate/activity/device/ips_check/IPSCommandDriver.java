/*
 * Declares the contract between the IPS check screens and the object that talks to the device. The
 * String constants are the broadcast actions whose replies the driver handles. The methods start
 * reads, writes and the start or stop of a check. Results come back asynchronously through the
 * nested Callback, each as an IPSCheckData or, for the signal pair, an int array.
 */
package com.huawei.fusionhome.solarmate.activity.device.ips_check;

public interface IPSCommandDriver {

    /**
     * Read actions. ACTION_IPS_DATA also names the combined first read, and the state, external
     * and local names double as extra keys in it.
     */
    String ACTION_IPS_STATE_GET = "ips_state_get";
    String ACTION_IPS_EXTERNAL_SINGAL = "ips_external_singal";
    String ACTION_IPS_LOCAL_COMMAND = "ips_local_command";
    String ACTION_IPS_PROTECTED_DATA = "ips_protected_data";
    String ACTION_IPS_DATA = "ips_data";
    String ACTION_IPS_CHECK = "ips_data_check";

    /**
     * Replies to the two write requests. Each carries the sent value and a result code.
     */
    String ACTION_IPS_EXTERNAL_SINGAL_WRITE = "ips_external_singal_write";
    String ACTION_IPS_LOCAL_COMMAND_WRITE = "ips_local_command_write";

    void init();

    void stop();

    void getIpsState();

    void getExternalSingal();

    void getLocalCommond();

    void getProtectedData(boolean msgEnable);

    void stopGetProtectedData();

    void startGetProtectedData();

    void getIpsData();

    void setExternalIpsSingal(boolean isOpen);

    void setLocalCommand(boolean isOpen);

    /**
     * Returns the external-signal and local-command pair that reFreshDetail also receives.
     */
    int[] getSingnal();

    void onCheckTaskRun();

    interface Callback {
        void onGetIpsState(IPSCheckData ipsCheckData);

        void onGetExternalSignal(IPSCheckData ipsCheckData);

        void onGetLocalCommand(IPSCheckData ipsCheckData);

        void onStartGetProtectedData(IPSCheckData ipscheckData);

        void onStopGetProtectedData(IPSCheckData checkData);

        void onLoadDataReady();

        void onStopWhenProtectedData();

        void onGetIpsProtectData(IPSCheckData ipsCheckData);

        void onWriteExternalSingal(IPSCheckData ipsCheckData);

        void onWriteLocalCommand(IPSCheckData ipsCheckData);

        void onInitStartCheck();

        void reFreshDetail(int[] singal);
    }
}
