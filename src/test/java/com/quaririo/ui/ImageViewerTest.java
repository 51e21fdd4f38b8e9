package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.maaltalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class ImageViewerTest {
    private static final String NUMBER = "01012121212";

    /** The device's media store, as far as save uses it: each insert gets a file. */
    public static class Media extends ContentProvider {
        static final List<File> files = new ArrayList<File>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            files.add(new File(getContext().getCacheDir(), "media" + files.size()));
            return Uri.withAppendedPath(uri, String.valueOf(files.size() - 1));
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** A message with two pictures stored as the app stores them; returns the path of the second. */
    private static String mms() throws Exception {
        DBManager db = new DBManager(AppHost.app()).open();
        SmsMsgData msg = new SmsMsgData(0, NUMBER, "me", NUMBER, 1, 0, "", "pics", 1000L);
        msg.setMediaValues("a", "b", "");
        long id = db.insertSmsMsg(msg);
        db.close();
        File dir = new File(AppHost.app().getFilesDir(), "chat/media");
        dir.mkdirs();
        String second = null;
        for (int i = 1; i <= 2; i++) {
            File f = new File(dir, "media_" + id + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            second = f.getPath();
        }
        return second;
    }

    @Test
    public void pictureInConversation_opensViewerOnIt_whichSavesAndShares_andLongPressDeletesIt() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Media.class).create(info);
        Media.files.clear();
        String second = mms();

        Intent open = new Intent(AppHost.app(), SmsMsgContsActivity.class).putExtra("number", NUMBER);
        SmsMsgContsActivity conversation = Robolectric.buildActivity(SmsMsgContsActivity.class, open).setup().get();
        ListView list = conversation.findViewById(R.id.sms_msg_conts_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.sms_from_image_2).performClick();
        Intent view = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(second, view.getStringExtra("file"));

        ImageViewer viewer = (ImageViewer) AppHost.startNext();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.image_count)).getText().toString());

        viewer.findViewById(R.id.image_download).performClick();
        AppHost.run(100);
        assertEquals(viewer.getString(R.string.image_download_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Media.files.size());
        assertTrue(Media.files.get(0).length() > 0);

        viewer.findViewById(R.id.image_share).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(2, Media.files.size());
        assertEquals(MediaStore.AUTHORITY, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        list.getAdapter().getView(0, null, list).findViewById(R.id.sms_from_image_1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_msg_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        DBManager db = new DBManager(AppHost.app()).open();
        assertEquals(0, db.getSmsMsg(NUMBER).getCount());
        db.close();
    }
}
