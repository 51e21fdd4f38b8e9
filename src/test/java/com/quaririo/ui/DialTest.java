package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

@RunWith(AppRunner.class)
public class DialTest {

    private static void press(Dial dial, int... ids) {
        for (int id : ids) dial.findViewById(id).performClick();
    }

    private static Intent lastCommand() {
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.quaririo.COMMAND".equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    @Test
    public void keypadThenCall_broadcastsTheNumberWithTheCountryCode() throws Exception {
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceStringValue("dial_country_code", "+82");
        Dial dial = Robolectric.buildActivity(Dial.class).setup().get();
        AppHost.run(500);
        press(dial, R.id.dial_1, R.id.dial_0, R.id.dial_1, R.id.dial_2, R.id.dial_3, R.id.dial_4,
                R.id.dial_5, R.id.dial_6, R.id.dial_7, R.id.dial_8);
        AppHost.run(500);
        EditText field = dial.findViewById(R.id.edit_call_number);
        System.out.println("field=" + field.getText() + " texts=" + AppHost.texts(dial));
        press(dial, R.id.dial_call);
        AppHost.run(200);
        Intent call = lastCommand();
        assertEquals("CALL", call.getStringExtra("commnad"));
        assertEquals("+821012345678", call.getStringExtra("call_number"));
    }
}
