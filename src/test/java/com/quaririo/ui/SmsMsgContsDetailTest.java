package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.maaltalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class SmsMsgContsDetailTest {
    private static final String NUMBER = "01055556666";

    @Test
    public void reply_opensSmsWrite_callWithoutServiceAlerts_deleteRemovesMessageAndConversation() throws Exception {
        SmsTest.conversation(NUMBER, "Han", "see you", 1000L);
        DBManager db = new DBManager(AppHost.app()).open();
        Cursor c = db.getSmsMsg(NUMBER);
        c.moveToFirst();
        int id = c.getInt(c.getColumnIndex(SmsMsgData.FIELD_ID));
        c.close();
        db.close();
        Intent intent = new Intent(AppHost.app(), SmsMsgContsDetail.class).putExtra("id", id)
                .putExtra("msg", "see you").putExtra("phone", NUMBER).putExtra("date", "1000").putExtra("name", "Han");
        SmsMsgContsDetail screen = Robolectric.buildActivity(SmsMsgContsDetail.class, intent).setup().get();
        assertTrue(AppHost.texts(screen).contains("see you"));

        screen.findViewById(R.id.btn_sms_reply).performClick();
        Intent write = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SmsWrite.class.getName(), write.getComponent().getClassName());
        assertEquals(NUMBER, write.getStringExtra("phone"));

        screen.findViewById(R.id.btn_sip_call).performClick();
        AppHost.run(200);
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.sip_make_call_error)));

        screen.findViewById(R.id.btn_sms_delete).performClick();
        assertTrue(screen.isFinishing());
        db = new DBManager(AppHost.app()).open();
        assertEquals(0, db.getSmsMsg(NUMBER).getCount());
        assertFalse(db.existSmsList(NUMBER));
        db.close();
    }
}
