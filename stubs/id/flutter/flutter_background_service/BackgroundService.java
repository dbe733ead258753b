// Stands in for flutter_background_service's id.flutter.flutter_background_service.BackgroundService:
// a hands data to the service, which keeps what it received, in order, for its Dart side.
package id.flutter.flutter_background_service;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class BackgroundService {
    public final List<JSONObject> received = new ArrayList<>();

    public static void a(BackgroundService service, JSONObject data) {
        service.received.add(data);
    }
}
