/*
 * Composes and sends a message to one phone number, with up to three images shown inline in the
 * message field. Each image appears in the text as a marker: a 0xFFFF char and an index digit at
 * the start of the field, drawn as an ImageSpan from mImageList. mResult records how marker digits
 * map onto that list after a marker is deleted. Sending splits the field into text and bitmaps
 * with getTextMessage, then on worker threads stores the message and JPEG copies through
 * DBManager, sends it through Sms, and posts the results to the main thread through the shared
 * handler. Picked images reach onActivityResult, are shrunk and rotated by loadImage, and are laid
 * into the field by addImage.
 */
package com.quaririo.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsListData;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

public class SmsWrite extends AppCompatActivity {

	/**
	 * Charset used only to count message bytes for the length indicator.
	 */
	private static final String CHAR_SET = "KSC5601";
	/**
	 * Byte budget for a text-only message; above it the indicator shows LMS, otherwise the bytes
	 * left out of this number.
	 */
	private static final int SMS_MAX_MSG_LENGTH = 90;

	private final static String THIS_FILE = "SMS-WRITE";

	private TextView mMsgLength;
	private ImageButton mSendContact;
	private ImageButton mMsgAdd;

	private EditText mMessage;
	private Button mSendMsg;
	private EditText mReceiverInput;

	/**
	 * Request codes that onActivityResult uses to tell the contact picker from the image picker.
	 */
	protected static final int SMS_SELECT_CONTACT = 1;
	protected static final int SMS_SELECT_PICTURE = 2;

	private ProgressDialog mSMSProgressDialog;
	private ProgressDialog mProgressDialog;

	/**
	 * Height of the message field after its first layout; stays 0 until the runnable posted in
	 * onCreate runs.
	 */
	private int heightEditMsgOrigin;
	/**
	 * Row ID of the last stored message, set by insertSmsList and used to delete that row when the
	 * server rejects the send.
	 */
	private Integer smsMid = 0;
	/**
	 * Correction applied to marker digits after an image was removed; 0, 1 or 2. addImage resets
	 * it to 0 because it renumbers the markers from 0.
	 */
	private int mResult = 0;
	private ArrayList<Bitmap> mImageList;
	/**
	 * Image file paths actually written for the current send; cleared at the start of each
	 * sendSmsMessage.
	 */
	private ArrayList<String> mSavedFiles = new ArrayList<String>();

