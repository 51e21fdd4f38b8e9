/*
 * Draws one favorite cell by inflating a fixed layout into this LinearLayout and switching its
 * photo, name, initial, phone and badge views to match an entry. setData chooses one of four
 * looks: the empty "new_add" slot, a contact with a photo, a known name without a photo, or a bare
 * number. A null entry gets its own look. Mode 0 hides the delete badge, and any other mode shows
 * it. Each branch sets visibility explicitly because the adapter reuses these views for different
 * entries.
 */
package com.quaririo.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.HangulUtils;

public class FavoritesListView extends LinearLayout {

	private FavoriteData       mUserItem;
	private Context            mContext;
	private ImageView		   mUserPhoto;
	private ImageView		   mUserPhotoEx;
	private ImageView		   mBadgeIcon;
	private ImageView		   mBadgeMemo;
	private ImageView		   mBadgeDelete;
	private TextView		   mUserName;
	private TextView		   mUserNameInitial;
	private TextView		   mUserPhone;
	private LinearLayout	   mUserPhoneLayout;
	

	/**
	 * Passing this as root with attach set to true inflates the layout straight into this view, so
	 * findViewById below looks up its children. The entry passed in is only stored; nothing is
	 * drawn until setData.
	 */
	public FavoritesListView(Context context, FavoriteData item) {
		super(context);
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.favorites_list_item, this, true);
        
        mUserPhoto = (ImageView) findViewById(R.id.favorites_user_photo);
        mUserPhotoEx= (ImageView) findViewById(R.id.favorites_user_photo_ex);
        mBadgeIcon = (ImageView) findViewById(R.id.favorites_badge_auto);
        mBadgeMemo = (ImageView) findViewById(R.id.favorites_badge_memo);
        mBadgeDelete = (ImageView) findViewById(R.id.favorites_badge_delete);
        mUserName = (TextView) findViewById(R.id.favorites_user_name);
        mUserNameInitial = (TextView) findViewById(R.id.favorites_user_name_initial);

        mUserPhoneLayout = (LinearLayout) findViewById(R.id.favorites_user_phone_layout);
        mUserPhone = (TextView) findViewById(R.id.favorites_user_phone);

        mUserItem = item;
	}
	
		
	/**
	 * A string counts as numeric if Double.parseDouble accepts it. "01012345678" and
	 * "+821012345678" both pass, while "010-1234" fails because of the dashes.
	 */
	private boolean isNumeric(String str )
	{
		if (str == null || str.length() == 0)
			return false;
		
		try
		{
			Double.parseDouble(str);
		}
		catch(NumberFormatException nfe){
		  return false;
		}
		return true;
	}

	public FavoriteData getData()
	{
		return mUserItem;
	}
	public void setData(FavoriteData item, int mode) {
		String   initialHangul;

		if(item !=null){	
			mUserItem = item;

			if(mode == 0)
				mBadgeDelete.setVisibility(View.GONE);
			else
				mBadgeDelete.setVisibility(View.VISIBLE);
			
			// The placeholder branch hides the delete badge even in edit mode, overriding the mode
			// check above.
			if(item.getDisplayName().equalsIgnoreCase("new_add"))
			{
				mUserPhoto.setImageURI(null);
				mUserPhoto.setBackgroundResource(R.drawable.favorites_empty);
				mUserPhoto.setVisibility(View.VISIBLE);
				mBadgeIcon.setVisibility(View.GONE);
				mBadgeMemo.setVisibility(View.GONE);
				mBadgeDelete.setVisibility(View.GONE);
				mUserPhoneLayout.setVisibility(View.GONE);
				mUserPhotoEx.setVisibility(View.GONE);
				mUserNameInitial.setText("");
				mUserNameInitial.setVisibility(View.GONE);
				mUserName.setText("");
				mUserName.setVisibility(View.GONE);
				
			}
			else
			{
				// The image is cleared first so a recycled view does not keep the previous entry's
				// contact photo.
				mUserPhoto.setImageURI(null);
				mUserPhoto.setBackgroundResource(R.drawable.favorites_user_photo);

				// Register type "AUTO" shows the auto badge, and any non-empty memo shows the memo
				// badge.
				if(item.getRegisterType().equals("AUTO"))
					mBadgeIcon.setVisibility(View.VISIBLE);
				else
					mBadgeIcon.setVisibility(View.GONE);

				mUserPhoneLayout.setVisibility(View.VISIBLE);
				
				if(item.getMemo().length() > 0)
					mBadgeMemo.setVisibility(View.VISIBLE);
				else
					mBadgeMemo.setVisibility(View.GONE);

				// When a contact photo is found, the display name goes into the phone text line
				// and the separate name and initial views are hidden.
				Uri uri = ContactHelper.getPhotoUriByPhoneNumber(mContext, item.getPhoneNumber());
				if(uri != null)
				{			
					mUserPhoto.setImageURI(uri);
					// 연락처 인경우 이니셜 blank
					mUserNameInitial.setText("");
					mUserNameInitial.setVisibility(View.GONE);
					mUserName.setText("");
					mUserName.setVisibility(View.GONE);
					mUserPhotoEx.setVisibility(View.VISIBLE);
					mUserPhotoEx.bringToFront();//가장 상위로 올려줌
					mUserPhone.setText(item.getDisplayName());
				}
				else
				{
					mUserName.setVisibility(View.VISIBLE);
					mUserNameInitial.setVisibility(View.VISIBLE);
					mUserPhotoEx.setVisibility(View.GONE);
					// Without a photo, a display name that parses as a number means no contact
					// name was found, so the name and initial are left blank. Otherwise the name
					// is shown with its Hangul initial.
					if(isNumeric(item.getDisplayName()))
					{
						// 연락처에 등록되지 않은 번호인 경우
						mUserPhoto.setBackgroundResource(R.drawable.favorites_user_photo_unknown);
						mUserNameInitial.setText("");
						mUserName.setText("");
					}
					else
					{
						mUserPhoto.setBackgroundResource(R.drawable.favorites_user_photo);
						// 연락처 인경우 이니셜을 표시함
						mUserName.setText(item.getDisplayName());
						initialHangul = HangulUtils.getHangulInitialChoSung(item.getDisplayName());
						mUserNameInitial.setText(initialHangul);
					}					

					mUserPhoto.setVisibility(View.VISIBLE);
					mUserPhone.setText(item.getPhoneNumber());
				}
				
			}

		}
		else
		{
			// In mode 0 the empty cell is made invisible, and in other modes it shows the edit
			// background. In both cases every badge is hidden.
			mUserItem = null;
			if(mode == 0){
				mUserPhoto.setBackgroundResource(R.drawable.favorites_empty);
				mUserPhoto.setVisibility(View.INVISIBLE);
			}
			else{
				mUserPhoto.setBackgroundResource(R.drawable.favorites_edit);
			}
				
			mBadgeIcon.setVisibility(View.GONE);
			mBadgeDelete.setVisibility(View.GONE);
			mBadgeMemo.setVisibility(View.GONE);
		}
	}

}
