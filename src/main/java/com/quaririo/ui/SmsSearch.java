/*
 * Shows a message search screen: a back button closes it, and the search field takes focus and
 * opens the soft keyboard once posted.
 */
package com.quaririo.ui;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;

public class SmsSearch extends AppCompatActivity {

    // 검색 관련 텍스트
    private EditText edtMsgSearch;

    // 검색 화면을 띄운다.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_search);

        // 액션바 숨김
        getSupportActionBar().hide();
        ImageButton imgBtnBack = findViewById(R.id.imgBtnBack);
        edtMsgSearch = findViewById(R.id.msg_search);

        // 돌아가기 버튼
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Closing this activity returns to whichever screen started it.
                finish();
            }
        });

        // 검색창에 포커스를 주고 키보드를 띄운다.
        edtMsgSearch.post(new Runnable() {
            @Override
            public void run() {
                // Without touch-mode focusability, requestFocus can fail while the device is in
                // touch mode, and the keyboard would not attach.
                edtMsgSearch.setFocusableInTouchMode(true);
                edtMsgSearch.requestFocus();

                InputMethodManager mImputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard only opens for a focused view, so this call must follow
                // requestFocus; flag 0 requests no special behaviour.
                mImputMethodManager.showSoftInput(edtMsgSearch, 0);

            }
        });

    }


}
