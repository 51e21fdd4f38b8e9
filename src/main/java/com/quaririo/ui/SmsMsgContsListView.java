/*
 * Renders one message of a conversation list as a row that has both an incoming and an outgoing
 * bubble, and shows only one of them. `setSmsMsgContsData` binds an item to the row. It compares
 * the sender with "me" to pick the bubble, then fills in the text, a formatted time, an optional
 * day header, a voice-message icon and up to three image slots. Each image comes from a cached
 * JPEG under the app files directory, or is downloaded into that path by `ImageLoader`, and is
 * decoded with power-of-two down-sampling. Long presses open dialogs for copy or delete, and
 * delete runs `mAdapter.delete`, `Sms.updateDeleteList`, then `notifyDataSetChanged`. The row can
 * be rebound, so every listener reads `mSmsMsgContsItem` when it fires rather than capturing an
 * item.
 */
package com.quaririo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ImageLoader;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Row view owned by `SmsMsgContsListAdapter`; build it once with the constructor, then call
 * `setSmsMsgContsData` for each item it shows and `clearResource` to free its bitmaps.
 */
public class SmsMsgContsListView extends LinearLayout {

	private Context mContext;
	private SmsMsgContsListAdapter mAdapter;
	/**
	 * Used only to resolve `getFilesDir()` for the image cache path.
	 */
	private ContextWrapper mContextWrapper;
	private DBManager mDatabase;
	/**
	 * Peer number, set only in the constructor; it is passed to `ImageViewer` and to
	 * `Sms.updateDeleteList` after deletes.
	 */
	private String mNumber;
	private AppPrefs mPrefs;

	private LinearLayout mLayoutFrom;
	private LinearLayout mLayoutMe;
	private LinearLayout mLayoutHeader;

	private TextView mSmsMsgHeader;

	private TextView mSmsMsgFrom;
	private ImageView mSmsFromImage1;
	private ImageView mSmsFromImage2;
	private ImageView mSmsFromImage3;
	private TextView mSmsMsgTimeFrom;
	private CheckBox mChkMsgFrom;
	private CheckBox mChkMsgTo;
	private TextView mSmsMsgTo;
	private ImageView mSmsToImage1;
	private ImageView mSmsToImage2;
	private ImageView mSmsToImage3;
	private TextView mSmsMsgTimeTo;

	/**
	 * Item currently bound; replaced on every `setSmsMsgContsData` call and read by all listeners
	 * and by the download callback.
	 */
	private SmsMsgContsItem mSmsMsgContsItem;

