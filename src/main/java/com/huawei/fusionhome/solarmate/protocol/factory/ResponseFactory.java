/*
 * Maps command name strings to response classes and creates a fresh response object on request. A
 * single lazily created instance holds the table, filled once in the private constructor.
 * createResponse looks up the name, instantiates the class reflectively through its no-argument
 * constructor and returns it as a Response. Lookups are exact and case-sensitive, so a key must
 * match the name given to the command. An unknown name and a failed instantiation both yield null.
 */
package com.huawei.fusionhome.solarmate.protocol.factory;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.ActiveProgressResponse;
import com.huawei.fusionhome.solarmate.protocol.response.AlarmSerialResponse;
import com.huawei.fusionhome.solarmate.protocol.response.AuthorityResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastActiveResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastConsultResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastFrameResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastProgressResponse;
import com.huawei.fusionhome.solarmate.protocol.response.BroadcastStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.CommandResponse;
import com.huawei.fusionhome.solarmate.protocol.response.DeviceQueryResponse;
import com.huawei.fusionhome.solarmate.protocol.response.EmptyResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadActiveResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileDownLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadFinishResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FileUpLoadStartResponse;
import com.huawei.fusionhome.solarmate.protocol.response.FirstChallengeResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PassThroughResponse;
import com.huawei.fusionhome.solarmate.protocol.response.PropertyDataResponse;
import com.huawei.fusionhome.solarmate.protocol.response.QueryVersionResponse;
import com.huawei.fusionhome.solarmate.protocol.response.ReadSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.UpgradeResponse;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;

import java.util.HashMap;

/**
 * 返回类实例化工厂
 */
public class ResponseFactory {

    /**
     * Each value must be a Response subtype with an accessible no-argument constructor; otherwise
     * createResponse logs and returns null for that name. The map is filled only in the
     * constructor and only read afterwards.
     */
    private HashMap<String, Class<?>> responseTypes = new HashMap<String, Class<?>>();

    /**
     * Several names share one response class, as two of the write commands and the two
     * pass-through upgrade commands do. A repeated key would replace the earlier class.
     */
    private ResponseFactory() {
        // ReadCommand and WriteCommand take their names from callers, so callers must pass these
        // exact strings to get a matching response.
        responseTypes.put("readCommand", ReadSingleRegisterResponse.class);
        responseTypes.put("writeCommand", WriteSingleRegisterResponse.class);
        responseTypes.put("WriteMutilCommand", WriteSingleRegisterResponse.class);
        responseTypes.put("FileUploadStartCommand", FileUpLoadStartResponse.class);
        responseTypes.put("FileUploadDataCommand", FileUpLoadDataResponse.class);
        responseTypes.put("FileUpLoadCompleteCommand", FileUpLoadFinishResponse.class);
        responseTypes.put("FileDownLoadActiveCommand", FileDownLoadActiveResponse.class);
        responseTypes.put("FileDownLoadStartCommand", FileDownLoadStartResponse.class);
        responseTypes.put("FileDownLoadDataCommand", FileDownLoadDataResponse.class);
        responseTypes.put("FileDownLoadFinishCommand", FileDownLoadFinishResponse.class);
        responseTypes.put("UpDateCommand", UpgradeResponse.class);
        responseTypes.put("ActiveProgressCommand", ActiveProgressResponse.class);
        responseTypes.put("QueryVersionCommand", QueryVersionResponse.class);
        responseTypes.put("DeviceQueryCommand", DeviceQueryResponse.class);
        responseTypes.put("PropertyQueryCommand", PropertyDataResponse.class);
        responseTypes.put("AlarmSerialQueryCommand", AlarmSerialResponse.class);

        responseTypes.put("BroadcastFrameCommand", BroadcastFrameResponse.class);
        responseTypes.put("BroadcastActiveCommand", BroadcastActiveResponse.class);
        responseTypes.put("BroadcastConsultCommand", BroadcastConsultResponse.class);
        responseTypes.put("BroadcastStartCommand", BroadcastStartResponse.class);
        responseTypes.put("BroadcastFinishCommand", BroadcastFinishResponse.class);
        responseTypes.put("BroadcastProgressCommand", BroadcastProgressResponse.class);
        // The first challenge request always registers this name, so its reply object is a
        // FirstChallengeResponse.
        responseTypes.put("FirstChallengeRequestCommand", FirstChallengeResponse.class);
        // The second challenge command takes its name from the caller, so only this exact string
        // maps to the generic CommandResponse.
        responseTypes.put("SecondChallengeRequestCommand", CommandResponse.class);
        responseTypes.put("AuthorityQueryCommand", AuthorityResponse.class);
        responseTypes.put("FileUpgradeRequestCommand", PassThroughResponse.class);
        responseTypes.put("SubFileUpdateCommand", PassThroughResponse.class);
        responseTypes.put("FileUpgradeProgressCommand", EmptyResponse.class);
    }

    /**
     * The holder class is initialised only on the first getInstance call. The JVM's class
     * initialisation then ensures a single instance even under concurrent first calls.
     */
    private static class SingletonHolder {
        public static ResponseFactory INSTANCE = new ResponseFactory();
    }

    public static ResponseFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Response createResponse(String command) {

        // Starts as null so an unmapped name or a failed creation falls through to a null return,
        // which callers must check.
        Response response = null;
        if(responseTypes.containsKey(command)) {
            try {
                // Creates a new object on every call. A constructor exception and a
                // ClassCastException for a non-Response class are both caught below.
                response = (Response) responseTypes.get(command).newInstance();
            } catch (Exception e) {
                // The failure is logged and swallowed, so the caller sees only null.
                Logger2.error("ResponseType", "newSpecificResponse", e);
            }
        }
        return response;
    }

}
