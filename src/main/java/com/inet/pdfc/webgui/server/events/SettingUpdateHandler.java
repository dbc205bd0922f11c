/*
 * Handles incoming "settingupdate" events by writing one name/value pair into the settings of the
 * comparison's result model and then passing those settings back to the model. When no result
 * model exists yet, the event changes nothing.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.webgui.server.model.SettingUpdateRequest;

import java.io.IOException;

public class SettingUpdateHandler extends CompareEvent<SettingUpdateRequest> {

    /** {@inheritDoc} */
    @Override
    public void handleEvent( WebSocketEventHandler eventHandler, WebsocketConnection connection, UserSession session,
                             ComparePersistence persistence, SettingUpdateRequest data ) throws IOException {
        // With no result, the update is dropped silently.
        ResultModel result = persistence.getResult();
        if( result != null ) {
            // The cast requires the result's settings to be a DefaultSetting; any other type
            // throws ClassCastException.
            DefaultSetting settings = (DefaultSetting)result.getSettings();
            // The raw properties are changed in place, then the same object is handed back through
            // setSetting so the result model receives it through its setter.
            SettingsControl.getRawSettings( settings ).setProperty( data.getSettingName(), data.getSettingValue() );
            result.setSetting( settings );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName() {
        // This is the same name that CompareEventSender2.sendSettingUpdate uses for the outgoing
        // notification.
        return "settingupdate";
    }

}