	public SmsMsgContsListView(Context context, SmsMsgContsListAdapter adapter, DBManager database, SmsMsgContsItem item) {
		super(context);

		// When the item's type is 1 the peer number comes from its from field, otherwise from its
		// to field.
		if (item.getSmsMsgType() == 1)
			mNumber = item.getSmsMsgFrom();
		else
			mNumber = item.getSmsMsgTo();

		mContext = context;
		mAdapter = adapter;
		mContextWrapper = new ContextWrapper(context);
		mDatabase = database;
		mPrefs = new AppPrefs(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sms_msg_conts_list_item, this, true);

		mLayoutFrom = (LinearLayout) findViewById(R.id.lay_sms_msg_conts_from);
		mLayoutMe = (LinearLayout) findViewById(R.id.lay_sms_msg_conts_to);
		mLayoutHeader = (LinearLayout) findViewById(R.id.lay_sms_conts_header);

		mSmsMsgHeader = (TextView) findViewById(R.id.sms_msg_conts_header);

		mSmsMsgFrom = (TextView) findViewById(R.id.sms_msg_from);
		// The auto-link mask is set before `setText` so URLs in the text become links as it is
		// set.
		mSmsMsgFrom.setAutoLinkMask(Linkify.WEB_URLS);
		mSmsMsgFrom.setText(item.getSmsMsg());
		mSmsFromImage1 = (ImageView) findViewById(R.id.sms_from_image_1);
		mSmsFromImage2 = (ImageView) findViewById(R.id.sms_from_image_2);
		mSmsFromImage3 = (ImageView) findViewById(R.id.sms_from_image_3);
		mSmsMsgTimeFrom = (TextView) findViewById(R.id.sms_msg_last_time_from);
		// This raw time string is temporary; `setSmsMsgContsData` replaces it with the formatted
		// clock time.
		mSmsMsgTimeFrom.setText(item.getSmsMsgTime());

		mChkMsgFrom = (CheckBox) findViewById(R.id.chk_sms_msg_from);
		mChkMsgTo = (CheckBox) findViewById(R.id.chk_sms_msg_to);

		mSmsMsgTo = (TextView) findViewById(R.id.sms_msg_to);
		mSmsMsgTo.setAutoLinkMask(Linkify.WEB_URLS);
		mSmsMsgTo.setText(item.getSmsMsg());
		mSmsToImage1 = (ImageView) findViewById(R.id.sms_to_image_1);
		mSmsToImage2 = (ImageView) findViewById(R.id.sms_to_image_2);
		mSmsToImage3 = (ImageView) findViewById(R.id.sms_to_image_3);
		mSmsMsgTimeTo = (TextView) findViewById(R.id.sms_msg_last_time_to);
		mSmsMsgTimeTo.setText(item.getSmsMsgTime());

		// Shared by both bubble text views; the message id comes from the bound item at press time
		// and the copied text from the pressed view, so it may be the attachment placeholder.
		OnLongClickListener linstener_long_text = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int msgId = mSmsMsgContsItem.getSmsMsgId();
				String msg = ((TextView) v).getText().toString();
				dialogSelectWorkDialog(msgId, getResources().getString(R.string.select_work), msg);
				return true;
			}
		};

		// A null VMS value does nothing; an empty one reaches `dialogSelectVMS`, which also
		// returns early.
		OnClickListener linstener_click_vms = new OnClickListener() {
			@Override
			public void onClick(View v) {
				String aUrl = mSmsMsgContsItem.getVMS();
				if (aUrl == null)
					return;

				dialogSelectVMS(aUrl);
			}
		};

		// Only the incoming bubble reacts to a plain click with the voice-message menu.
		mSmsMsgFrom.setClickable(true);
		mSmsMsgFrom.setOnClickListener(linstener_click_vms);

		// The three image listeners differ only in which file slot they read, and each is shared
		// by the incoming and outgoing view of the same slot.
		OnLongClickListener linstener_long_from_image_1 = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int msgId = mSmsMsgContsItem.getSmsMsgId();
				String file = mSmsMsgContsItem.getSmsFile1();
				// The image dialog offers delete only, and it deletes the whole message by id, not
				// just this image.
				PopupImageDialog(msgId, getResources().getString(R.string.select_work), file);
				return true;
			}
		};

		OnLongClickListener linstener_long_from_image_2 = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int msgId = mSmsMsgContsItem.getSmsMsgId();
				String file = mSmsMsgContsItem.getSmsFile2();
				PopupImageDialog(msgId, getResources().getString(R.string.select_work), file);
				return true;
			}
		};

		OnLongClickListener linstener_long_from_image_3 = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int msgId = mSmsMsgContsItem.getSmsMsgId();
				String file = mSmsMsgContsItem.getSmsFile3();
				PopupImageDialog(msgId, getResources().getString(R.string.select_work), file);
				return true;
			}
		};

		mSmsMsgFrom.setLongClickable(true);
		mSmsMsgFrom.setOnLongClickListener(linstener_long_text);

		mSmsFromImage1.setLongClickable(true);
		mSmsFromImage1.setOnLongClickListener(linstener_long_from_image_1);

		mSmsFromImage2.setLongClickable(true);
		mSmsFromImage2.setOnLongClickListener(linstener_long_from_image_2);

		mSmsFromImage3.setLongClickable(true);
		mSmsFromImage3.setOnLongClickListener(linstener_long_from_image_3);

		mSmsMsgTo.setLongClickable(true);
		mSmsMsgTo.setOnLongClickListener(linstener_long_text);

		mSmsToImage1.setLongClickable(true);
		mSmsToImage1.setOnLongClickListener(linstener_long_from_image_1);

		mSmsToImage2.setLongClickable(true);
		mSmsToImage2.setOnLongClickListener(linstener_long_from_image_2);

		mSmsToImage3.setLongClickable(true);
		mSmsToImage3.setOnLongClickListener(linstener_long_from_image_3);

		// Assigned last; that is fine because no listener can fire while the constructor runs, and
		// each one reads this field only when triggered.
		mSmsMsgContsItem = item;
	}

	/**
	 * Hides all six image views and recycles their bitmaps; the row shows no images until it is
	 * bound again.
	 */
	public void clearResource() {
		clearImageView(mSmsFromImage1);
		clearImageView(mSmsFromImage2);
		clearImageView(mSmsFromImage3);

		clearImageView(mSmsToImage1);
		clearImageView(mSmsToImage2);
		clearImageView(mSmsToImage3);
	}

	public SmsMsgContsItem getItem() {
		return mSmsMsgContsItem;
	}

	/**
	 * Builds the day-header text with the deprecated `Date` getters in the default time zone; year
	 * gets 1900 added and month 1 added. Times of zero or less give an empty header.
	 */
	private String dateFormatLocale(long time) {
		if (time <= 0) {
			return "";
		}

		String aWeekDay = "";

		Date otime = new Date(time);

		int year = otime.getYear() + 1900;
		int month = otime.getMonth() + 1;
		int day = otime.getDate();
		// `getDay()` returns 0 for Sunday through 6 for Saturday, so the switch below covers every
		// value.
		int week = otime.getDay();

		switch(week) {
		case 0:
			aWeekDay = getResources().getString(R.string.sunday);
			break;
		case 1:
			aWeekDay = getResources().getString(R.string.monday);
			break;
		case 2:
			aWeekDay = getResources().getString(R.string.thesday);
			break;
		case 3:
			aWeekDay = getResources().getString(R.string.wednesday);
			break;
		case 4:
			aWeekDay = getResources().getString(R.string.thursday);
			break;
		case 5:
			aWeekDay = getResources().getString(R.string.friday);
			break;
		case 6:
			aWeekDay = getResources().getString(R.string.saturday);
			break;
		}

		// `%4d` and `%2d` pad with spaces, so a day of 5 renders as " 5" and headers stay aligned.
		String result = String.format(Locale.getDefault(), "------ %4d%s %2d%s %2d%s %s ------", year,
				getResources().getString(R.string.year), month, getResources().getString(R.string.month), day, getResources().getString(R.string.day), aWeekDay);

		return result;
	}

	/**
	 * Formats only the clock time: "a h:mm" gives the AM/PM marker and an unpadded 12-hour hour,
	 * e.g. 14:05 becomes "PM 2:05" in an English locale.
	 */
	private String dateFormatTime(long time) {
		if (time <= 0)
			return "";

		Date otime = new Date(time);

		SimpleDateFormat df = new SimpleDateFormat("a h:mm", Locale.getDefault());

		return df.format(otime);
	}

	/**
	 * `from` must be non-null; "me" in any case picks the outgoing checkbox, anything else the
	 * incoming one.
	 */
	public void setCheckBox(String from, boolean bCheck) {
		if (from.equalsIgnoreCase("me"))
			mChkMsgTo.setChecked(bCheck);
		else
			mChkMsgFrom.setChecked(bCheck);
	}

	/**
	 * Rebinds the row to `item`, so the row can be reused; a null item leaves everything as it
	 * was.
	 */
	public void setSmsMsgContsData(SmsMsgContsItem item, boolean bSelectMode, boolean bCheck) {
		if (item == null)
			return;

		mSmsMsgContsItem = item;

		if (bSelectMode) {
			mChkMsgFrom.setVisibility(View.VISIBLE);
			mChkMsgTo.setVisibility(View.VISIBLE);
		} else {
			mChkMsgFrom.setVisibility(View.GONE);
			mChkMsgTo.setVisibility(View.GONE);
		}

		// The time is stored as a millisecond string; a non-numeric value becomes 0, and both
		// formatters then return "", leaving the header and time blank.
		long aTime = 0;
		try {
			aTime = Long.parseLong(item.getSmsMsgTime().trim());
		} catch (final NumberFormatException e) {
			aTime = 0;
		}

		String aTimeFormat = dateFormatTime(aTime);

		String msg = item.getSmsMsg();
		String vms = item.getVMS();
		int id = item.getSmsMsgId();
		String aFile1 = item.getSmsFile1();
		String aFile2 = item.getSmsFile2();
		String aFile3 = item.getSmsFile3();

		// Counts non-empty attachment slots, e.g. file1 "x", file2 null, file3 "" gives 1.
		int aFileCount = 0;

		if (aFile1 != null && aFile1.length() > 0)
			aFileCount++;

		if (aFile2 != null && aFile2.length() > 0)
			aFileCount++;

		if (aFile3 != null && aFile3.length() > 0)
			aFileCount++;

		// The day header appears only on items flagged to show a day, and its text is cleared
		// otherwise so a reused row keeps no stale date.
		if (item.getShowDay() == true) {
			mLayoutHeader.setVisibility(ViewGroup.VISIBLE);
			mSmsMsgHeader.setText(dateFormatLocale(aTime));
		} else {
			mLayoutHeader.setVisibility(ViewGroup.GONE);
			mSmsMsgHeader.setText("");
		}

		// The sender field must be non-null; any value other than "me" (ignoring case) is drawn as
		// incoming.
		if (!item.getSmsMsgFrom().equalsIgnoreCase("me")) {
			mLayoutMe.setVisibility(ViewGroup.GONE);
			mLayoutFrom.setVisibility(ViewGroup.VISIBLE);
			mSmsMsgFrom.setText(msg);
			mSmsMsgTimeFrom.setText(aTimeFormat);

			// The text view is hidden only when the message is empty and attachments exist, and
			// the block below then shows it again with the attachment placeholder.
			if (msg != null && msg.length() > 0) {
				mSmsMsgFrom.setVisibility(ViewGroup.VISIBLE);
			} else {
				if (aFileCount == 0)
					mSmsMsgFrom.setVisibility(ViewGroup.VISIBLE);
				else
					mSmsMsgFrom.setVisibility(ViewGroup.GONE);
			}

			if (aFileCount > 0 && (msg == null || msg.length() == 0)) {
				String subject = mContext.getString(R.string.file_subject);
				mSmsMsgFrom.setText(mContext.getString(R.string.file_subject));
				mSmsMsgFrom.setVisibility(ViewGroup.VISIBLE);
			}

			// The icon is looked up by name at run time; if no "vms" drawable exists the id is 0
			// and no icon is set.
			if (vms != null && vms.length() > 0) {
				int resid = getResources().getIdentifier("vms", "drawable", mContext.getPackageName());
				if (resid != 0) {
					Drawable drawable = getResources().getDrawable(resid);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					mSmsMsgFrom.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				}
			} else {
				// Clears any icon from an earlier bind of this reused row.
				mSmsMsgFrom.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			// The checked state is written only in select mode; otherwise the checkbox is hidden
			// and keeps its old state.
			if (bSelectMode)
				mChkMsgFrom.setChecked(bCheck);

			// Slots are numbered 1 to 3, and that number forms part of the cache file name and
			// picks the item setter in the download callback.
			setImageViewUrl(item, mSmsFromImage1, aFile1, id, 1);
			setImageViewUrl(item, mSmsFromImage2, aFile2, id, 2);
			setImageViewUrl(item, mSmsFromImage3, aFile3, id, 3);
		} else {
			// The outgoing bubble has no voice-message icon handling and no click listener.
			mLayoutFrom.setVisibility(ViewGroup.GONE);
			mLayoutMe.setVisibility(ViewGroup.VISIBLE);

			mSmsMsgTo.setText(msg);
			mSmsMsgTimeTo.setText(aTimeFormat);

			if (msg != null && msg.length() > 0) {
				mSmsMsgTo.setVisibility(ViewGroup.VISIBLE);
			} else {
				if (aFileCount == 0)
					mSmsMsgTo.setVisibility(ViewGroup.VISIBLE);
				else
					mSmsMsgTo.setVisibility(ViewGroup.GONE);
			}

			if (aFileCount > 0 && (msg == null || msg.length() == 0)) {
				String subject = mContext.getString(R.string.file_subject);
				mSmsMsgTo.setText(subject);
				mSmsMsgTo.setVisibility(ViewGroup.VISIBLE);
			}

			if (bSelectMode)
				mChkMsgTo.setChecked(bCheck);

			setImageViewUrl(item, mSmsToImage1, aFile1, id, 1);
			setImageViewUrl(item, mSmsToImage2, aFile2, id, 2);
			setImageViewUrl(item, mSmsToImage3, aFile3, id, 3);
		}
	}

	/**
	 * The cache name depends only on message id and slot, not on the URL, e.g. id 42 slot 2 gives
	 * `<filesDir>/chat/media/media_42_2.jpg`.
	 */
	private String getImageFileName(long id, int seq) {
		String path = mContextWrapper.getFilesDir().getPath() + "/chat/media/";
		return path + "media_" + String.valueOf(id) + "_" + String.valueOf(seq) + ".jpg";
	}

	/**
	 * Expects the view's drawable to be a `BitmapDrawable` or null, since any other type fails the
	 * cast. The bitmap is recycled, so it must not be shown by another view.
	 */
	private void clearImageView(ImageView aImageView) {
		aImageView.setVisibility(ViewGroup.GONE);

		BitmapDrawable drawable = (BitmapDrawable) aImageView.getDrawable();

		if (drawable != null) {
			Bitmap b = drawable.getBitmap();
			if (b != null)
				b.recycle();
		}

		aImageView.setImageDrawable(null);
	}

	/**
	 * Clears first so a reused row never shows an earlier item's image. Then it uses the cached
	 * file if present, or downloads only values starting with "http". Any other non-empty value
	 * leaves the view hidden.
	 */
	private void setImageViewUrl(SmsMsgContsItem item, ImageView aImageView, String aUrl, long msgId, int fileSeq) {
		clearImageView(aImageView);

		if (aUrl == null || aUrl.length() <= 0) {
			return;
		}

		final String aFile = getImageFileName(msgId, fileSeq);
		File dir = new File(aFile);

		if (dir.exists()) {
			setImageViewFile(aImageView, aFile);
		} else {
			// After a completed download the slot holds the local path, so a later bind finds the
			// cached file here instead of downloading again.
			if (aUrl.startsWith("http")) {
				ImageLoader imageLoader = new ImageLoader();

				imageLoader.loadImage(aImageView, aUrl, aFile, new ImageLoader.OnLoadingCompleteListener() {
					@Override
					public void onComplete(ImageView imageView, String fileName) {
						// An empty file name from the loader means the download failed, so any
						// partial file is removed.
						if (fileName == null || fileName.length() == 0) {
							File dir = new File(aFile);

							if (dir.exists())
								dir.delete();

							return;
						}

						// Records the local path in the item slot that started the download, even
						// if the row has since been rebound.
						if (fileSeq == 1)
							item.setFile1(aFile);
						else if (fileSeq == 2)
							item.setFile2(aFile);
						else if (fileSeq == 3)
							item.setFile3(aFile);

						// The row may now show another item; only the path is kept then.
						if (mSmsMsgContsItem != item)
							return;

						// Shows the path the loader returned on the view passed into this method.
						setImageViewFile(aImageView, fileName);
					}

					@Override
					public void onCancel(ImageView imageView) {
						// A cancelled download also removes its partial file.
						File dir = new File(aFile);

						if (dir.exists())
							dir.delete();
					}
				});
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes at the sample
	 * size computed from them. It also sets a click handler that opens the full-screen viewer.
	 */
	private void setImageViewFile(ImageView imageView, final String aFile) {
		if (aFile == null || aFile.length() == 0) {
			clearImageView(imageView);
			return;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// With `inJustDecodeBounds` this returns no bitmap and only fills `outWidth` and
			// `outHeight` (-1 if the file cannot be read, which leaves the sample size at 1).
			BitmapFactory.decodeFile(aFile, options);

			int orgWidth = options.outWidth;
			int orgHeight = options.outHeight;

			int inSampleSize = 1;

			final int REQUIRED_SIZE = 512;
			int width_tmp = orgWidth, height_tmp = orgHeight;

			// Doubles the sample size while both halved dimensions stay at least 512; e.g.
			// 2048x1536: size 1 gives 1024x768, so it becomes 2, then 512x384 fails, so it decodes
			// at 2, giving 1024x768.
			while (true) {
				if (width_tmp / inSampleSize / 2 < REQUIRED_SIZE || height_tmp / inSampleSize / 2 < REQUIRED_SIZE)
					break;

				inSampleSize = inSampleSize * 2;
			}

			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inSampleSize = inSampleSize;

			Bitmap image = null;
			boolean onError = false;

			try {
				image = BitmapFactory.decodeFile(aFile, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				onError = true;
			}

			// After an out-of-memory failure it retries once at twice the sample size; a second
			// failure is caught by the outer handler and the view stays hidden.
			if (onError) {
				options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inSampleSize = inSampleSize * 2;
				image = BitmapFactory.decodeFile(aFile, options);
			}

			if (image != null) {
				imageView.setImageBitmap(image);

				// After decoding, `outWidth` is the sampled width, and images of 176 pixels or
				// less are laid out at double size, e.g. 150x100 becomes 300x200. This assumes
				// `LinearLayout` parameters.
				if (options.outWidth <= 176) {
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

					LinearLayout.LayoutParams aLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

					aLayoutParams.width = options.outWidth * 2;
					aLayoutParams.height = options.outHeight * 2;

					imageView.setLayoutParams(aLayoutParams);
				}

				imageView.setVisibility(ViewGroup.VISIBLE);
				imageView.setFocusable(false);
				imageView.setFocusableInTouchMode(false);

			} else {
				// An undecodable cache file is deleted so it is not reused.
				File dir = new File(aFile);

				if (dir.exists())
					dir.delete();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		// Set even when decoding failed; the viewer gets the file path, the peer number and a
		// title.
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ImageViewer.class);
				intent.putExtra("file", aFile);
				intent.putExtra("number", mNumber);
				intent.putExtra("title", getResources().getString(R.string.msg_image));
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Dialog with a title cut to 16 characters and a delete button; tapping the background layout
	 * cancels it.
	 */
	private void PopupDialog(final int id, String name) {

		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_msg_list);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.msg_detail_layout);

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView txtName = (TextView) dialog.findViewById(R.id.txt_name);

		if (name != null) {
			if (name.length() > 16) {
				name = name.substring(0, 16);
			}
		}

		if (name != null && name.length() > 0)
			txtName.setText(name);

		ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.btn_popup_msg_delete);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mAdapter != null) {
					mAdapter.delete(id);
					// Deletes go through the adapter first, then `Sms.updateDeleteList` for the
					// peer number, and `notifyDataSetChanged` refreshes the list last.
					Sms.updateDeleteList(mContext, mNumber);
					mAdapter.notifyDataSetChanged();
				}

				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Dialog offering listen and download for a voice message; the full location is the
	 * "url_rec_dir" preference, then "/", then the VMS value.
	 */
	private void PopupVMSDialog(final String aUrl) {
		if (aUrl == null || aUrl.length() == 0)
			return;

		final String url = mPrefs.getPreferenceStringValue("url_rec_dir");
		final Dialog dialog = new Dialog(mContext);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_vms_list);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.msg_vms_layout);

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView txtName = (TextView) dialog.findViewById(R.id.txt_name);

		txtName.setText(mContext.getString(R.string.pns_vms_title));

		ImageButton button = (ImageButton) dialog.findViewById(R.id.btn_popup_vms_listen);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String filename = url + "/" + aUrl;

				Intent playExcute = new Intent(Intent.ACTION_VIEW);
				Uri tmpUri = Uri.parse(filename);
				playExcute.setDataAndType(tmpUri, "audio/*");

				try {
					mContext.startActivity(playExcute);
				} catch (Exception ee) {
				}

				dialog.cancel();
			}
		});

		button = (ImageButton) dialog.findViewById(R.id.btn_popup_vms_down);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String filename = url + "/" + aUrl;
				// The download is handled by `SmsMsgContsActivity.VMSDownload` using the same
				// joined location.
				SmsMsgContsActivity.VMSDownload(mContext, filename);

				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Like `PopupDialog`, plus a copy button that puts `clipText` on the legacy text clipboard.
	 */
	private void PopupWorkDialog(final int id, String name, final String clipText) {
		final Dialog dialog = new Dialog(mContext);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_msg_work);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.msg_detail_layout);

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView txtName = (TextView) dialog.findViewById(R.id.txt_name);

		if (name != null) {
			if (name.length() > 16) {
				name = name.substring(0, 16);
			}
		}

		if (name != null && name.length() > 0)
			txtName.setText(name);

		Button copyBtn = (Button) dialog.findViewById(R.id.btn_popup_msg_copy);
		copyBtn.setVisibility(View.VISIBLE);
		copyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboardMgr = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardMgr.setText(clipText);
				dialog.cancel();
			}
		});

		Button deleteBtn = (Button) dialog.findViewById(R.id.btn_popup_msg_delete);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mAdapter != null) {
					mAdapter.delete(id);
					Sms.updateDeleteList(mContext, mNumber);
					mAdapter.notifyDataSetChanged();
				}

				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Uses the work layout but sets up only delete, which removes the whole message by id.
	 */
	private void PopupImageDialog(final int id, String name, final String imageName) {
		final Dialog dialog = new Dialog(mContext);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_msg_work);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.msg_detail_layout);

		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		TextView txtName = (TextView) dialog.findViewById(R.id.txt_name);

		if (name != null) {
			if (name.length() > 16) {
				name = name.substring(0, 16);
			}
		}

		if (name != null && name.length() > 0)
			txtName.setText(name);

		Button deleteBtn = (Button) dialog.findViewById(R.id.btn_popup_msg_delete);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mAdapter != null) {
					mAdapter.delete(id);
					Sms.updateDeleteList(mContext, mNumber);
					mAdapter.notifyDataSetChanged();
				}

				dialog.cancel();
			}
		});

		dialog.show();

	}

	/**
	 * List dialog version of the voice-message choices; the preference is read once, when the
	 * dialog is built.
	 */
	private void dialogSelectVMS(final String aUrl) {
		if (aUrl == null || aUrl.length() == 0)
			return;

		final String url = mPrefs.getPreferenceStringValue("url_rec_dir");
		ArrayList<String> array = new ArrayList<String>();
		array.add(mContext.getString(R.string.msg_vms_listen));
		array.add(mContext.getString(R.string.msg_vms_download));

		final String[] menus = array.toArray(new String[array.size()]);

		String title = mContext.getString(R.string.pns_vms_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 5);
		builder.setTitle(title);

		builder.setItems(menus, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choices are matched by label text, not by index, so the two labels must stay
				// distinct.
				if (menus[which].equals(mContext.getString(R.string.msg_vms_listen))) {
					String filename = url + "/" + aUrl;

					Intent playExcute = new Intent(Intent.ACTION_VIEW);
					Uri tmpUri = Uri.parse(filename);
					playExcute.setDataAndType(tmpUri, "audio/*");

					try {
						mContext.startActivity(playExcute);
					} catch (Exception ee) {
					}

					dialog.cancel();
				} else if (menus[which].equals(mContext.getString(R.string.msg_vms_download))) {
					String filename = url + "/" + aUrl;
					SmsMsgContsActivity.VMSDownload(mContext, filename);
					dialog.cancel();
				}
			}
		});

		builder.show();
	}

	/**
	 * List dialog with copy and delete for a text bubble; the title always comes from
	 * `select_work`, whatever `name` holds.
	 */
	private void dialogSelectWorkDialog(final int id, String name, final String clipText) {
		ArrayList<String> array = new ArrayList<String>();
		array.add(mContext.getString(R.string.copy));
		array.add(mContext.getString(R.string.opt_menu_delete));

		final String[] menus = array.toArray(new String[array.size()]);

		String title = mContext.getString(R.string.select_work);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 5);
		builder.setTitle(title);

		builder.setItems(menus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Copy uses the legacy `android.text.ClipboardManager` and stores plain text only.
				if (menus[which].equals(mContext.getString(R.string.copy))) {
					ClipboardManager clipboardMgr = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardMgr.setText(clipText);
					dialog.cancel();
				} else if (menus[which].equals(mContext.getString(R.string.opt_menu_delete))) {
					// Delete runs only when an adapter is attached, and the dialog is cancelled in
					// either case.
					if (mAdapter != null) {
						mAdapter.delete(id);
						Sms.updateDeleteList(mContext, mNumber);
						mAdapter.notifyDataSetChanged();
					}

					dialog.cancel();
				}
			}
		});

		builder.show();
	}
}
