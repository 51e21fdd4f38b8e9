package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.FavoritesData;
import com.quaririo.db.ScoreData;
import com.quaririo.maaltalk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(AppRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() {
        PhoneBook.install();
        PhoneBook.add("홍길동", "010-1111-2222");
    }

    /** The grid cell at the position, as the grid shows it. */
    private static FavoritesListView cell(GridView grid, int position) {
        return (FavoritesListView) grid.getAdapter().getView(position, null, grid);
    }

    private static int find(GridView grid, String name) {
        ListAdapter a = grid.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (name.equals(cell(grid, i).getData().getDisplayName())) return i;
        return -1;
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(cell(grid, position), position, position);
    }

    private static String memo(String phone) {
        DBManager db = new DBManager(AppHost.app());
        db.open();
        Cursor c = db.getFavoriteByPhone(phone);
        String memo = c.moveToFirst() ? c.getString(c.getColumnIndex(FavoritesData.FIELD_FIELD2)) : null;
        c.close();
        db.close();
        return memo;
    }

    @Test
    public void addThroughContacts_call_memo_scoreList_delete() throws Exception {
        Dial dial = Robolectric.buildActivity(Dial.class).setup().get();
        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_GO_FAVORITE);
        GridView grid = dial.findViewById(R.id.favorites_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());

        tap(grid, find(grid, "new_add"));
        Intent ask = shadowOf(dial).getNextStartedActivity();
        Contacts contacts = Robolectric.buildActivity(Contacts.class, ask).setup().get();
        android.widget.ListView list = contacts.findViewById(R.id.contacts_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof ContactsData) shadowOf(list).performItemClick(i);
        shadowOf(dial).receiveResult(ask, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        AppHost.run(300);
        int row = find(grid, "홍길동");
        assertTrue(row >= 0);

        tap(grid, row);
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        assertEquals("01011112222", sent.get(sent.size() - 1).getStringExtra("call_number"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, row), row, row);
        Activity popup = Robolectric.buildActivity(PopupFavorite.class, shadowOf(dial).getNextStartedActivity()).setup().get();
        ((EditText) popup.findViewById(R.id.memo_page_edit)).setText("office");
        popup.findViewById(R.id.memo_page_save).performClick();
        assertEquals("office", memo("01011112222"));

        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_SCORE_LIST);
        Activity scores = Robolectric.buildActivity(ScoreList.class, shadowOf(dial).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.texts(scores).contains("홍길동 (01011112222)"));

        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_EDIT_FAVORITE);
        tap(grid, find(grid, "홍길동"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertEquals(-1, find(grid, "홍길동"));
        assertEquals(null, memo("01011112222"));
    }

    @Test
    public void fullGrid_keepsTheLastCellForAdding() throws Exception {
        DBManager db = new DBManager(AppHost.app());
        db.open();
        for (int i = 0; i < 30; i++) {
            String number = "0101000" + (1000 + i);
            db.insertFavorites(new FavoritesData("n" + i, number, "", "", number, "MANUAL", "", 1));
            android.content.ContentValues score = new android.content.ContentValues();
            score.put(ScoreData.FIELD_NUMBER, number);
            score.put(ScoreData.FIELD_SCORE, 100 - i);
            db.insertScores(score);
        }
        db.close();
        Dial dial = Robolectric.buildActivity(Dial.class).setup().get();
        GridView grid = dial.findViewById(R.id.favorites_list_view);
        assertEquals(24, grid.getAdapter().getCount());
        assertEquals(23, find(grid, "new_add"));
        assertEquals("n22", cell(grid, 22).getData().getDisplayName());
    }
}
