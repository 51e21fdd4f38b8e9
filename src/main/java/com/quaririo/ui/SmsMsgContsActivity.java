/*
 * Shows one conversation of text and picture messages with a single number, lets the user write
 * and send new ones, and lets them mark and delete stored messages. The number from the launching
 * intent drives SmsMsgContsListAdapter, which loads the rows. Sending stores a row and JPEG files
 * through DBManager on a worker thread, then hands the text and file paths to
 * Sms.sendMessageToServer on a second thread, which deletes the local row again on a negative
 * result. Attached pictures live in mImageList and appear in the edit box as a marker character
 * plus an index digit, which afterTextChanged draws as image spans and getTextMessage strips out
 * again. Worker threads report back only through the handler and posted Runnables, and VMSDownload
 * needs onCreate to have run first because it uses the static download manager set there.
 */
package com.quaririo.ui;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.service.MessageService;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmsMsgContsActivity extends AppCompatActivity {
    private static final String THIS_FILE = "SMS-CONTS";
    /**
     * Charset used to count message bytes for the length counter, so a character that takes two
     * bytes in it counts twice against the limit.
     */
    private static final String CHAR_SET ="KSC5601";
    /**
     * Byte limit for a plain message: up to this many bytes the counter shows the bytes left,
     * above it the counter shows "LMS".
     */
    private static final int SMS_MAX_MSG_LENGTH = 90;

    /**
     * Set to the instance in onResume and cleared in onPause, so it is non-null only while this
     * screen is in the foreground.
     */
    public static SmsMsgContsActivity currentContext = null;

    // enter number
    private String mName;
    private String mNumber;

    private Context mContext;
    private ContextWrapper mContextWrapper;

    private Toolbar     mToolbar;

    private LinearLayout    mSelectAllItem;

    private EditText ed_msg;
    private ImageButton mMsgAdd;
    private Button  mSendMsg;

    private ProgressDialog mSMSProgressDialog;
    /**
     * Edit box height taken in a runnable posted after the first layout; the layout listener
     * compares the current height with it to decide whether the length counter is shown.
     */
    private int heightEditMsgOrigin;

    private static final int ADD_CONTACTS			= 2;

    /**
     * When true, reloadListView jumps to the last message; a drag on the list clears it, and a
     * new-message update or a send sets it again.
     */
    private boolean mNeedScrollToBottm;
    private ListView mSmsMsgListView;
    private SmsMsgContsListAdapter mAdapter;

    private TextView asv_name;
    private TextView asv_number;
    private TextView mMsgLength;

    private LinearLayout    mLayoutSmsContsSend;
    private LinearLayout    mLayoutSmsContsDelete;
    private LinearLayout    mLayoutDeleteAll;

    private boolean mDeleteMode;
    private CheckBox mCheckBoxAllItem;
    private boolean mAllItemChecked;
    private Button mDelete;
    private Button mCancel;

    private ProgressDialog mProgressDialog;
    /**
     * Row id of the last message stored by sendSmsMessage.
     */
    private Integer smsMid = 0;

    /**
     * Static so that the static VMSDownload can enqueue without an instance; assigned at the end
     * of onCreate.
     */
    private static DownloadManager downloadManager;
    private static DownloadManager.Request request;

    private static final int DIAL070_UPDATE_START = 1;
    private static final int DIAL070_UPDATE = 2;
    private static final int DIAL070_UPDATE_END = 3;

    /**
     * Runs on the main thread, so worker threads and the new-message receiver use it to get list
     * updates done there.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // A new or just-sent message forces the scroll flag on, so the reload ends on the
                // latest message even after the user scrolled away.
                case DIAL070_UPDATE:
                    mNeedScrollToBottm = true;
                    reloadListView();
                    break;
                case DIAL070_UPDATE_END:
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;

            }
        }
    };

    /**
     * Posted after the send to close the sending dialog; the field is nulled so a later check
     * finds no dialog.
     */
    final Runnable mResults = new Runnable() {
        public void run() {
            if (mSMSProgressDialog != null && mSMSProgressDialog.isShowing()) {
                mSMSProgressDialog.dismiss();
                mSMSProgressDialog = null;
            }
        }
    };

    /**
     * Posted after a delete, or after a failed send removed its row; closes the dialog and returns
     * to view mode, which reloads the list.
     */
    final Runnable mDeleteResults = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            setViewMode();
        }
    };

    /**
     * Posted after a send: asks the adapter to load the rows for the number, marks them read,
     * scrolls to the last row and clears any text typed in the meantime.
     */
    final Runnable mSendResults = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (mAdapter == null) {
                return;
            }
            mAdapter.loadMoreSmsMsgContsData(mNumber);
            mAdapter.setRead(mNumber);
            mAdapter.notifyDataSetChanged();
            if (mSmsMsgListView.getCount() > 0) {
                mSmsMsgListView.setSelection(mSmsMsgListView.getCount() - 1);
            }

            // Clear input
            ed_msg.setText("");
        }
    };

    /**
     * Turns the service's new-message broadcast into a DIAL070_UPDATE message, so the reload is
     * queued behind any pending handler work.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.quaririo.service.MessageService.NEW_MESSAGE")) {
                SmsMsgContsActivity.this.handler.sendMessage(SmsMsgContsActivity.this.handler.obtainMessage(DIAL070_UPDATE));
            }
        }
    };

    /**
     * Toasts on every download-complete broadcast received while the activity is resumed; it does
     * not check which download finished.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Toast.makeText(context, context.getResources().getString(R.string.record_file_download_ok), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // Used only to reach the app's files directory when building picture paths.
        mContextWrapper = new ContextWrapper(mContext);

        // Must exist before the first text change, since afterTextChanged reads its size.
        mImageList = new ArrayList<Bitmap>();

        setContentView(R.layout.sms_msg_conts_activity);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setBackgroundColor(Color.parseColor("#00A1C8"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Msg List
        mSmsMsgListView = (ListView)findViewById(R.id.sms_msg_conts_list);
        mNeedScrollToBottm = true;
        // Compares the Y position at touch down with the one at touch up; any vertical movement
        // counts as a manual scroll and stops automatic jumps to the bottom. Returning false
        // leaves normal scrolling and item clicks in place.
        mSmsMsgListView.setOnTouchListener(new View.OnTouchListener()
        {
            float height;
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final int action = event.getAction();
                final float currentY = event.getY();

                if (action == MotionEvent.ACTION_DOWN) {
                    height=currentY;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (height < currentY) {
                        Log.v(THIS_FILE, "Scrolled up");
                        mNeedScrollToBottm = false;
                    } else if (height > currentY) {
                        Log.v(THIS_FILE, "Scrolled down");
                        mNeedScrollToBottm = false;
                    }
                }
                return false;
            }
        });

        mMsgLength = (TextView)findViewById(R.id.sms_conts_length);
        // message input
        ed_msg = (EditText)findViewById(R.id.sms_conts_msg);
        asv_name = (TextView)findViewById(R.id.sms_conts_name);
        asv_number = (TextView)findViewById(R.id.sms_conts_number);

        mMsgLength.setVisibility(View.INVISIBLE);

        mLayoutSmsContsSend = (LinearLayout)findViewById(R.id.lay_sms_conts_send);
        // The send bar is shown only when ServicePrefs.mUseMSG is on.
        if (ServicePrefs.mUseMSG) {
            mLayoutSmsContsSend.setVisibility(View.VISIBLE);
        } else {
            mLayoutSmsContsSend.setVisibility(View.GONE);
        }

        mLayoutSmsContsDelete = (LinearLayout)findViewById(R.id.lay_sms_conts_delete);
        mLayoutSmsContsDelete.setVisibility(View.GONE);

        mLayoutDeleteAll = (LinearLayout)findViewById(R.id.allitem);
        mLayoutDeleteAll.setVisibility(View.GONE);

        // hyphen input
        final PhoneNumberFormattingTextWatcher mTextWatcher = new PhoneNumberFormattingTextWatcher();
        // Formats the name view as a phone number, since when no contact name is found that view
        // shows the number itself.
        asv_name.addTextChangedListener(mTextWatcher);

        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        mNumber = intent.getStringExtra("number");
        // A conversation whose number is "PUSH" gets no send bar. mNumber must not be null here,
        // because equals is called on it.
        if (mNumber.equals("PUSH")) {
            mLayoutSmsContsSend.setVisibility(View.GONE);
        }

        // contact search.
        if (mName == null || mName.length() == 0) {
            // Without a passed name, the name is looked up from contacts by number; a failed
            // lookup leaves the number as the title.
            if (mNumber != null && mNumber.length() > 0) {
                mName = ContactHelper.getContactsNameByPhoneNumber(mContext, mNumber);
            }
        }

        // show name and number.
        if (mName != null && mName.length() > 0) {
            asv_name.setText(mName);
            asv_number.setText(mNumber);
        } else {
            asv_name.setText(mNumber);
            asv_number.setText(mNumber);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(asv_name.getText().toString());
        // The subtitle with the number is added only for a non-null name and a number other than
        // "PUSH".
        if (!mNumber.equals("PUSH") && (mName != null)) {
            getSupportActionBar().setSubtitle(asv_number.getText().toString());
        }

        // Posted so it runs after the first layout pass, when getHeight returns the real height
        // instead of 0.
        ed_msg.post(new Runnable() {
            @Override
            public void run() {
                ed_msg.setFocusableInTouchMode(true);
                ed_msg.requestFocus();
                heightEditMsgOrigin = ed_msg.getHeight();
            }
        });

        // SMS Delete Mode
        mDeleteMode = false;
        mAllItemChecked = false;

        mDelete = (Button)findViewById(R.id.btn_sms_conts_delete);
        // Delete stays disabled until at least one item or the all-items row is checked.
        mDelete.setEnabled(false);
        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Resources res = mContext.getResources();
                // Only the positive button starts deletion; the negative button just closes the
                // dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle(R.string.delete_sms);
                alertDialog.setMessage(res.getString(R.string.delete_question));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSmsMsg();
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.show();
            }
        });
        mCancel = (Button)findViewById(R.id.btn_sms_conts_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode();
            }
        });

        ed_msg.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The counter stays hidden while the edit box keeps its first height and appears
                // once the height changes, for example when text wraps onto more lines.
                if (heightEditMsgOrigin == (bottom - top)) {
                    mMsgLength.setVisibility(View.INVISIBLE);
                } else {
                    mMsgLength.setVisibility(View.VISIBLE);
                }
            }
        });

        try {
        ed_msg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each attached picture sits at the start of the text as char 0xffff followed by one
            // index digit. The first pass counts markers and sums their digits to find which
            // picture was deleted, the second pass draws the pictures, and the last part sets the
            // counter.
            public void afterTextChanged(Editable e) {
                /* check image mark */
                String etext = e.toString();
                int str_length = etext.length();
                int total = 0;
                int finds = 0;
                boolean validCharacter = true;
                String num;
                /* check image position */
                for (int i=0 ; i < 0 + str_length - 1 ; i++) {
                    if (etext.charAt(i) == (char)0xffff) {
                        /* 1 characters between edtext and spannable check validation  */
                        num = etext.subSequence(i+1, i+2).toString();
                        try {
                            total += Integer.parseInt(num);
                            finds ++;
                        } catch (NumberFormatException r) {
                            validCharacter = false;
                        }
                    }
                }
                // If any marker is followed by a non-digit, mImageList is left unchanged.
                if (validCharacter) {
                    /* image delete check */
                    if (mImageList.size() == 1) {
                        if (finds < 1) {
                            mImageList.remove(0);
                        }
                    }
                    else if (mImageList.size() == 2) {
                        if (finds < 2) {
                            if (total == 0) {
                                mImageList.remove(1);
                            } else if (total == 1) {
                                mImageList.remove(0);
                                mResult = 1;
                            } else if (total == 2) {
                                mImageList.remove(0);
                                mResult = 2;
                            }
                        }
                    }
                    else if (mImageList.size() == 3) {
                        if (finds < 3) {
                            if (total == 1) {
                                mImageList.remove(2);
                            } else if (total == 2) {
                                mImageList.remove(1);
                                mResult = 1;
                            } else if (total == 3) {
                                mImageList.remove(0);
                                mResult = 1;
                            }
                        }
                    }
                }

                /* image setting */
                finds = 0;
                for (int i=0 ; i < 0 + str_length - 1 ; i++) {
                    if (etext.charAt(i) == (char)0xffff) {
                        /* 0 ~ 2 characters between edtext and spannable check resource  */
                        num = etext.subSequence(i + 1, i + 2).toString();
                        try {
                            int imgPos = Integer.parseInt(num);

                            /* special page remove*/
                            if (imgPos == 1 && mResult == 1) imgPos--;
                            if (imgPos == 2 && mResult == 1) imgPos--;
                            if (imgPos == 2 && mResult == 2) imgPos-=2;

                            Bitmap bit = mImageList.get(imgPos);
                            Drawable d = new BitmapDrawable(bit);
                            // Each picture is drawn as a square three lines high; the span covers
                            // both the marker and its digit, i to i+2, so neither shows as text.
                            d.setBounds(0, 0, ed_msg.getLineHeight() * 3, ed_msg.getLineHeight() * 3);
                            e.setSpan(new ImageSpan(d), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            finds ++;
                        } catch (NumberFormatException r) {
                        }
                    }
                }

                /* message length display */
                String nowMsg = getTextMessage();
                int nowByte = 0;
                try {
                    // If the charset is not supported, the byte count stays 0.
                    nowByte = nowMsg.getBytes(CHAR_SET).length;
                } catch (UnsupportedEncodingException mx) {}

                // getTextMessage has already dropped the picture prefix, so markers do not count.
                // Any picture gives "MMS"; otherwise 10 ASCII characters are 10 bytes and show
                // "80/90", while 91 bytes show "LMS".
                String nowMsgLength;
                if (finds > 0) {
                    nowMsgLength = "MMS";
                } else {
                    if (nowByte <= SMS_MAX_MSG_LENGTH) {
                        nowMsgLength = String.format(Locale.getDefault(), "%d/%d", SMS_MAX_MSG_LENGTH - nowByte, SMS_MAX_MSG_LENGTH);
                    } else {
                        nowMsgLength = "LMS";
                    }
                }
                mMsgLength.setText(nowMsgLength);
            }
        });
        } catch (Exception e) {
        }

        mMsgAdd = (ImageButton)findViewById(R.id.btn_msg_conts_add);
        mMsgAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        mSendMsg = (Button)findViewById(R.id.btn_msg_conts_send);
        // getTextMessage fills images with the bitmaps named by the markers, in marker order, and
        // returns the text after the prefix. Nothing is sent unless there is text or a picture;
        // the box is cleared before sending starts.
        mSendMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Bitmap> images;
                images = new ArrayList<Bitmap>();

                String text = getTextMessage(images);
                if (text.length() != 0 || images.size() != 0) {
                    ed_msg.setText("");
                    sendMessage(text, images);
                }
            }
        });

        // Delete All Item
        mCheckBoxAllItem = (CheckBox)findViewById(R.id.check_all_item);
        // The checkbox cannot be clicked itself; a click on its row toggles it, so the adapter and
        // the Delete button are updated in the same place.
        mCheckBoxAllItem.setClickable(false);

        mSelectAllItem = (LinearLayout)findViewById(R.id.allitem);
        mSelectAllItem.setClickable(false);
        // Clickable only in delete mode. Toggling checks or unchecks every item, and Delete is
        // enabled exactly when everything is checked.
        mSelectAllItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxAllItem.setChecked(!mCheckBoxAllItem.isChecked());
                mAllItemChecked = mCheckBoxAllItem.isChecked();
                mDelete.setEnabled(mAllItemChecked);
                mAdapter.setCheckedAllItem(mAllItemChecked);
                mAdapter.notifyDataSetChanged();
            }
        });

        mSmsMsgListView.setClickable(true);
        // A click toggles the checkbox on the bubble's own side: messages from "me" use the
        // to-side box, others the from-side box. The all-items box is cleared first and set again
        // only when the checked count equals the row count.
        mSmsMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mCheckBoxAllItem.setChecked(false);

                SmsMsgContsListView item = (SmsMsgContsListView)v;
                SmsMsgContsItem smsItem = item.getItem();
                CheckBox chk;

                if (item != null && smsItem != null) {
                    if (smsItem.getSmsMsgFrom().equalsIgnoreCase("me")) {
                        chk = (CheckBox) item.findViewById(R.id.chk_sms_msg_to);
                    } else {
                        chk = (CheckBox) item.findViewById(R.id.chk_sms_msg_from);
                    }

                    // Delete Mode.
                    if (chk != null) {
                        chk.setChecked(!chk.isChecked());
                        mAdapter.setCheckedItem(smsItem.getSmsMsgId(), chk.isChecked());

                        if (mAdapter.getCheckedCount() > 0) {
                            mDelete.setEnabled(true);
                        } else {
                            mDelete.setEnabled(false);
                        }
                    }
                }

                if (mAdapter.getCheckedCount() == mAdapter.getCount()) {
                    mCheckBoxAllItem.setChecked(true);
                }
            }
        });


        // Rows for the number are loaded and marked read before the adapter is attached, and the
        // list then opens on its last row.
        mAdapter = new SmsMsgContsListAdapter(mContext);
        mAdapter.loadSmsMsgContsData(mNumber);
        mAdapter.setRead(mNumber);
        if (mName != null) {
            mAdapter.setUserName(mName);
        }
        mSmsMsgListView.setAdapter(mAdapter);

        if (mSmsMsgListView.getCount() > 0) {
            mSmsMsgListView.setSelection(mSmsMsgListView.getCount() - 1);
        }

        // Kept in the static field for VMSDownload.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    protected void onDestroy() {
        // The adapter is released and the field nulled before the activity goes away.
        if (mAdapter != null) {
            mAdapter.destroyAdapter();
            mAdapter = null;
        }

        super.onDestroy();
    }

    /**
     * Shows the sending dialog, then does all storage work on a new thread so the main thread is
     * not blocked.
     */
    private void sendMessage(final String msg, final ArrayList<Bitmap> images) {
        final Resources res = getResources();
        mSMSProgressDialog = ProgressDialog.show(SmsMsgContsActivity.this, res.getString(R.string.sms_send), res.getString(R.string.sms_send_desc), false);

        // Order matters: sendSmsMessage writes the JPEG files before it returns, so clearImage can
        // recycle the bitmaps afterwards, and the server call on its own thread uses only file
        // paths.
        new Thread() {
            public void run() {
                sendSmsMessage(msg, images);
                handler.post(mResults);

                handler.post(new Runnable() {
                    public void run() {
                        clearImage();
                    }
                });

                // update and close.
                handler.post(mSendResults);
                handler.sendMessage(handler.obtainMessage(DIAL070_UPDATE));
            }
        }.start();
    }

    private ArrayList<Bitmap> mImageList;
    private int mResult = 0;
    /**
     * Stores the message, then starts the server send on another thread; it always returns 0, and
     * the send result is handled on that thread.
     */
    private int sendSmsMessage(String sendMessage, ArrayList<Bitmap> sendImageList)
    {
        DBManager dbManager = new DBManager(mContext);
        long	  sms_id = 0;

        try {
            dbManager.open();
            // The contact name, or the number when none is found, labels the conversation row.
            String orgName = ContactHelper.getContactsNameByPhoneNumber(mContext, mNumber);
            if (orgName == null) {
                orgName = mNumber;
            }
            sms_id = insertSmsList(dbManager, "me", mNumber, orgName, sendMessage, sendImageList);

            smsMid = (int)sms_id;
        } catch (SQLException e) {
            e.printStackTrace();
            dbManager.close();
            return 0;
        }
        dbManager.close();
        final int msgId = (int)sms_id;

        // Names are built from the same id and a counter starting at 1, as in insertSmsList; id 42
        // with two pictures gives media_42_1.jpg and media_42_2.jpg. With no pictures the list
        // stays null.
        ArrayList<String> files = null;
        if (sendImageList != null && sendImageList.size() > 0) {
            files = new ArrayList<>();
            int count = 0;
            for (Bitmap image : sendImageList) {
                count ++;
                files.add(getImageFileName(sms_id, count));
            }
        }

        final ArrayList<String> filesList = files;
        Thread t1 = new Thread() {
            @Override
            public void run(){
                int ret = Sms.sendMessageToServer(mContext, mNumber, sendMessage, filesList);
                DebugLog.d("test_sms return code: "+ ret);
                // A negative return is a failure: -2 to -6 map to short keys for Sms.AlertFail,
                // any other negative value gives an empty key. The stored row is then removed, the
                // list refreshed and the screen returned to view mode.
                if (ret < 0) {
                    String err_msg = "";
                    if (ret == -2) {
                        err_msg = "did";
                    } else if (ret == -3) {
                        err_msg = "balance";
                    } else if (ret == -4) {
                        err_msg = "expired";
                    } else if (ret == -5) {
                        err_msg = "verified";
                    } else if (ret == -6) {
                        err_msg = "status";
                    }

                    Sms.deleteItem(mContext, msgId);
                    Sms.updateDeleteList(mContext, mNumber);
                    handler.post(mDeleteResults);
                    final String reason = err_msg;
                    handler.post(new Runnable() { public void run() { Sms.AlertFail(mContext, reason); } });
                }
            }
        };

        t1.start();

        return 0;
    }

    /**
     * Leaves delete mode: the toolbar comes back, the delete bars are hidden and the list is
     * reloaded and scrolled to the end. The send bar returns only with a non-null number and
     * mUseMSG on.
     */
    private void setViewMode() {
        mDeleteMode = false;
        mSelectAllItem.setClickable(false);
        mSmsMsgListView.setClickable(false);

        mToolbar.setVisibility(View.VISIBLE);
        mLayoutDeleteAll.setVisibility(View.GONE);
        mLayoutSmsContsSend.setVisibility(View.GONE);
        mLayoutSmsContsDelete.setVisibility(View.GONE);

        if (mNumber != null && mAdapter != null) {
            mAdapter.setSelectMode(mDeleteMode);
            mAdapter.loadSmsMsgContsData(mNumber);
            mAdapter.notifyDataSetChanged();
            if (mSmsMsgListView.getCount() > 0) {
                mSmsMsgListView.setSelection(mSmsMsgListView.getCount() - 1);
            }

            if (ServicePrefs.mUseMSG) {
                mLayoutSmsContsSend.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a path under the app's files directory and creates the directory on first use; id 42
     * and count 1 give filesDir + "/chat/media/media_42_1.jpg".
     */
    private String getImageFileName(long id, int count) {
        File file;
        String path;
        String image_name = "/chat/media/";
        path = mContextWrapper.getFilesDir().getPath() + image_name;

        file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        image_name =String.format(Locale.getDefault(), "%smedia_%s_%s.jpg", image_name, String.valueOf(id), String.valueOf(count));
        return mContextWrapper.getFilesDir().getPath() + image_name;
    }

    /**
     * Inserts the message row, writes the pictures as files, records their names in the row and
     * updates the conversation summary. Returns the new row id.
     */
    private long insertSmsList(DBManager dbManager, String from, String mobilenumber, String name, String msg, ArrayList<Bitmap> sendImageList)
    {
        long id;
        int to;

        // to is 0 for a message from "me", compared without case, and 1 for any other sender.
        if (from.equalsIgnoreCase("me")) {
            to = 0;
        } else {
            to = 1;
        }

        // add sms list.
        String userNumber = ServicePrefs.mUser070;
        long	timestamp = System.currentTimeMillis();

        SmsMsgData	data = new SmsMsgData(0, from, mobilenumber, userNumber, 2, to, "", msg, timestamp);
        id = dbManager.insertSmsMsg(data);

        /* image insert */
        if (sendImageList != null && sendImageList.size() > 0) {
            int count = 1;
            boolean bResult;
            // count moves on only after a successful compress, so file1 to file3 fill in order; a
            // failed write leaves count unchanged and the next picture reuses that name and slot.
            // A fourth picture would be written to a file but get no slot.
            for (Bitmap image : sendImageList) {
                String filename = getImageFileName(id, count);

                try {
                    File outputfile = new File(filename);
                    FileOutputStream outfile = new FileOutputStream(outputfile);

                    // Written as JPEG at quality 100, the highest, so the stored copy loses as
                    // little as possible.
                    bResult = image.compress(Bitmap.CompressFormat.JPEG, 100, outfile);
                    outfile.flush();
                    outfile.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    continue;
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                if (bResult) {
                    if (count == 1) {
                        data.file1 = filename;
                    }
                    else if (count == 2) {
                        data.file2 = filename;
                    }
                    else if (count == 3) {
                        data.file3 = filename;
                    }

                    count ++;
                }
            }
            // All file names are written to the row in one update after the loop.
            dbManager.updateSmsMsgFile(data);
        }

        // update sms list db
        int newMsgCount = dbManager.getSmsNewMsgCount(mobilenumber);
        dbManager.updateSmsList(mobilenumber, name, msg, 2, newMsgCount);

        return id;
    }

    /**
     * Called from the confirm dialog; the delete runs on a worker thread and mDeleteResults then
     * closes the dialog and leaves delete mode.
     */
    private void deleteSmsMsg()
    {
        Resources res = mContext.getResources();
        mProgressDialog = ProgressDialog.show(SmsMsgContsActivity.this, res.getString(R.string.delete_select_item), res.getString(R.string.delete_select_item_desc), false);
        new Thread() {
            public void run() {
                deleteSelectItems();

                handler.post(mDeleteResults);
            }
        }.start();
    }

    /**
     * The all-items box decides between deleting the whole conversation and deleting only the
     * checked ids. Always returns true.
     */
    private boolean deleteSelectItems()
    {
        DBManager dbManager = new DBManager(mContext);

        dbManager.open();

        if (mCheckBoxAllItem.isChecked()) {
            if (mNumber != null) {
                // Removes the conversation list row and every message for the number.
                dbManager.deleteSmsList(mNumber);
                dbManager.deleteSmsMsg(mNumber);
            }
        } else {
            ArrayList<Integer> delete = mAdapter.getCheckedList();
            for (int i = 0; i < delete.size(); i++) {
                dbManager.deleteSmsMsg(delete.get(i).intValue());
            }
            // Clears the checks so the next selection starts empty, then lets Sms refresh the
            // conversation row.
            mAdapter.checkClear();

            Sms.updateDeleteList(mContext, mNumber);
        }

        dbManager.close();

        return true;
    }

    @Override
    protected void onPause() {
        Log.d(THIS_FILE, "onPause");
        currentContext = null;

        // Undoes what onResume set up.
        unbindFromService();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; unbindFromService catches this, while this call relies on onResume having
        // registered it.
        unregisterReceiver(completeReceiver);

        super.onPause();
    }


    /**
     * On resume we register the download complete and new message broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(THIS_FILE, "onResume");
        currentContext = this;

        // Receives DownloadManager's completion broadcasts while the screen is in the foreground,
        // for the toast.
        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);

        bindToService();
        // Shows the stored messages first, then asks the service for new ones.
        reloadData();
    }

    /**
     * Registers the receiver for new message broadcasts.
     */
    private boolean bindToService() {
        registerReceiver(messageReceiver, new IntentFilter("com.quaririo.service.MessageService.NEW_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    private void unbindFromService() {
        // Exceptions, such as for a receiver that is not registered, are ignored.
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
    }

    public void reloadData() {
        // Load the messages in the UI thread.
        reloadListView();

        // Ask the message service to fetch new messages from the server.
        loadFromServer();
    }

    /**
     * Synchronized on the activity. Reloads the rows, marks them read and redraws; it jumps to the
     * last row only while the scroll flag is set.
     */
    private synchronized void reloadListView() {
        if (mNumber != null && mAdapter != null) {
            mAdapter.loadSmsMsgContsData(mNumber);
            mAdapter.setRead(mNumber);
            mAdapter.notifyDataSetChanged();
            mSmsMsgListView.invalidateViews();
            if (mNeedScrollToBottm && mSmsMsgListView.getCount() > 0) {
                mSmsMsgListView.setSelection(mSmsMsgListView.getCount() - 1);
            }
        }
    }

    /**
     * Sends the START action to MessageService; new messages come back through the NEW_MESSAGE
     * broadcast that messageReceiver handles.
     */
    private void loadFromServer() {
        Intent intent = new Intent(this, MessageService.class);
        intent.setAction("com.quaririo.service.MessageService.START");
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sms_menu, menu);

        // The add-contact item is offered only when no contact name is known.
        if (mName != null && mName.length() > 0) {
            menu.findItem(R.id.action_contacts).setVisible(false);
        } else {
            menu.findItem(R.id.action_contacts).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_call:
                // Opens the call screen for this number as a new task, reusing an existing top
                // instance.
                Intent startDial = new Intent("com.quaririo.sip.phone.action.INCALL");
                startDial.putExtra("call_number", mNumber);
                startDial.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                startActivity(startDial);
                break;
            case R.id.action_contacts:
			// address book
			try {
				// Opens the contact-insert screen with the number filled in; its result,
				// ADD_CONTACTS, refreshes the title in onActivityResult. If no app handles it,
				// nothing happens.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setData(Uri.parse("content://com.android.contacts/contacts"));
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNumber);
				startActivityForResult(intent, ADD_CONTACTS);
			} catch (ActivityNotFoundException ane) {
			}
            break;
            case R.id.action_delete:
                // Enters delete mode: the adapter switches to select mode and the toolbar and send
                // bar give way to the all-items row and the delete bar. Cancel or a finished
                // delete call setViewMode.
                mDeleteMode = true;
                mSelectAllItem.setClickable(true);
                mSmsMsgListView.setClickable(true);
                mAdapter.setSelectMode(mDeleteMode);
                mAdapter.loadSmsMsgContsData(mNumber);
                mAdapter.notifyDataSetChanged();

                mToolbar.setVisibility(View.GONE);
                mLayoutDeleteAll.setVisibility(View.VISIBLE);
                mLayoutSmsContsSend.setVisibility(View.GONE);
                mLayoutSmsContsDelete.setVisibility(View.VISIBLE);
                break;
        }

        return true;
    }

    public String getNumber()
    {
        return mNumber;
    }

    // image picker
    private static final int SELECT_PICTURE = 1;
    private void selectImage() {
        // At most three pictures, matching the three file slots and the index digits 0 to 2.
        if (mImageList.size() >= 3) {
            return;
        }

        try {
            final Resources res = mContext.getResources();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            // Asks for a crop at a 320:220 aspect and for the result as a bitmap; onActivityResult
            // handles both a bitmap in the "data" extra and a plain Uri.
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 320);
            intent.putExtra("aspectY", 220);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            try {
                startActivityForResult(Intent.createChooser(intent,res.getString(R.string.opt_menu_image)),SELECT_PICTURE);
            } catch (ActivityNotFoundException ane) {
            }
        } catch(Exception ex){
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_PICTURE:
                // Cancelled or failed picks are ignored.
                if (resultCode != RESULT_OK) {
                    return;
                }
                if (data == null) {
                    Log.w(THIS_FILE, "Null data, but RESULT_OK, from image picker!");
                    return;
                }

                Bundle extras = data.getExtras();
                if (extras != null) {
                    // A bitmap in the extras is added as is, without the scaling in loadImage.
                    Bitmap imageBitmap = extras.getParcelable("data");
                    if (imageBitmap == null) {
                        return;
                    }
                    mImageList.add(imageBitmap);

                    addImage();
                } else {
                    Uri selectedImageUri = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME};

                    // Queries the file path column and the display name for the picked Uri.
                    Cursor cursor = this.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                    if(selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                        selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                    }
                    final Uri imageUri = selectedImageUri;

                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                        // For that provider the picture is loaded from the Uri's content on a
                        // background thread, and only if the display-name column exists; other
                        // results are decoded from the file path in the data column on the calling
                        // thread.
                        if (imageUri.toString().startsWith("content://com.google.android.gallery3d")) {
                            if (cursor.getColumnIndex(filePathColumn[1]) != -1) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String path = copyToCacheFile(imageUri);
                                        final Bitmap image = loadImage(path);
                                        if (path != null) {
                                            new File(path).delete();
                                        }
                                        if (image == null) {
                                            return;
                                        }
                                        handler.post(new Runnable() {
                                            public void run() {
                                                mImageList.add(image);

                                                addImage();
                                            }
                                        });
                                    }
                                }).start();
                            }
                            cursor.close();
                        } else {
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();

                            Bitmap image = loadImage(picturePath);
                            if (image == null) {
                                return;
                            }
                            mImageList.add(image);

                            addImage();
                        }
                    } else {
                        // With no cursor, the Uri string is loaded on a background thread, if it
                        // is not empty.
                        if (imageUri != null && imageUri.toString().length() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = copyToCacheFile(imageUri);
                                    final Bitmap image = loadImage(path);
                                    if (path != null) {
                                        new File(path).delete();
                                    }
                                    if (image == null) {
                                        return;
                                    }
                                    handler.post(new Runnable() {
                                        public void run() {
                                            mImageList.add(image);

                                            addImage();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                }
                break;

            case ADD_CONTACTS:
                // After the contact screen, ContactHelper.listClear is called before the name is
                // looked up again; title and subtitle change only when a name is now found.
                ContactHelper.listClear();
                String orgName = ContactHelper.getContactsNameByPhoneNumber(mContext, mNumber);
                mName = orgName;
                if (mName != null && mName.length() > 0) {
                    asv_name.setText(mName);
                    asv_number.setText(mNumber);
                    getSupportActionBar().setTitle(asv_name.getText().toString());
                    getSupportActionBar().setSubtitle(asv_number.getText().toString());
                }
                break;
        }
    }

    /**
     * Rebuilds the edit text as one marker and index per picture, a newline, then the typed text;
     * two pictures give 0xffff,'0',0xffff,'1','\n' before the text. Setting the text runs
     * afterTextChanged, which draws the pictures. Always returns true.
     */
    private boolean addImage() {
        int mSize = mImageList.size();
        if (mSize > 0) {
            // Taken with the old prefix already stripped, so a rebuild does not repeat earlier
            // markers.
            String text = getTextMessage();
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if (mSize > 0) {
                for (int i=0;i<mSize;i++) {
                    builder.append((char)0xffff);
                    builder.append(String.valueOf(i));
                }
                builder.append("\n");
            }
            builder.append(text);

            mResult = 0;
            ed_msg.setText(builder);
            Editable ed_msgtxt = ed_msg.getText();
            Selection.setSelection(ed_msgtxt, ed_msgtxt.length());
        } else {
            // With no pictures, the first newline is dropped and the text trimmed.
            String text = ed_msg.getText().toString();
            text = text.replaceFirst("\n", "").trim();
            ed_msg.setText(text);
            Editable ed_msgtxt = ed_msg.getText();
            Selection.setSelection(ed_msgtxt, ed_msgtxt.length());
        }

        return true;
    }

    /**
     * Returns -1 when the query gives no cursor or not exactly one row, otherwise the orientation
     * column; loadImage rotates only for values above 0.
     */
    public static int getOrientation(Context ctx, Uri photoUri) {
        Cursor cursor = ctx.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                null, null, null);

        if (cursor == null) {
            return -1;
        }

        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        int ret = cursor.getInt(0);
        cursor.close();

        return ret;
    }

    /**
     * Reads the rotation in degrees from the file's EXIF data; returns -1 when none applies.
     */
    private static int getExifOrientation(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Copies the content behind a Uri into a new file in the cache directory and returns its path,
     * or null on an error.
     */
    private String copyToCacheFile(Uri uri) {
        try {
            File file = File.createTempFile("image", ".jpg", getCacheDir());
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes a file, sampled down and then scaled to fit within 320x220, and rotated by its
     * recorded orientation. Returns null on an empty path or an error.
     */
    private Bitmap loadImage(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }

        Bitmap bitmap = null;
         int orientation = getExifOrientation(path);

        // Resize image
        int width = 320;
        int height = 220;
        int retryCount = 0;

        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Reads only the size, without allocating pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, option);

            int scale = 1;

            while (true) {
                // Doubles scale while halving once more would still reach the target; 1280x880
                // gives scale 4 (320x220 decoded) and 1000x700 gives scale 2 (500x350 decoded).
                if ((option.outWidth / scale / 2 < width) || (option.outHeight / scale / 2 < height)) {
                    break;
                }
                scale *= 2;
            }

            option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            option.inSampleSize = scale;
            try {
                bitmap = BitmapFactory.decodeFile(path, option);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = null;
                retryCount++;
            }

            // 메모리 생성 에러 발생 시 사이즈를 두배로 줄여서 다시 시도한다.
            if (retryCount != 0) {
                // The retry decode may still throw OutOfMemoryError, which the outer catch turns
                // into null.
                option.inSampleSize = scale * 2;
                bitmap = BitmapFactory.decodeFile(path, option);
            }

            if (bitmap != null) {
                // After a sampled decode, outWidth and outHeight hold the decoded size, not the
                // file's.
                int imageWidth = option.outWidth;
                int imageHeight = option.outHeight;

                // Fits the width first, then the height: 500x350 becomes 320x224, then 314x220.
                if (imageWidth > width) {
                    int imageScaleHeight = imageHeight * width / imageWidth;
                    Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap, width, imageScaleHeight, true);

                    if (resizeImage != null) {
                        bitmap.recycle();
                        bitmap = resizeImage;
                        imageHeight = imageScaleHeight;
                        imageWidth = width;
                    }
                }

                if (imageHeight > height) {
                    int imageScaleWidth = imageWidth * height / imageHeight;
                    Bitmap resizeImage = Bitmap.createScaledBitmap(bitmap, imageScaleWidth, height, true);

                    if (resizeImage != null) {
                        bitmap.recycle();
                        bitmap = resizeImage;
                    }
                }

                // Rotates by the orientation in degrees; the bitmap replaced at each step is
                // recycled.
                if (orientation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (resizeImage != null) {
                        bitmap.recycle();
                        bitmap = resizeImage;
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private String getTextMessage() {
        // Text only, without collecting pictures.
        return getTextMessage(null);
    }

    /**
     * Walks the marker pairs, adding the mapped bitmap for each to outImages if given, then cuts
     * the prefix. For two markers the prefix is 2*2+1 = 5 characters, the pairs plus the newline,
     * and the text starts after it.
     */
    private String getTextMessage(ArrayList<Bitmap> outImages) {
        String etext = ed_msg.getText().toString();
        int str_length = etext.length();

        String num;
        int finds = 0;
        /* image position extract */
        for (int i=0 ; i < 0 + str_length - 1 ; i++) {
            if (etext.charAt(i) == (char)0xffff) {
                /* 0 ~ 2 characters between edtext and spannable check resource  */
                if (outImages != null) {
                    num = etext.subSequence(i + 1, i + 2).toString();
                    try {
                        int imgPos = Integer.parseInt(num);
                        /* special page remove*/
                        if (imgPos == 1 && mResult == 1) imgPos--;
                        if (imgPos == 2 && mResult == 1) imgPos--;
                        if (imgPos == 2 && mResult == 2) imgPos-=2;

                        outImages.add(mImageList.get(imgPos));
                    } catch (NumberFormatException r) {

                    }
                }
                finds ++;

                // Skips the index digit so it is not read as a character of its own.
                i++;
            }
        }

        int remain = 0;
        if (finds > 0) {
            remain = finds + (finds + 1);
        }
        if (remain > 0) {
            // If the prefix covers the whole text, for example a lone picture with no newline yet,
            // the result is empty.
            if (remain < etext.length()) {
                etext = etext.substring(remain, etext.length());
            } else {
                etext = "";
            }
        }

        return etext;
    }

    /**
     * Recycles every picture and empties the list; called only after the files are written, since
     * recycled bitmaps cannot be drawn or compressed.
     */
    private void clearImage() {
        if (mImageList == null) {
            return;
        }
        for (Bitmap bitmap : mImageList) {
            bitmap.recycle();
        }
        mImageList.clear();
        mResult = 0;
    }

    /**
     * Downloads a voice file to the public Downloads directory. The name comes from the last path
     * segment split on "-", first part plus fourth part: "a-b-c-d.mp3" gives "a-d.mp3". The
     * segment needs at least four parts, and downloadManager must already be set by onCreate.
     */
    public static void VMSDownload(Context context, String voice_url) {
        List<String> segments;
        Uri    voice_uri;

        voice_uri = Uri.parse(voice_url);
        segments = voice_uri.getPathSegments();

        request = new DownloadManager.Request(voice_uri);
        String tempFile = segments.get(segments.size() - 1);
        String[] filesegments = tempFile.split("-");
        String filename = filesegments[0].concat("-".concat(filesegments[3]));
        request.setTitle(filename);
        request.setDescription(context.getResources().getString(R.string.vms_file_download));

        // Before API level 11 only the older notification call exists; newer levels show the
        // notification while running and after completion.
        if ( Build.VERSION.SDK_INT < 11 )
        {
            request.setShowRunningNotification(true);
        }
        else
        {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // The file is saved to the public Downloads directory, and completeReceiver toasts when a
        // download completes while this screen is resumed.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager.enqueue(request);
    }
}
