package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialMain;
import com.quaririo.MainHost;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStandIn;

@RunWith(AppRunner.class)
public class DialTest {

    @Before
    public void setUp() {
        PhoneBook.install();
        new AppPrefs(AppHost.app()).setPreferenceStringValue("dial_country_code", "+82");
    }

    private static Dial open() throws Exception {
        Dial dial = Robolectric.buildActivity(Dial.class).setup().get();
        AppHost.run(300);
        return dial;
    }

    private static final int[] KEYS = { R.id.dial_0, R.id.dial_1, R.id.dial_2, R.id.dial_3, R.id.dial_4,
            R.id.dial_5, R.id.dial_6, R.id.dial_7, R.id.dial_8, R.id.dial_9 };

    /** Presses the keypad buttons of the digits, as the user does. */
    private static void type(Dial dial, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            dial.findViewById(KEYS[c - '0']).performClick();
            AppHost.run(200);
        }
    }

    private static String field(Dial dial) {
        return ((EditText) dial.findViewById(R.id.edit_call_number)).getText().toString().replace("-", "");
    }

    /** The number of the last CALL command the screen broadcast. */
    private static String called() {
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("com.quaririo.COMMAND".equals(sent.get(i).getAction())) {
                assertEquals("CALL", sent.get(i).getStringExtra("commnad"));
                return sent.get(i).getStringExtra("call_number");
            }
        return null;
    }

    private static String callWith(String code, String typed) throws Exception {
        new AppPrefs(AppHost.app()).setPreferenceStringValue("dial_country_code", code);
        Dial dial = open();
        ((EditText) dial.findViewById(R.id.edit_call_number)).setText(typed);
        dial.findViewById(R.id.dial_call).performClick();
        return called();
    }

    @Test
    public void keypadThenCall_broadcastsTheNumberWithTheCountryCode_andAnEmptyFieldRecallsIt() throws Exception {
        Dial dial = open();
        type(dial, "1012345678");
        dial.findViewById(R.id.dial_5).performLongClick();
        assertEquals("1012345678", field(dial));
        dial.findViewById(R.id.dial_call).performClick();
        assertEquals("+821012345678", called());

        dial = open();
        dial.findViewById(R.id.dial_call).performClick();
        assertEquals("+821012345678", field(dial));

        dial.findViewById(R.id.btn_number_delete).performLongClick();
        assertEquals("", field(dial));
        dial.findViewById(R.id.dial_0).performLongClick();
        assertEquals("+", field(dial));

        ((android.content.ClipboardManager) AppHost.app().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setText("1-800-FLOWERS");
        dial.findViewById(R.id.layout_call_number).performLongClick();
        assertEquals("18003569377", field(dial));
    }

    @Test
    public void countryCodeRules() throws Exception {
        assertEquals("01012345678", callWith("+82", "01012345678"));
        assertEquals("+12125550100", callWith("+1", "12125550100"));
        assertEquals("+4412125550100", callWith("+44", "12125550100"));
        assertEquals("+447911123456", callWith("+44", "7911123456"));
        assertEquals("01012345678", callWith("+44", "01012345678"));
        assertEquals("00112125550100", callWith("+44", "00112125550100"));
        assertEquals("021234567", callWith("+82", "0098221234567"));
    }

    @Test
    public void liveSearch_byInitialsThenDigits_showsTheFirstMatch_andTheMoreList() throws Exception {
        PhoneBook.add("홍길동", "010-1111-2222");
        PhoneBook.add("황보석", "010-3333-4444");
        PhoneBook.add("김철수", "010-3333-5555");
        Dial dial = open();
        TextView name = dial.findViewById(R.id.txt_search_result_name);

        type(dial, "84");  // ㅅㅎㅆ, ㄱㅋㄲ
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("홍길동", name.getText().toString());

        dial.findViewById(R.id.btn_number_delete).performLongClick();
        type(dial, "3333");
        assertEquals("2", ((TextView) dial.findViewById(R.id.txt_search_result_count)).getText().toString());

        dial.findViewById(R.id.btn_listup).performClick();
        Intent asked = shadowOf(dial).getNextStartedActivity();
        Activity more = Robolectric.buildActivity(PopupResultMore.class, asked).setup().get();
        ListView list = more.findViewById(R.id.result_more_list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        shadowOf(dial).receiveResult(asked, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        AppHost.run(300);
        assertEquals("01033335555", field(dial));

        dial.findViewById(R.id.txt_search_result_number).performClick();
        AppHost.run(300);
        assertTrue(field(dial).startsWith("010333"));
    }

    private static void searchResult(String type, String number) throws Exception {
        // DialMain hands Search's result on to the dial pad as this broadcast.
        AppHost.app().sendBroadcast(new Intent("DialBC_SEARCH").putExtra("Type", type).putExtra("PhoneNumber", number)
                .setPackage(AppHost.app().getPackageName()));
        AppHost.run(300);
    }

    @Test
    public void searchResults_reachTheField_callCentreNumbersLosePlus82() throws Exception {
        Dial dial = open();
        Activity search = Robolectric.buildActivity(Search.class).setup().get();
        ListView list = search.findViewById(R.id.search_page_list);
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(search).getResultIntent();
        searchResult(result.getStringExtra("Type"), result.getStringExtra("PhoneNumber"));
        assertEquals(result.getStringExtra("PhoneNumber"), field(dial));

        new AppPrefs(AppHost.app()).setPreferenceStringValue("dial_country_code", "+1");
        dial = open();
        searchResult("call_center", "+8221234567");
        assertEquals("21234567", field(dial));
        assertEquals("+82", ((TextView) dial.findViewById(R.id.buttonCountry)).getText().toString());
    }

    @Test
    public void dialogBroadcast_type2YesStartsTheCallScreen() throws Exception {
        Dial dial = open();
        AppHost.app().sendBroadcast(new Intent("DialBC_DIALOG").putExtra("type", "type2").putExtra("number", "01012345678")
                .setPackage(AppHost.app().getPackageName()));
        AppHost.run(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        Intent call = shadowOf(dial).getNextStartedActivity();
        assertEquals("com.quaririo.sip.phone.action.INCALL", call.getAction());
        assertEquals("01012345678", call.getStringExtra("call_number"));
    }

    @Test
    public void schemeExtras_fillTheField_andTheOptionsMenuActsOnIt() throws Exception {
        Intent scheme = new Intent(AppHost.app(), Dial.class).putExtra("scheme_call_type", "call").putExtra("scheme_call_number", "0212345678");
        Dial dial = Robolectric.buildActivity(Dial.class, scheme).setup().get();
        AppHost.run(300);
        assertEquals("0212345678", field(dial));
        assertEquals("0212345678", new AppPrefs(AppHost.app()).getPreferenceStringValue("auto_dial"));

        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_ADD_CONTACT);
        Intent add = shadowOf(dial).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:0212345678", add.getData().toString().replace("-", ""));

        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_SEND_SMS);
        Intent sms = shadowOf(dial).getNextStartedActivity();
        assertEquals(SmsWrite.class.getName(), sms.getComponent().getClassName());
        assertEquals("0212345678", sms.getStringExtra("phone"));

        shadowOf(dial).clickMenuItem(Dial.MENU_OPTION_CLOSE);
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        assertEquals("QUIT", sent.get(sent.size() - 1).getStringExtra("commnad"));
    }

    /** Waits out the dial pad's own state retries (offline, once a second while no SIP stack runs). */
    private static void quietRegState() throws Exception {
        int seen = -1;
        for (int quiet = 0; quiet < 15; ) {
            int now = 0;
            for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents())
                if ("DialBC_UPDATE_REG_STATE".equals(i.getAction())) now++;
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
            Thread.sleep(100);
        }
        AppHost.run(100);
    }

    @Test
    public void couponPage_countryPicker_andRegistrationState() throws Exception {
        new AppPrefs(AppHost.app()).setPreferenceStringValue("url_coupon_info", "https://coupon.example/page");
        Dial dial = open();
        dial.findViewById(R.id.dial_gcall).performClick();
        Intent coupon = shadowOf(dial).getNextStartedActivity();
        assertEquals(WebClient.class.getName(), coupon.getComponent().getClassName());
        assertEquals("https://coupon.example/page", coupon.getStringExtra("url"));

        dial.findViewById(R.id.buttonCountry).performClick();
        Intent pick = shadowOf(dial).getNextStartedActivity();
        assertEquals(CountryList.class.getName(), pick.getComponent().getClassName());
        shadowOf(dial).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("COUNTRY_CODE", "+44").putExtra("COUNTRY_FLAG", "gb"));
        AppHost.run(100);
        assertEquals("+44", ((TextView) dial.findViewById(R.id.buttonCountry)).getText().toString());
        type(dial, "7911123456");
        dial.findViewById(R.id.dial_call).performClick();
        assertEquals("+447911123456", called());

        int rtt = com.quaririo.sip.service.SipService.RTT;
        com.quaririo.sip.service.SipService.RTT = 150;
        try {
            quietRegState();
            AppHost.app().sendBroadcast(new Intent("DialBC_UPDATE_REG_STATE").putExtra("ONLINE_STATE", true).setPackage(AppHost.app().getPackageName()));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("150ms", ((TextView) dial.findViewById(R.id.txtRtt)).getText().toString().trim());
            AppHost.app().sendBroadcast(new Intent("DialBC_UPDATE_REG_STATE").putExtra("ONLINE_STATE", false).setPackage(AppHost.app().getPackageName()));
            AppHost.run(100);
            assertEquals("", ((TextView) dial.findViewById(R.id.txtRtt)).getText().toString());

            // The antenna probe with no SIP stack running ends at once, taking its spinner away.
            dial.findViewById(R.id.btnRefresh).performClick();
            AppHost.run(300);
            assertTrue(ShadowDialog.getLatestDialog() instanceof CircleProgressBar);
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        } finally {
            com.quaririo.sip.service.SipService.RTT = rtt;
        }
    }

    /** Search in Naver mode sends the query to the local search (the backend stand-in) on the go button. */
    private static ListView naverSearch(Search search, String query) throws Exception {
        ((EditText) search.findViewById(R.id.search_page_edit)).setText(query);
        search.findViewById(R.id.search_page_go).performClick();
        View progress = search.findViewById(R.id.search_page_progress);
        AppHost.until(() -> progress.getVisibility() != View.VISIBLE);
        return search.findViewById(R.id.search_page_list);
    }

    @Test
    public void naverSearch_listsTheMatchingPlaces_andAPickedPlaceFillsTheNumberAsKorean() throws Exception {
        AppHost.startBackend();
        try {
            new AppPrefs(AppHost.app()).setPreferenceStringValue("dial_country_code", "+1");
            Dial dial = open();
            java.lang.reflect.Method goSearch = Dial.class.getDeclaredMethod("goSearch");
            goSearch.setAccessible(true);
            goSearch.invoke(dial);
            Intent request = shadowOf(dial).getNextStartedActivity();
            Search search = Robolectric.buildActivity(Search.class, request).setup().get();
            ((RadioButton) search.findViewById(R.id.search_page_naver)).setChecked(true);

            assertEquals(0, naverSearch(search, "부산역 약국").getAdapter().getCount());
            ListView list = naverSearch(search, "강남역 약국");
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("강남역온누리약국", ((CallCenterResult) list.getAdapter().getItem(0)).getTitle());
            assertEquals("강남역중앙약국", ((CallCenterResult) list.getAdapter().getItem(1)).getTitle());

            shadowOf(list).performItemClick(1);
            shadowOf(dial).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            assertEquals("025550202", field(dial));
            assertEquals("+82", ((TextView) dial.findViewById(R.id.buttonCountry)).getText().toString());
        } finally {
            BackendStandIn.stop();
        }
    }

    /** Lets the app run until the condition holds (background work included), at most 8 s. */
    @Test
    public void callFromDial_connectedAndHungUp_isInTheCallsTabAfterItsSync() throws Exception {
        MainHost.account(10000);
        ((com.quaririo.App) AppHost.app()).setGlobalInfo();
        ServicePrefs.login(AppHost.app(), MainHost.ID, MainHost.PWD); // the splash's login, before DialMain starts SipService
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create();
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), SipService.class), sip.get().onBind(new Intent()));
        try {
            DialMain main = MainHost.open(null);
            Dial dial = open();
            type(dial, "01022223333");
            dial.findViewById(R.id.dial_call).performClick();
            AppHost.settle(main, 3000);
            Activity inCall = AppHost.startNext();
            assertTrue(inCall instanceof InCall);
            AppHost.until(() -> SipService.pjService.getCalls() != null && SipService.pjService.getCalls().length > 0
                    && SipService.pjService.getCalls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
            inCall.findViewById(R.id.incall_btn_hangup).performClick();
            AppHost.until(inCall::isFinishing);

            Activity calls = MainHost.tab(main, DialMain.TAB_CALLS_TAG);
            AppHost.until(() -> AppHost.texts(calls).contains("010-2222-3333"));
        } finally {
            sip.destroy();
            MainHost.close();
            com.quaririo.App.isDialMainForeground = false; // DialMain, once opened, stays resumed
        }
    }
}
