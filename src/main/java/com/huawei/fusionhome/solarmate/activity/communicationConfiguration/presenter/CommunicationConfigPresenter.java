/*
 * Declares readInitInfo, the single entry point for loading initial communication configuration
 * data.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.presenter;

public interface CommunicationConfigPresenter {

    void readInitInfo();
}
