/*
 * Shows the image attachments of one conversation as a swipeable pager, starting at the picture
 * the caller tapped, with buttons to share or save the current one. setArrayImg reads the message
 * rows for the number passed in the intent and builds each attachment's path from the row id and
 * slot. It decodes each file into mBit and keeps the path in mList only when decoding succeeded,
 * so the two static lists stay index-aligned. ImageViewerAdapter reads those lists through the
 * static getters, and its image taps call setVisible to toggle the top and bottom bars. The page
 * transformer drives setLayout, which updates the page counter and the bars' transparency.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The static fields are shared with ImageViewerAdapter through static methods, so they are valid
 * only between onCreate and onDestroy, and a new instance replaces whatever an earlier one held.
 */
public class ImageViewer extends Activity {

    private static final String THIS_FILE = "IMAGE_VIEWER";
    private Context mContext;
    private ContextWrapper mContextWrapper;
    /**
     * Progress dialog shown while a save runs; it is null when none is showing, which
     * dismissLoadingDialog relies on.
     */
    private ProgressDialog mLoagindDialog;

    private static ViewPager mPager;
    /**
     * Decoded bitmaps, index-aligned with mList: entry i of each list describes the same pager
     * page.
     */
    private static ArrayList<Bitmap> mBit = null;
    /**
     * Paths of the decoded images; a path is added only after its bitmap, see addImagePath.
     */
    private static ArrayList<String> mList = null;
    /**
     * The two overlay bars; image taps toggle their visibility together, and their background
     * alpha depends on the current image.
     */
    private static FrameLayout mFBL, mFTL;
    private TextView mTV;
    private ImageButton mIBB, mIBS, mIBD;
    /**
     * Counter suffix "/total", set once the list is built, e.g. "/5".
     */
    private String mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_activity);
        DebugLog.d("test_img_viewer onCreate() -->");
        mContext = this;
        mContextWrapper = new ContextWrapper(this);
        // Fresh lists on each creation replace any left by a previous instance, because the fields
        // are static.
        mList = new ArrayList<String>();
        mBit = new ArrayList<Bitmap>();
        mFTL = findViewById(R.id.image_top_layout);
        mFBL = findViewById(R.id.image_bottom_layout);
        mIBB = findViewById(R.id.image_back);
        mTV = findViewById(R.id.image_count);
        mIBS = findViewById(R.id.image_share);
        mIBD = findViewById(R.id.image_download);

        mPager = (ViewPager) findViewById(R.id.pager);
        // Runs for every visible page on each scroll frame, and calling setLayout here lets the
        // counter follow swipes without a page-change listener.
        mPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View view, float position) {
                setLayout();
                // Scale is 0.3 plus half the distance of |position| from 1. The centred page (0)
                // gets 0.8, a page half off-screen (0.5) gets 0.55, a neighbour at 1 gets 0.3, and
                // a page at 2 rises back to 0.8.
                position = Math.abs(position);
                float f = 0.3f;
                f += Math.abs(position - 1) / 2;
                view.setScaleX(f);
                view.setScaleY(f);
            }
        });

        mIBB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mIBS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pager position indexes mBit directly because the adapter builds page i from
                // getBit(i).
                int pos = mPager.getCurrentItem();
                Bitmap bit = getBit(pos);
                if(bit == null) return;
                // insertImage stores a new copy of the bitmap in the shared media store and
                // returns its content URI as a string, which the send intent carries as
                // EXTRA_STREAM. Each share therefore adds another picture to the gallery.
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bit, "maaltalk_share", "");
                Log.d(THIS_FILE, path);

                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    shareIntent.setType("image/*");
                    // createChooser asks the user to pick the target app each time.
                    startActivity(Intent.createChooser(shareIntent, ImageViewer.this.getResources().getString(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        mIBD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save runs only when the current page's path exists on disk. saveBitmaptoJpeg
                // dismisses the progress dialog when it finishes, whether or not it succeeds.
                int pos = mPager.getCurrentItem();
                String url = mList.get(pos);
                // The existence check uses the stored path, but the bytes saved come from the
                // decoded and possibly downsampled bitmap, not from the original file.
                File file = new File(url);
                boolean fileExists = file.exists();
                if(fileExists == true) {
                    // Indeterminate and not cancelable, so the user cannot dismiss it;
                    // saveBitmaptoJpeg then runs on the UI thread.
                    mLoagindDialog = ProgressDialog.show(mContext, ImageViewer.this.getResources().getString(R.string.image_download), ImageViewer.this.getResources().getString(R.string.image_downloading), true, false);
                    Bitmap bm = getBit(pos);
                    saveBitmaptoJpeg(bm);
                }
            }
        });

        // The caller passes the tapped picture's path as "file" and the conversation number as
        // "number".
        Intent intent = getIntent();
        if(intent != null) {
            String clickedPicturePath = intent.getStringExtra("file");
            String num = intent.getStringExtra("number");
            setArrayImg(num, clickedPicturePath);
        }
    }

    @Override
    protected void onDestroy() {

        Log.d(THIS_FILE, "onDestroy");
        // Clearing the static fields drops their references to this activity's views and decoded
        // bitmaps; the static accessors must not be used after this.
        mList = null;
        mBit = null;
        mPager = null;
        mFBL = null;
        mFTL = null;
        super.onDestroy();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the shared DCIM folder, named from the
     * current time in milliseconds. From Android 10 (Q) the file goes through a MediaStore insert
     * and the returned URI's stream; earlier versions write a File straight into the public DCIM
     * directory. On success the dialog is dismissed and a completion toast is shown. Any exception
     * only logs and dismisses the dialog, with no message to the user.
     */
    public void saveBitmaptoJpeg(Bitmap bitmap) {

        String fileName = System.currentTimeMillis()+".jpg";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            // RELATIVE_PATH puts the new entry under DCIM, and the media store creates the file
            // itself.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream fos = null;
            try {
                fos = resolver.openOutputStream(imageUri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                mLoagindDialog.dismiss();
                mLoagindDialog = null;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_download_complete), Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                e.printStackTrace();
                dismissLoadingDialog();
            } finally {
                // Closing in finally releases the stream on both the success and the failure path.
                if(fos != null) {
                    try {
                        fos.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), fileName);
            try {
                file.createNewFile();
                FileOutputStream fOutStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream);
                fOutStream.close();
                mLoagindDialog.dismiss();
                mLoagindDialog = null;
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_download_complete), Toast.LENGTH_SHORT).show();
            } catch(Exception e) {
                e.printStackTrace();
                dismissLoadingDialog();
            }
        }

    }

    /**
     * Does nothing when no dialog is showing, so failure paths can call it whether or not the
     * dialog was already dismissed.
     */
    private void dismissLoadingDialog() {
        if(mLoagindDialog != null) {
            mLoagindDialog.dismiss();
            mLoagindDialog = null;
        }
    }

    private void addImagePath(String path) {
        // getImageFileName has already tried to decode the image; keep the path only if it did.
        if(mBit.size() > mList.size()) {
            mList.add(path);
        }
    }

    /**
     * Page count for the adapter; it equals mBit.size() because paths are added only after a
     * successful decode.
     */
    public static int getCount(){

        return mList.size();
    }

    /**
     * Path of page pos; an index out of range throws, as the list does.
     */
    public static String getImgUrl(int pos){

        return mList.get(pos);
    }

    /**
     * Bitmap of page pos, used by the adapter, the share and save buttons and setAlpha.
     */
    public static Bitmap getBit(int pos){

        return mBit.get(pos);
    }

    /**
     * Loads every stored attachment of the conversation for num, then attaches the adapter and
     * jumps to the page whose path equals file. A null or empty cursor returns before the adapter
     * is set, which leaves the pager empty. The cursor and database are closed before each normal
     * return.
     */
    public void setArrayImg(String num, String file){

        String clickedPicturePath = file;

        DBManager SMSdb = new DBManager(mContext);
        SMSdb.open();
        Cursor cursor = SMSdb.getSmsMsgImg(num);
        if (cursor == null) {
            SMSdb.close();
            return;
        }
        else if(!cursor.moveToFirst()) {
            cursor.close();
            SMSdb.close();
            return;
        }

        // Each non-empty file column whose image decodes adds one entry. The file name comes from the row id and slot
        // 1 to 3, not from the stored column value.
        do {
            // One row can hold up to three attachments, and the row id ties them to the files
            // media_<id>_1 to media_<id>_3.
            int messageId = cursor.getInt(cursor.getColumnIndex(SmsMsgData.FIELD_ID));

            String pf = cursor.getString(cursor.getColumnIndex(SmsMsgData.FIELD_FILE1));
            if(pf != null && pf.length()>0)
            {
                addImagePath(getImageFileName(messageId, 1));
            }

            pf = cursor.getString(cursor.getColumnIndex(SmsMsgData.FIELD_FILE2));
            if(pf != null && pf.length()>0)
            {
                addImagePath(getImageFileName(messageId, 2));
            }

            pf = cursor.getString(cursor.getColumnIndex(SmsMsgData.FIELD_FILE3));
            if(pf != null && pf.length()>0)
            {
                addImagePath(getImageFileName(messageId, 3));
            }
        } while (cursor.moveToNext());

        cursor.close();
        SMSdb.close();

        // Built once here so setLayout can append it to the 1-based page number.
        mResult = "/"+mList.size();
        // This is an exact string match against the paths built by getImageFileName.
        int index = mList.indexOf(clickedPicturePath);
        ImageViewerAdapter breviewAdapter = new ImageViewerAdapter(getLayoutInflater());
        mPager.addOnPageChangeListener(viewPagerPageChangeListener);
        mPager.setAdapter(breviewAdapter);
        mPager.setCurrentItem(index);
    }

    /**
     * Shows "current/total" with a 1-based page number, e.g. index 2 of 7 gives "3/7". Because
     * transformPage calls this on every frame, the text comparison skips repeated work, so
     * setAlpha runs only when the page number actually changes.
     */
    public void setLayout(){

        String str = (mPager.getCurrentItem()+1)+mResult;
        if(str.equals(mTV.getText().toString())) return;
        mTV.setText(str);
        setAlpha();
    }

    /**
     * Makes both bars translucent (alpha 160 of 255) over tall images and opaque otherwise. An
     * image counts as tall when its decoded height exceeds 600 px and height/width exceeds 1.7:
     * 1080x2400 gives 2.22 and qualifies, while 800x1000 gives 1.25 and stays opaque. The float
     * cast avoids integer division. Hidden bars are skipped.
     */
    public static void setAlpha(){

        if(mFTL.getVisibility() != View.VISIBLE) return;

        int index = mPager.getCurrentItem();
        Bitmap bit = mBit.get(index);
        float f = (float)bit.getHeight() / bit.getWidth();
        if(bit.getHeight() > 600 && f>1.7) {
            mFBL.getBackground().setAlpha(160);
            mFTL.getBackground().setAlpha(160);
        }
        else{
            mFBL.getBackground().setAlpha(255);
            mFTL.getBackground().setAlpha(255);
        }
    }

    /**
     * Toggles both bars on an image tap, with the top bar's state deciding for both.
     */
    public static void setVisible(){

        if(mFTL.getVisibility() == View.VISIBLE){
            mFBL.setVisibility(View.GONE);
            mFTL.setVisibility(View.GONE);
        }
        else{
            mFBL.setVisibility(View.VISIBLE);
            mFTL.setVisibility(View.VISIBLE);
            // Needed because setAlpha skips hidden bars, so a page reached while they were hidden
            // would otherwise keep the old alpha.
            setAlpha();
        }
    }

    /**
     * All callbacks are empty; page-dependent updates come from the page transformer through
     * setLayout.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Builds <files dir>/chat/media/media_<id>_<index>.jpg, e.g. id 42 and slot 2 give
     * .../chat/media/media_42_2.jpg. It also decodes that file into mBit before returning, which
     * addImagePath depends on to decide whether to keep the path.
     */
    private String getImageFileName(long defGroupId, int index) {

        String strParentPath = mContextWrapper.getFilesDir().getPath() + "/chat/media/";
        String strFilePath = strParentPath + "media_" + String.valueOf(defGroupId) + "_" + String.valueOf(index);
        strFilePath +=".jpg";
        setBit(strFilePath);

        return strFilePath;
    }

    /**
     * Decodes the file in two passes: the first reads only the dimensions, the second decodes
     * pixels at a power-of-two sample size. A decode that returns null or throws, including
     * OutOfMemoryError, adds nothing, so the caller drops the path as well.
     */
    public void setBit(String strBitPath){

        try{
            BitmapFactory.Options imgBounds = new BitmapFactory.Options();

            imgBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(strBitPath, imgBounds);

            final int IMAGE_MAX_SIZE = 512; // downsample while both halved sides stay at least this size
            // Scale doubles while both halved sides stay at least 512. A 3000x2000 image goes from
            // 1 to 2 (1500x1000) and stops, since 500 < 512; 4000x3000 reaches 4 and decodes at
            // about 1000x750. If the bounds can't be read, the sides are not positive, the loop
            // stops at 1 and the full decode yields null.
            int scale = 1;
            while (true) {
                if ((imgBounds.outWidth / scale / 2 >= IMAGE_MAX_SIZE) &&
                        (imgBounds.outHeight / scale / 2 >= IMAGE_MAX_SIZE))
                    scale *= 2;
                else
                    break;
            }

            BitmapFactory.Options imgOption = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour and alpha at 4 bytes per pixel.
            imgOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
            imgOption.inSampleSize = scale;
            Bitmap bit = BitmapFactory.decodeFile(strBitPath, imgOption);
            if(bit != null) {
                mBit.add(bit);
            }
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
