/*
 * Fills the registration notification layout with up to three account rows, each a cell holding an
 * icon and a label. Rows are addressed through the parallel cells, icons and texts id arrays.
 * Callers hide every row with clearRegistrations, then fill rows from the first with
 * addAccountInfos or setAccountMessage.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipProfileState;

import java.util.ArrayList;

public class RegistrationNotification extends RemoteViews {

	private static final Integer[] cells = new Integer[] {
		R.id.cell1, R.id.cell2, R.id.cell3,
	};
	private static final Integer[] icons = new Integer[] {
		R.id.icon1, R.id.icon2, R.id.icon3,		
	};
	private static final Integer[] texts = new Integer[] {
		R.id.account_label1, R.id.account_label2, R.id.account_label3,		
	};
	
	public RegistrationNotification(String packageName) {
		super(packageName, R.layout.notification_registration_layout);
		
	}
	
	public void clearRegistrations() {
		for(Integer cell : cells) {
			setViewVisibility(cell, View.GONE);
		}
	}

	public void addAccountInfos(Context context, ArrayList<SipProfileState> activeAccountsInfosList) {
	
		int numberOfDisplayedItem = 0;
		// Accounts beyond the third are dropped. Rows past the last account keep their earlier
		// visibility, so clearing first avoids stale rows.
		for(SipProfileState accountInfo : activeAccountsInfosList) {
			if(numberOfDisplayedItem >= cells.length) {
				break;
			}
			
			int iconId = R.drawable.noti_offline;
			String label = accountInfo.getDisplayName().toString();
			
			// The online icon is used only for an account that can place a call; every other
			// account keeps the offline icon.
			if(accountInfo.isValidForCall()) {
				iconId = R.drawable.noti_online;
				label += "";
			}

			
			setViewVisibility(cells[numberOfDisplayedItem], View.VISIBLE);
			setImageViewResource(icons[numberOfDisplayedItem], iconId);
			setTextViewText(texts[numberOfDisplayedItem], label);
			
			
			numberOfDisplayedItem ++;
		}
	}
	
	/**
	 * Always writes into the first row, replacing any account already shown there.
	 */
	public void setAccountMessage(Context context,int accountDrawable, String message) {
		setViewVisibility(cells[0], View.VISIBLE);
		setImageViewResource(icons[0], accountDrawable);
		setTextViewText(texts[0], message);
		
	}
	
}