	private Context mContext;
	private ContextWrapper mContextWrapper;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates a centered custom title view. The final setDisplayOptions call replaces every
	 * display flag with DISPLAY_SHOW_CUSTOM alone, which clears the home-as-up flag set just
	 * before it.
	 */
	public void setTitle(String title) {
		LayoutInflater inflaterRow = getLayoutInflater();

		View viewTitle = inflaterRow.inflate(R.layout.title_actionbar_text, null);

		ActionBar actionBar = getSupportActionBar();

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
			ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		TextView textTitle = (TextView)viewTitle.findViewById(R.id.txtTitle);
		textTitle.setText(title);

		actionBar.setCustomView(viewTitle, layout);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = SmsWrite.this;
		mContextWrapper = new ContextWrapper(mContext);

		setTitle(getString(R.string.message_new));
		// Must follow setTitle, because setTitle's last call clears this flag.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.sms_write_activity);

		mImageList = new ArrayList<Bitmap>();

		mReceiverInput = (EditText)findViewById(R.id.receiver_input);

		mMsgLength = (TextView) findViewById(R.id.sms_conts_length);

		mMessage = (EditText) findViewById(R.id.edit_message);

		mReceiverInput.setVisibility(View.VISIBLE);

		try {
			// Runs after every edit, including the setText calls in addImage and the send button.
			// Each run rebuilds mImageList from the surviving markers, reapplies the image spans
			// and refreshes the length indicator.
			mMessage.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable e) {
					String sendMessage = e.toString();

					// Image markers are a 0xFFFF char followed by the image index digit
					int length = sendMessage.length()-1;
					int pos = 0;
					int imageCount = 0;
					int indexSum = 0;
					boolean isNAN = false;

					// The loop bound is length-1, so the digit at pos+1 is always in range; a
					// 0xFFFF as the very last char is not counted.
					while (pos < length) {
						if (sendMessage.charAt(pos + 0) == 0xFFFF) {
							// Only one char is read, so marker indexes are the single digits 0 to
							// 9.
							String num = sendMessage.subSequence(pos + 1, pos + 2).toString();
							try {
								int index = Integer.parseInt(num);
								// Digits at or above the correction shift down by it; with mResult
								// 1, digit 2 counts as 1.
								if (index >= mResult) {
									index -= mResult;
								}
								indexSum += index;
								imageCount++;
							} catch (NumberFormatException e1) {
								isNAN = true;
							}
						}
						pos = pos + 1;
					}
					// A marker deleted by the user drops imageCount below the list size. The sum
					// of the surviving digits, mapped through mResult, identifies which bitmap was removed, and that bitmap
					// is dropped from mImageList. mResult records how surviving digits now shift
					// to fit the shorter list. With three images, deleting marker 0 leaves digits
					// 1 and 2, sum 3, so index 0 is removed.
					if (isNAN == false) {
						if (mImageList.size() == 1) {
							if (imageCount < 1) {
								mImageList.remove(0);
							}
						} else if (mImageList.size() == 2) {
							if (imageCount < 2) {
								// Two images with markers 0 and 1: deleting marker 1 leaves sum 0
								// and removes index 1; deleting marker 0 leaves digit 1, sum 1, so
								// index 0 is removed and mResult makes digit 1 map to 0.
								if (indexSum == 0) {
									mImageList.remove(1);
								} else if (indexSum == 1) {
									mImageList.remove(0);
									mResult += 1;
								} else if (indexSum == 2) {
									mImageList.remove(0);
									mResult = 2;
								}
							}
						} else if (mImageList.size() == 3) {
							if (imageCount < 3) {
								// Three images: deleting marker 1 leaves digits 0 and 2, sum 2, so
								// index 1 is removed and mResult 1 maps digit 2 to position 1.
								if (indexSum == 1) {
									mImageList.remove(2);
								} else if (indexSum == 2) {
									mImageList.remove(1);
									mResult = 1;
								} else if (indexSum == 3) {
									mImageList.remove(0);
									mResult = 1;
								}
							}
						}
					}

					// Attach an image span to every remaining marker
					int spanCount = 0;
					pos = 0;
					while (pos < length) {
						if (sendMessage.charAt(pos + 0) == 0xFFFF) {
							String num = sendMessage.subSequence(pos + 1, pos + 2).toString();
							try {
								int index = Integer.parseInt(num);
								// This digit-to-position mapping must match the one in
								// getTextMessage, or spans and sent images would point at
								// different bitmaps.
								if (index == 1 && mResult == 1) {
									index -= 1;
								}
								if (index == 2 && mResult == 1) {
									index -= 1;
								}
								if (index == 2 && mResult == 2) {
									index -= 2;
								}

								Bitmap bitmap = mImageList.get(index);
								Drawable drawable = new BitmapDrawable(bitmap);
								// Each image is drawn as a square three text lines high.
								drawable.setBounds(0, 0, mMessage.getLineHeight()*3, mMessage.getLineHeight()*3);

								// The span covers both the marker char and its digit, so the pair
								// renders as one image.
								e.setSpan(new ImageSpan(drawable), pos, pos + 2,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								spanCount++;
							} catch (NumberFormatException e1) {
							}
						}
						pos = pos + 1;
					}

					// The indicator counts only the text after the markers.
					sendMessage = getTextMessage();
					int length_ = 0;
					try {
						// If the charset is unsupported the byte count stays 0.
						length_ = sendMessage.getBytes(CHAR_SET).length;
					} catch (UnsupportedEncodingException e1) {
					}
					String MsgType;
					// Any image makes the label MMS. Text over 90 bytes makes it LMS; otherwise it
					// shows what is left, so 30 bytes gives "60/90".
					if (spanCount > 0) {
						MsgType = "MMS";
					} else {
						if (length_ > SMS_MAX_MSG_LENGTH) {
							MsgType = "LMS";
						} else {
							MsgType = String.format(Locale.getDefault(),
									"%d/%d", SMS_MAX_MSG_LENGTH - length_,
									SMS_MAX_MSG_LENGTH);
						}
					}

					mMsgLength.setText(MsgType);

				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});
		} catch (Exception e) {
		}

