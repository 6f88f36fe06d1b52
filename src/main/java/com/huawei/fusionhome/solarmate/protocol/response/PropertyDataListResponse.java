/*
 * Wraps a list of PropertyDataResponse pages as one Response, storing and returning the given list
 * reference.
 */
package com.huawei.fusionhome.solarmate.protocol.response;

import java.util.List;

public class PropertyDataListResponse extends Response {
    List<PropertyDataResponse> dataList;

    public PropertyDataListResponse(List<PropertyDataResponse> dataList) {
        this.dataList = dataList;
    }

    public List<PropertyDataResponse> getDataList() {
        return dataList;
    }
}
