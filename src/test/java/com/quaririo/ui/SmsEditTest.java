package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppRunner.class)
public class SmsEditTest {

    private static boolean exists(String number) {
        DBManager db = new DBManager(AppHost.app()).open();
        boolean e = db.existSmsList(number) || db.getSmsMsg(number).getCount() > 0;
        db.close();
        return e;
    }

    private static void confirmDelete(SmsEdit screen) throws Exception {
        screen.findViewById(R.id.btn_sms_edit_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1000);
    }

    @Test
    public void selectedRowsThenSelectAll_areDeleted() throws Exception {
        SmsTest.conversation("01011110000", "Kim", "a", 1000L);
        SmsTest.conversation("01022220000", "Lee", "b", 2000L);
        SmsTest.conversation("01033330000", "Ahn", "c", 3000L);
        SmsEdit screen = Robolectric.buildActivity(SmsEdit.class).setup().get();
        ListView list = screen.findViewById(R.id.sms_edit_list);
        assertFalse(screen.findViewById(R.id.btn_sms_edit_delete).isEnabled());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(screen.findViewById(R.id.btn_sms_edit_delete).isEnabled());
        confirmDelete(screen);
        assertFalse(exists("01033330000"));
        assertTrue(exists("01011110000"));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(SmsEdit.class).setup().get();
        assertEquals(2, screen.<ListView>findViewById(R.id.sms_edit_list).getAdapter().getCount());
        screen.findViewById(R.id.allitem).performClick();
        confirmDelete(screen);
        assertFalse(exists("01011110000"));
        assertFalse(exists("01022220000"));
    }
}
