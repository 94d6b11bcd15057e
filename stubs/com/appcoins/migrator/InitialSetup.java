// Stand-in for the AppCoins migrator's InitialSetup: startPOA keeps what it is given.
package com.appcoins.migrator;

import android.app.Application;
import android.content.Context;

public class InitialSetup {

    private static Application application;
    private static Context context;

    public static void startPOA(Application app, Context ctx) {
        application = app;
        context = ctx;
    }
}