		// A phone extra prefills the receiver and focuses the message field with the keyboard
		// shown.
		Intent intent = getIntent();
		String phone = intent.getStringExtra("phone");

		if (phone != null) {
			mReceiverInput.setText(phone);

			// Posted so it runs after layout, when getHeight returns the measured height.
			mMessage.post(new Runnable() {
				public void run() {
					mMessage.setFocusableInTouchMode(true);
					mMessage.requestFocus();
					heightEditMsgOrigin = mMessage.getHeight();
					InputMethodManager mngr = (InputMethodManager) SmsWrite.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mngr.showSoftInput(mMessage, 0);

				}
			});

		} else {
			mMessage.post(new Runnable() {
				public void run() {
					heightEditMsgOrigin = mMessage.getHeight();
				}
			});
		}

		mSendMsg = (Button) findViewById(R.id.btn_message_send);
		mSendMsg.setOnClickListener(new View.OnClickListener() {

			// Nothing is sent when both the text and the image list are empty, or when no receiver
			// is entered.
			public void onClick(View v) {
				ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
				String message = getTextMessage(imageList);
				if (message.length() == 0 && imageList.size() == 0) {
					return;
				}

				String phone = mReceiverInput.getText().toString();
				if (phone.length() == 0) {
					return;
				}
				// Clearing the field fires the watcher, which sees no markers and may drop entries
				// from mImageList; imageList already holds its own references to the chosen
				// bitmaps.
				mMessage.setText("");
				sendMessage(message, imageList);

			}
		});

