/*
 * Lets a caller set the visibility of a view chosen by an int.
 */
package com.huawei.fusionhome.solarmate.activity.communicationConfiguration.view;

public interface CommunicationConfigInterface {

    void updateLayoutVisible(int whichView,int visible);

}
