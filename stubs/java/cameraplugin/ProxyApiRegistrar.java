package cameraplugin;

import android.content.Context;

/* Stands in for the camera plugin's pigeon proxy-API registrar (not served): its context, instance manager and APIs. */
public class ProxyApiRegistrar {
    public final Context context;
    public final InstanceManager instanceManager = new InstanceManager();
    public final SettingsApi settingsApi = new SettingsApi(instanceManager);

    public ProxyApiRegistrar(Context context) {
        this.context = context;
    }
}
