/*
 * Part of the store server stand-in (see StoreServer): the push registration endpoints under the
 * base host. It keeps the devices registered with it (in memory, for the server's life).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.StoreServer.fail;
import static stubserver.StoreServer.str;
import static stubserver.StoreServer.success;

public class PushEndpoints {
    /** Registered devices by DeviceID: their last registration. */
    public static final Map<String, JsonObject> DEVICES = new ConcurrentHashMap<>();

    static void install() {
        StoreServer.register("/api/PushService/Register", PushEndpoints::register);
        StoreServer.register("/api/PushService/UnRegister", PushEndpoints::unregister);
    }

    /** Register {PushID, DeviceID, PackageVersionName, ...}. */
    private static String register(JsonObject q, HttpExchange ex) {
        String device = str(q, "DeviceID", "");
        if (device.isEmpty()) {
            return fail("DeviceID missing");
        }
        DEVICES.put(device, q);
        return success(new JsonObject());
    }

    /** UnRegister {PushID, DeviceID}. */
    private static String unregister(JsonObject q, HttpExchange ex) {
        if (DEVICES.remove(str(q, "DeviceID", "")) == null) {
            return fail("Device not registered");
        }
        return success(new JsonObject());
    }
}
