// Stand-in for Flutter's io.flutter.app.FlutterApplication: the Application a Flutter app declares.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