		mSendContact = (ImageButton) findViewById(R.id.btn_msg_contact);
		mSendContact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goContacts();
			}
		});

		mMsgAdd = (ImageButton) findViewById(R.id.btn_msg_conts_add);
		mMsgAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		// The length indicator is hidden while the field keeps its first measured height and shown
		// once the field grows or shrinks.
		mMessage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				if (heightEditMsgOrigin == (bottom-top)) {
					mMsgLength.setVisibility(View.INVISIBLE);
				} else {
					mMsgLength.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		if (requestCode == SMS_SELECT_CONTACT) {
			if (result == RESULT_OK) {
				// The contact picker returns the number under "PhoneNumber"; dashes are removed
				// before it is used.
				String phone = data.getStringExtra("PhoneNumber");
				phone = phone.replace("-", "");
				mReceiverInput.setText(phone);
			}
		} else if (requestCode == SMS_SELECT_PICTURE) {
			if (result == RESULT_OK) {
				if (data == null) {
					Log.w(THIS_FILE,
							"Null data, but RESULT_OK, from image picker!");
					return;
				}

				// When the picker returns extras, the bitmap comes inline under "data", as
				// selectImage asks for with return-data; this branch returns whether or not a
				// bitmap is found.
				Bundle bundle = data.getExtras();
				if(bundle !=null) {
					Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
					if(bitmap==null) return;
					mImageList.add(bitmap);
					addImage();
					return;
				}

				// Otherwise the URI is resolved to a file path through the MediaStore DATA column.
				Uri selectedImageUri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
				Cursor cursor = getContentResolver()
						.query(selectedImageUri, filePathColumn, null,
								null, null);

				// The gallery3d authority is rewritten after the query, so the query uses the
				// original URI, while the checks and loading below use the rewritten one.
				if(selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider"))
					selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));

				final Uri imageUri = selectedImageUri;

				if (cursor != null) {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					// For this provider the image is streamed from the URI on a worker thread
					// instead of being read by path, and only when the cursor has a display name
					// column.
					if (selectedImageUri.toString().startsWith("content://com.google.android.gallery3d")) {
						boolean hasName = cursor.getColumnIndex(filePathColumn[1]) != -1;
						cursor.close();
						if(hasName) {
							new Thread(new Runnable() {
								public void run() {
									Bitmap bitmap = loadImageFromUri(imageUri);
									if(bitmap==null) return;
									mImageList.add(bitmap);
									addImage();
								}
							}).start();
						}
					}else {
						// For any other provider the DATA path is decoded directly on the calling
						// thread.
						String imagePath = cursor.getString(columnIndex);
						cursor.close();

						Bitmap bitmap = loadImage(imagePath);
						if(bitmap==null) return;
						mImageList.add(bitmap);
						addImage();
					}
				} else {
					// Without a cursor, a non-empty URI is streamed on a worker thread.
					if(selectedImageUri!=null&&selectedImageUri.toString().length()>0) {
						new Thread(new Runnable() {
							public void run() {
								Bitmap bitmap = loadImageFromUri(imageUri);
								if(bitmap==null) return;
								mImageList.add(bitmap);
								addImage();
							}
						}).start();
					}
					return;
				}
			}
		}
	}

	/**
	 * Runs on the worker thread started by sendMessage. It stores the message, then starts another
	 * thread for the server call, and returns 0 without waiting for that call.
	 */
	private int sendSmsMessage(final String message, ArrayList<Bitmap> imageList) {
		long key = 0;
		mSavedFiles.clear();
		String strSender = "me";
		final String phoneNumber = mReceiverInput.getText().toString();
		DBManager dbManager = new DBManager(mContext);
		try {
			dbManager.open();
			String strName = ContactHelper.getContactsNameByPhoneNumber(mContext,
					phoneNumber);
			if (strName == null) {
				strName = phoneNumber;
			}
			// The stored row ID names the image files; it stays 0 if the database throws.
			key = insertSmsList(dbManager, strSender, phoneNumber, strName, message, imageList);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			key = 0;
		}
		dbManager.close();

		ArrayList<String> files = null;
		// File names are rebuilt with a 1-based counter and kept only if insertSmsList wrote them.
		// With key 42 and two images the names are media_42_1.jpg and media_42_2.jpg.
		if(imageList!=null&&imageList.size()>0) {
			files = new ArrayList<String>();
			int cnt = 0;
			for(Bitmap bitmap : imageList) {
				String fileName = getImageFileName(key, ++cnt);
				if(mSavedFiles.contains(fileName))
					files.add(fileName);
			}
		}
		// Stays null when there are no images.
		final ArrayList<String> fileList = files;

		new Thread() {

			public void run() {

				int key = Sms.sendMessageToServer(mContext, phoneNumber, message, fileList);
				// Recycles and clears every bitmap in mImageList, whatever the server result.
				clearImage();

				// A negative result from the server means failure. Codes -2 to -6 map to the
				// reason passed to the alert, and the stored message and its list entry are
				// removed. The alert is shown on the main thread.
				if (key < 0) {
					String msg = "";
					if (key == -2)
						msg = "did";
					else if (key == -3)
						msg = "balance";
					else if (key == -4)
						msg = "expired";
					else if (key == -5)
						msg = "verified";
					else if (key == -6)
						msg = "status";

					// Deletes the row stored by insertSmsList.
					Sms.deleteItem(mContext, smsMid);

					String receiver = mReceiverInput.getText().toString();
					Sms.updateDeleteList(mContext, receiver);

					final String reason = msg;
					handler.post(new Runnable() { public void run() { Sms.AlertFail(mContext, reason); } });
				} else {
					// On success the conversation screen opens and this activity finishes.
					handler.post(mSentResults);
				}
			}

		}.start();

		return 0;
	}

	/**
	 * Created during construction on the main thread, so posted runnables run on its looper.
	 */
	private Handler handler = new Handler();

	/**
	 * The progress dialog is dismissed by mResults once sendSmsMessage returns, which is after the
	 * message is stored but before the server replies.
	 */
	private void sendMessage(final String message, final ArrayList<Bitmap> imageList) {
		mSMSProgressDialog = ProgressDialog.show(SmsWrite.this, getResources().getString(R.string.sms_send),
				getResources().getString(R.string.sms_send_desc), false);

		new Thread() {
			public void run() {
				sendSmsMessage(message, imageList);
				handler.post(mResults);
			}
		}.start();
	}

	final Runnable mResults = new Runnable() {
		public void run() {
			// Dismisses only a showing dialog and then drops the reference.
			if (mSMSProgressDialog != null) {
				if (mSMSProgressDialog.isShowing()) {
					mSMSProgressDialog.dismiss();
					mSMSProgressDialog = null;
				}
			}
		}
	};

	final Runnable mSentResults = new Runnable() {
		public void run() {
			String recver = mReceiverInput.getText().toString();

			Intent intent = new Intent(SmsWrite.this, SmsMsgContsActivity.class);
			intent.putExtra("number", recver);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Builds files/chat/media/media_<row>_<idx>.jpg, creating the folder when it is absent; row 42
	 * and index 1 give media_42_1.jpg.
	 */
	private String getImageFileName(long rowID, int idx) {
		String dirName = this.mContextWrapper.getFilesDir().getPath() + "/chat/media/";
		File dir = new File(dirName);
		if(!dir.exists())
			dir.mkdirs();

		String fileName = dirName + "media_";
		fileName += String.valueOf(rowID);
		fileName += "_";
		fileName += String.valueOf(idx);
		fileName += ".jpg";

		return fileName;
	}

	/**
	 * Updates or inserts the conversation row, inserts the message row and sets smsMid. It then
	 * writes each image as a JPEG at quality 100 and records up to three paths in file1 to file3.
	 */
	private long insertSmsList(DBManager dbManager, String strSender,
			String strRecver, String strName, String strMsg, ArrayList<Bitmap> imageList) {
		long rowID = 0;
		int chatType = 1;
		int orgSmsType = 2;
		Context context = mContext;
		String contactName = ContactHelper.getContactsNameByPhoneNumber(
				context, strRecver);
		// The unread count is read before the update and passed through unchanged.
		int smsNewMsgCount = dbManager.getSmsNewMsgCount(strRecver);

		if (dbManager.existSmsList(strRecver)) {
			dbManager.updateSmsList(strRecver, contactName, strMsg,
					orgSmsType, smsNewMsgCount);
		} else {
			// chatType becomes 2 only when isInternal is true; as written isInternal returns
			// false, so new rows get chatType 1.
			if (isInternal(strRecver)) {
				chatType = 2;
			}
			SmsListData smsListData = new SmsListData(chatType, strRecver,
					strName, orgSmsType, strMsg, contactName,
					System.currentTimeMillis(), smsNewMsgCount);
			dbManager.insertSmsList(smsListData);
		}
		String strUserID = ServicePrefs.mUser070;
		long strDate = System.currentTimeMillis();
		SmsMsgData smMsgData = new SmsMsgData(0, strSender, strRecver,
				strUserID, orgSmsType, 1, "", strMsg,
				strDate);
		rowID = dbManager.insertSmsMsg(smMsgData);
		smsMid = (int)rowID;

		if(imageList!=null&&imageList.size()>0) {
			int idx = 1;
			for(Bitmap bitmap : imageList) {
				String imageFileName = getImageFileName(rowID, idx);
				boolean compressed;
				try {
					File file = new File(imageFileName);
					FileOutputStream fos = new FileOutputStream(file);
					try {
						compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						fos.flush();
					} finally {
						fos.close();
					}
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
				// A failed write or compression skips the image without advancing idx, so the next
				// image takes that slot number.
				if(compressed==false)
					continue;
				mSavedFiles.add(imageFileName);
				if(idx==1) {
					smMsgData.file1 = imageFileName;
				} else if(idx==2) {
					smMsgData.file2 = imageFileName;
				} else if(idx==3) {
					smMsgData.file3 = imageFileName;
				}
				idx++;
			}
			// The file columns are saved once, after every image has been tried.
			dbManager.updateSmsMsgFile(smMsgData);
		}

		// Refreshes the conversation row with strName, which is the contact name or the number,
		// and the current unread count.
		dbManager.updateSmsList(strRecver, strName, strMsg, orgSmsType, dbManager.getSmsNewMsgCount(strRecver));

		return rowID;
	}

	private void goContacts() {
		Intent intent = new Intent(SmsWrite.this, Contacts.class);
		// The chosen number comes back through the SMS_SELECT_CONTACT branch of onActivityResult.
		intent.putExtra("SelectType", 0);
		startActivityForResult(intent, SMS_SELECT_CONTACT);

	}

	private boolean isInternal(String phoneNumber) {
		return false;
	}

	/**
	 * Refuses once three images are attached. It asks a chooser for a cropped image with a 320:220
	 * aspect, returned inline, and does nothing when no picker exists.
	 */
	private void selectImage() {
		if(mImageList.size()>=3) return;

		try {
			Resources r = mContext.getResources();

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 320);
			intent.putExtra("aspectY", 220);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			try {
				startActivityForResult(
						Intent.createChooser(
								intent,
								r.getString(R.string.opt_menu_image)),
						SMS_SELECT_PICTURE);
			} catch (ActivityNotFoundException e) {
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Text-only form: returns the text after the markers and collects no bitmaps.
	 */
	private String getTextMessage() {
		return getTextMessage(null);
	}

	/**
	 * Returns the text that follows the leading markers. When imageList is given, it also appends
	 * the bitmap for each marker in order, using the same digit mapping as the watcher.
	 */
	private String getTextMessage(ArrayList imageList) {
		String message = mMessage.getText().toString();

		// Image markers (0xFFFF + index digit) lead the text; skip over them
		int length = message.length()-1;
		int pos = 0;
		int cnt = 0;
		while(pos < length) {
			if (message.charAt(pos+0) == 0xFFFF) {
				if(imageList!=null) {
					String num = message.subSequence(pos+1, pos+2).toString();
					try {
						int index = Integer.parseInt(num);
						if (index == 1 && mResult == 1) {
							index -= 1;
						}
						if (index == 2 && mResult == 1) {
							index -= 1;
						}

						if (index == 2 && mResult == 2) {
							index -= 2;
						}
						imageList.add(mImageList.get(index));
					} catch (NumberFormatException e) {
					}
				}
				pos+=2;
				cnt+=1;
			} else {
				pos+=1;
			}
		}

		cnt = cnt>0? (cnt*2)+1 : 0;
		if(cnt>0) {
			// When the field holds only markers and the newline, the text is empty.
			if(cnt<message.length()) {
				message = message.substring(cnt, message.length());
			} else {
				message = "";
			}
		}

		return message;
	}

	/**
	 * Recycled bitmaps can no longer be drawn; the list is emptied so later watcher runs find no
	 * images.
	 */
	private void clearImage() {
		if (mImageList != null) {
			for(Bitmap bitmap : mImageList) {
				bitmap.recycle();
			}
			mImageList.clear();
		}
	}

	/**
	 * Rebuilds the field as markers numbered 0 to n-1, a newline, then the text. mResult is reset
	 * because the digits again match list positions; the setText fires the watcher, which applies
	 * the spans.
	 */
	private boolean addImage() {

		int imageCount = mImageList.size();
		mResult = 0;

		if(imageCount>0) {
			String message = getTextMessage();
			SpannableStringBuilder sbuilder = new SpannableStringBuilder();

			if(imageCount>0) {
				for(int i=0;i<imageCount;i++) {
					sbuilder.append((char)(0xFFFF));
					sbuilder.append(String.valueOf(i));
				}
				sbuilder.append("\n");
			}
			sbuilder.append(message);
			mMessage.setText(sbuilder);

			Editable etext = mMessage.getText();
			Selection.setSelection(etext, etext.length());
		} else {
			// With no images left, removes the first newline and trims the text.
			String message = mMessage.getText().toString();
			message = message.replaceFirst("\n", "").trim();
			mMessage.setText(message);

			Editable etext = mMessage.getText();
			Selection.setSelection(etext, etext.length());
		}
		return true;
	}

	/**
	 * Copies the stream into a temp file in the cache folder so loadImage can read EXIF and decode
	 * by path. The temp file is deleted in finally, after decoding; it returns null if the stream
	 * cannot be opened or copying fails.
	 */
	private Bitmap loadImageFromUri(Uri uri) {
		File file = null;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			try {
				file = File.createTempFile("image_", ".jpg", getCacheDir());
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return loadImage(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees; flipped or unknown values, and unreadable
	 * files, give 0.
	 */
	private static int getExifAngle(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the MediaStore orientation column; returns -1 when there is no cursor or the query
	 * does not return exactly one row.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		if (cursor == null || cursor.getCount() != 1) {
			if (cursor != null) {
				cursor.close();
			}
			return -1;
		}

		cursor.moveToFirst();
		int val = cursor.getInt(0);
		cursor.close();
		return val;
	}

	/**
	 * Decodes the file at a reduced size, fits the result within 320x220, then rotates it by the
	 * EXIF angle. Returns null for an empty path or any decode failure.
	 */
	private Bitmap loadImage(String path) {
		int reqWidth = 320, reqHeight = 220;

		if (path == null || path.length() == 0) {
			return null;
		}

		int angle = 0;

		File f = new File(path);
		angle = getExifAngle(f.getPath());

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int inSampleSize;
			inSampleSize = 1;
			// Doubles the sample size while both halved dimensions stay at least 320x220. A
			// 4000x3000 file stops at 8, since 4000/8/2 is 250, and decodes to 500x375.
			while(options.outWidth/inSampleSize/2>=reqWidth&&options.outHeight/inSampleSize/2>=reqHeight)
				inSampleSize *= 2;

			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = inSampleSize;

			boolean fail = false;
			Bitmap mSrcBitmap = null;
			try {
				mSrcBitmap = BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				fail = true;
			}
			// After an OutOfMemoryError, retries once at double the sample size.
			if (fail) {
				options.inSampleSize *= 2;
				mSrcBitmap = BitmapFactory.decodeFile(path, options);
			}

			if (mSrcBitmap != null) {

				// After a decode, outWidth and outHeight hold the sampled size, not the file's
				// size.
				int width = options.outWidth;
				int height = options.outHeight;

				// Continuing the example, 500x375 becomes 320x240, then the height step gives
				// 293x220.
				if(width>320) {
					int scaledHeight = height * 320 / width;
					Bitmap dest = Bitmap.createScaledBitmap(mSrcBitmap, 320, scaledHeight, true);
					if (dest != null) {
						mSrcBitmap.recycle();
						mSrcBitmap = dest;
						width = 320;
						height = scaledHeight;
					}
				}

				if(height>220) {
					width = width * 220 / height;
					height = 220;
					Bitmap dest = Bitmap.createScaledBitmap(mSrcBitmap, width, height, true);
					if (dest != null) {
						mSrcBitmap.recycle();
						mSrcBitmap = dest;
					}
				}

				// Rotation comes after scaling, so a 90 or 270 degree turn swaps the limits;
				// 293x220 becomes 220x293.
				if (angle > 0){

					Matrix matrix = new Matrix();
					matrix.postRotate(angle);
					Bitmap dest = Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), matrix, true);

					if (dest != null) {
						mSrcBitmap.recycle();
						mSrcBitmap = dest;
					}
				}

			}

			return mSrcBitmap;
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
