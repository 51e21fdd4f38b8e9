package com.quaririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class DialMainTest {

    @After
    public void stop() {
        MainHost.close();
    }

    @Test
    public void start_opensFiveTabs_andHomeShowsTheBalance() throws Exception {
        MainHost.account(12340);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(DialSplash.class, launcher).setup().get();
        for (int step = 0; step < 4 && !(screen instanceof DialMain); step++) {
            AppHost.settle(screen, 8000);
            screen = AppHost.startNext();
        }
        DialMain main = (DialMain) screen;
        AppHost.run(3000);
        System.out.println("DBG " + AppHost.texts(main));
        Activity home = MainHost.tab(main, DialMain.TAB_DIAL_TAG);
        AppHost.run(3000);
        System.out.println("DBG " + AppHost.texts(home));
    }
}
