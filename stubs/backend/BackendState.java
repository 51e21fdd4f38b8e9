package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * In-memory state of the backend stand-in (see BackendStandIn): accounts, caller-id checks,
 * messages, call records, pushes, the places Naver's local search lists (seeded with a few
 * Korean places) and whatever the app uploads. Every method is synchronized,
 * because the stand-in answers requests on several threads.
 */
public final class BackendState {

    /** One subscriber account. Fields are public so a test can set up any case. */
    public static final class Account {
        public final String id;
        public String pwd;
        /** The subscriber's own phone number, international digits without "+" (e.g. 821012345678). */
        public String number;
        /** Money on the account, in won. */
        public int balance;
        /** Money put on the account so far (start balance plus top-ups). */
        public int charged;
        /** "A" = active; anything else makes logins and sends fail with STATUS. */
        public String status = "A";
        public boolean verified = true;
        /** The 070 number (DID) and its expiry date (yyyy-MM-dd), "" when none. */
        public String did = "";
        public String didExpiry = "";
        public String productId = "9000";
        public String planName = "";
        public String planExpiry = "";
        public String distributorId = "";
        public String countryCode = "82";
        /** "1" = the account pays through the extra (pin-code) page. */
        public String payType = "0";
        /** Sent as MSG_TYPE at login; the app turns messaging on when it equals its (blank) literal. */
        public String msgType = "";
        public String tls = "0";
        public int srtp = 0;
        public String autoRec = "0";
        public String simCheck = "";
        /** The SIP server the account is homed on (changed by the server-update call). */
        public String sipServer = "127.0.0.1";
        /** "c" = show the own mobile number, "d" = show the 070 number. */
        public String cidType = "c";
        public String forwardNumber = "";
        public String oauthId = "";
        public String oauthType = "";
        public String email = "";
        public String fcmToken = "";
        public String pushyToken = "";
        public String appVersion = "";
        public String loginVersion = "";
        /** Device models that sent client info for this account. */
        public final Set<String> devices = new LinkedHashSet<String>();

        Account(String id, String pwd, String number, int balance) {
            this.id = id;
            this.pwd = pwd;
            this.number = number;
            this.balance = balance;
            this.charged = balance;
        }
    }

    /** A call detail record as the CDR call returns it. */
    public static final class CallRecord {
        public final String accountId;
        /** I = incoming, O = outgoing, V = voicemail, A = missed. */
        public final String dcontext;
        /** yyyy-MM-dd HH:mm:ss, Asia/Seoul. */
        public final String callDate;
        public final String cid;
        public final int billSec;
        /** Recording file name (date-time-account-number.mp3) or "". */
        public final String rec;

        CallRecord(String accountId, String dcontext, String callDate, String cid, int billSec, String rec) {
            this.accountId = accountId;
            this.dcontext = dcontext;
            this.callDate = callDate;
            this.cid = cid;
            this.billSec = billSec;
            this.rec = rec;
        }
    }

    /** A message that went through the gateway (or was put in by a test). */
    public static final class Message {
        public final int seq;
        public final String senderId;
        /** SMS, LMS or MMS. */
        public final String type;
        public final String from;
        public final String to;
        public final String text;
        public final long date;
        public final List<byte[]> images;

        Message(int seq, String senderId, String type, String from, String to, String text, long date, List<byte[]> images) {
            this.seq = seq;
            this.senderId = senderId;
            this.type = type;
            this.from = from;
            this.to = to;
            this.text = text;
            this.date = date;
            this.images = images;
        }
    }

    /** A push the backend would send to an account's token; feedback holds the fields of its feedback call. */
    public static final class Push {
        public final int id;
        public final String accountId;
        /** The FCM data value "msg": a JSON text as Fcm.handleReceive reads it. */
        public final String payload;
        public Map<String, String> feedback;

        Push(int id, String accountId, String payload) {
            this.id = id;
            this.accountId = accountId;
            this.payload = payload;
        }
    }

    /** A multipart upload (push records, database dump). */
    public static final class Upload {
        public final String path;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] file;

        Upload(String path, Map<String, String> fields, String fileName, byte[] file) {
            this.path = path;
            this.fields = fields;
            this.fileName = fileName;
            this.file = file;
        }
    }

    /** A caller-id check in progress: the code sent to the number and what the form said. */
    static final class Pending {
        final String code;
        final Map<String, String> form;

        Pending(String code, Map<String, String> form) {
            this.code = code;
            this.form = form;
        }
    }

    public static final int SMS_PRICE = 20;
    public static final int LMS_PRICE = 50;
    public static final int MMS_PRICE = 200;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<CallRecord> calls = new ArrayList<CallRecord>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<Push> pushes = new ArrayList<Push>();
    private final List<Upload> uploads = new ArrayList<Upload>();
    private final List<Map<String, String>> history = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> pocketRequests = new ArrayList<Map<String, String>>();
    private final List<String[]> sentTexts = new ArrayList<String[]>();
    private final List<String[]> notices = new ArrayList<String[]>();
    private final Map<String, Pending> pending = new HashMap<String, Pending>();
    private final Set<String> verifiedNumbers = new HashSet<String>();
    private final Map<String, String> dnsRecords = new HashMap<String, String>();
    private final Map<String, List<Map<String, Object>>> travel = new HashMap<String, List<Map<String, Object>>>();
    private final List<Map<String, String>> clickLogs = new ArrayList<Map<String, String>>();
    private final List<String> sipServers = new ArrayList<String>();
    private final Map<String, Map<String, String>> facebookUsers = new HashMap<String, Map<String, String>>();
    private final List<Map<String, String>> places = new ArrayList<Map<String, String>>();
    private int nextSeq = 1;

    /** Serial of the URL list (info_android.json); the app fetches the list when it is newer than its own. */
    public String infoSerial = "202001010001";
    /** Newest client version, sent in ini_android.json and on the store page ("0.0" = no update). */
    public String latestClientVersion = "0.0";
    /** Won per minute, to turn a balance into talk time. */
    public int ratePerMinute = 100;
    /** Number a Korean user dials to prove the caller id. */
    public String authDialNumber = "0215990070";

    BackendState() {
        dnsRecords.put("cs2.talkservice.example", "127.0.0.1");
        dnsRecords.put("cs2.dialapp.example", "127.0.0.1");
        sipServers.add("127.0.0.1");
        addPlace("강남역온누리약국", "의료,건강>약국", "02-555-0101", "서울특별시 강남구 역삼동 801-1", "서울특별시 강남구 강남대로 390", "1270281000", "374980000");
        addPlace("강남역중앙약국", "의료,건강>약국", "02-555-0202", "서울특별시 강남구 역삼동 805-3", "서울특별시 강남구 테헤란로 102", "1270290000", "374995000");
        addPlace("강남역 모퉁이카페", "카페,디저트>카페", "02-555-0303", "서울특별시 서초구 서초동 1305-7", "서울특별시 서초구 서초대로 77길 41", "1270265000", "374970000");
        addPlace("종로5가 새봄약국", "의료,건강>약국", "02-765-0404", "서울특별시 종로구 종로5가 120", "서울특별시 종로구 종로 250", "1270021000", "375705000");
    }

    static String seoulTime(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(ms));
    }

    // ---- Facebook's Graph API (graph.facebook.com), which answers for the token its login issued

    /** A Facebook user whose login gave the app this access token. */
    public synchronized void addFacebookUser(String accessToken, String id, String name, String email) {
        Map<String, String> user = new LinkedHashMap<String, String>();
        user.put("id", id);
        user.put("name", name);
        user.put("email", email);
        facebookUsers.put(accessToken, user);
    }

    synchronized Map<String, String> facebookUser(String accessToken) {
        return facebookUsers.get(accessToken);
    }

    // ---- Naver's local search (openapi.naver.com/v1/search/local.json), which lists places

    /** A place the local search lists (mapx/mapy: longitude/latitude times 10^7, as text). */
    public synchronized void addPlace(String title, String category, String telephone, String address, String roadAddress,
            String mapx, String mapy) {
        Map<String, String> place = new LinkedHashMap<String, String>();
        place.put("title", title);
        place.put("category", category);
        place.put("telephone", telephone);
        place.put("address", address);
        place.put("roadAddress", roadAddress);
        place.put("mapx", mapx);
        place.put("mapy", mapy);
        places.add(place);
    }

    synchronized List<Map<String, String>> places() {
        return new ArrayList<Map<String, String>>(places);
    }

    // ---- accounts

    public synchronized Account addAccount(String id, String pwd, String number, int balance) {
        Account a = new Account(id, pwd, number, balance);
        accounts.put(id, a);
        return a;
    }

    public synchronized Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    /** The account whose own number or 070 number is the given number (national or international form). */
    public synchronized Account accountByNumber(String number) {
        for (Account a : accounts.values()) {
            if (sameNumber(a.number, number) || (a.did.length() > 0 && sameNumber(a.did, number))) return a;
        }
        return null;
    }

    /** The account whose id followed by its password is the given text (the gateway's credential). */
    public synchronized Account accountByIdAndPassword(String idPwd) {
        for (Account a : accounts.values()) {
            if ((a.id + a.pwd).equals(idPwd)) return a;
        }
        return null;
    }

    /** Gets the account of a verified number, or opens one (id = number, random password). */
    synchronized Account accountForNumber(String number, String countryCode, String distributorId, boolean[] existed) {
        Account a = accountByNumber(number);
        existed[0] = a != null;
        if (a == null) {
            a = addAccount(number, newPassword(), number, 0);
            if (countryCode.length() > 0) a.countryCode = countryCode;
            if (distributorId != null) a.distributorId = distributorId;
        }
        return a;
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Two numbers are the same line when their digits match, or when one is the national form
     * (leading 0) of the other's international form.
     */
    static boolean sameNumber(String a, String b) {
        if (a == null || b == null) return false;
        String x = a.replaceAll("\\D", "");
        String y = b.replaceAll("\\D", "");
        if (x.startsWith("00")) x = x.substring(2);
        if (y.startsWith("00")) y = y.substring(2);
        if (x.length() == 0 || y.length() == 0) return false;
        if (x.equals(y)) return true;
        if (x.startsWith("0") && !y.startsWith("0")) return y.endsWith(x.substring(1)) && y.length() - x.length() + 1 <= 3;
        if (y.startsWith("0") && !x.startsWith("0")) return x.endsWith(y.substring(1)) && x.length() - y.length() + 1 <= 3;
        return false;
    }

    /** International digits of a number given with a country code ("82", "+82") or in national form. */
    static String internationalNumber(String countryCode, String number) {
        String cc = countryCode == null ? "" : countryCode.replaceAll("\\D", "");
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        if (digits.startsWith("00")) return digits.substring(2);
        if (cc.length() == 0) return digits;
        if (digits.startsWith("0")) return cc + digits.substring(1);
        if (digits.startsWith(cc) && digits.length() >= cc.length() + 9) return digits;
        return cc + digits;
    }

    // ---- caller-id checks

    /** Starts a check of a number: makes a code and "sends" it by SMS (see sentTexts). */
    synchronized String startCheck(String number, Map<String, String> form) {
        return startCheck(number, form, 6);
    }

    /** The same with a code of the given length (the caller-id call check's code has 3 digits). */
    synchronized String startCheck(String number, Map<String, String> form, int digits) {
        int low = (int) Math.pow(10, digits - 1);
        String code = String.valueOf(low + random.nextInt(9 * low));
        pending.put(number, new Pending(code, form));
        sentTexts.add(new String[] { number, "[Web발신] Your Maaltalk verification code is <" + code + ">" });
        return code;
    }

    /** True when the code is the one sent to the number; the number is then verified. */
    synchronized boolean checkCode(String number, String code) {
        Pending p = pending.get(number);
        if (p == null || code == null || !p.code.equals(code.trim())) return false;
        pending.remove(number);
        verifiedNumbers.add(number);
        return true;
    }

    synchronized Map<String, String> pendingForm(String number) {
        Pending p = pending.get(number);
        return p == null ? null : p.form;
    }

    /** The code last sent to a number and not yet used, or null. */
    public synchronized String pendingCode(String number) {
        Pending p = pending.get(number);
        return p == null ? null : p.code;
    }

    /** Marks a number as verified, as the call to authDialNumber from that number would. */
    public synchronized void verifyNumber(String number) {
        verifiedNumbers.add(number);
    }

    public synchronized boolean isVerified(String number) {
        return verifiedNumbers.contains(number);
    }

    /** Texts the backend sent (verification codes): {to, text}. */
    public synchronized List<String[]> sentTexts() {
        return new ArrayList<String[]>(sentTexts);
    }

    // ---- calls

    /** Adds a call record dated now. */
    public CallRecord addCall(String accountId, String dcontext, String cid, int billSec, boolean recorded) {
        return addCall(accountId, dcontext, cid, billSec, recorded, System.currentTimeMillis());
    }

    public synchronized CallRecord addCall(String accountId, String dcontext, String cid, int billSec, boolean recorded, long when) {
        String rec = recorded ? seoulTime("yyyyMMdd-HHmmss", when) + "-" + accountId + "-" + cid + ".mp3" : "";
        CallRecord c = new CallRecord(accountId, dcontext, seoulTime("yyyy-MM-dd HH:mm:ss", when), cid, billSec, rec);
        calls.add(c);
        return c;
    }

    /** Calls of an account dated after the yyyyMMddHHmmss stamp, newest first. */
    public synchronized List<CallRecord> callsAfter(String accountId, String stamp) {
        List<CallRecord> list = new ArrayList<CallRecord>();
        for (CallRecord c : calls) {
            if (!c.accountId.equals(accountId)) continue;
            if (c.callDate.replaceAll("\\D", "").compareTo(stamp) > 0) list.add(c);
        }
        list.sort((x, y) -> y.callDate.compareTo(x.callDate));
        return list;
    }

    // ---- messages and pushes

    synchronized Message addMessage(String senderId, String type, String from, String to, String text, List<byte[]> images) {
        Message m = new Message(nextSeq++, senderId, type, from, to, text, System.currentTimeMillis(), images);
        messages.add(m);
        Account receiver = accountByNumber(to);
        if (receiver != null) {
            addPush(receiver.id, "{\"aps\":{\"alert\":" + BackendJson.quote(text) + "},\"msg\":{\"name\":"
                    + BackendJson.quote(from) + ",\"img\":\"\",\"fb\":" + BackendJson.quote(feedbackUrl(nextPushId())) + "}}");
        }
        return m;
    }

    /** Puts a message from any number into the backend, as if it came from outside. */
    public Message receiveMessage(String from, String to, String text) {
        return addMessage("", "SMS", from, to, text, new ArrayList<byte[]>());
    }

    public synchronized List<Message> messages() {
        return new ArrayList<Message>(messages);
    }

    public synchronized Message message(int seq) {
        for (Message m : messages) if (m.seq == seq) return m;
        return null;
    }

    /** Messages to an account's own or 070 number with a sequence number above seq, oldest first. */
    public synchronized List<Message> messagesFor(String accountId, int seq) {
        Account a = account(accountId);
        List<Message> list = new ArrayList<Message>();
        if (a == null) return list;
        for (Message m : messages) {
            if (m.seq > seq && (sameNumber(m.to, a.number) || (a.did.length() > 0 && sameNumber(m.to, a.did)))) list.add(m);
        }
        return list;
    }

    private int nextPushId() {
        return pushes.size() + 1;
    }

    static String feedbackUrl(int pushId) {
        return "https://if.talkservice.example/talk/push_feedback.php?push_id=" + pushId;
    }

    private synchronized Push addPush(String accountId, String payload) {
        Push p = new Push(nextPushId(), accountId, payload);
        pushes.add(p);
        return p;
    }

    /** Sends a notice push to an account; the notice is also listed on the notice board page. */
    public synchronized Push sendNotice(String accountId, String title) {
        notices.add(new String[] { title, seoulTime("yyyy-MM-dd", System.currentTimeMillis()) });
        String url = "https://store.talkservice.example/board/view.php?bdId=notice&no=" + notices.size();
        return addPush(accountId, "{\"aps\":{\"alert\":" + BackendJson.quote(title) + "},\"notice\":{\"name\":"
                + BackendJson.quote(title) + ",\"url\":" + BackendJson.quote(url) + ",\"img\":\"\",\"fb\":"
                + BackendJson.quote(feedbackUrl(nextPushId())) + "}}");
    }

    synchronized List<String[]> notices() {
        return new ArrayList<String[]>(notices);
    }

    /** Pushy device tokens by app/androidId, handed out on registration. */
    private final Map<String, String> pushyDevices = new LinkedHashMap<String, String>();

    synchronized String pushyToken(String device) {
        String token = pushyDevices.get(device);
        if (token == null) {
            token = String.format("%022x", pushyDevices.size() + 1);
            pushyDevices.put(device, token);
        }
        return token;
    }

    public synchronized List<Push> pushes() {
        return new ArrayList<Push>(pushes);
    }

    public synchronized List<Push> pushesFor(String accountId) {
        List<Push> list = new ArrayList<Push>();
        for (Push p : pushes) if (p.accountId.equals(accountId)) list.add(p);
        return list;
    }

    synchronized boolean feedback(int pushId, Map<String, String> fields) {
        if (pushId < 1 || pushId > pushes.size()) return false;
        pushes.get(pushId - 1).feedback = fields;
        return true;
    }

    // ---- records the app sends

    synchronized void addHistory(Map<String, String> entry) {
        history.add(entry);
    }

    /** Error and auth-error reports (url_req_history), one map of form fields each. */
    public synchronized List<Map<String, String>> history() {
        return new ArrayList<Map<String, String>>(history);
    }

    synchronized void addUpload(Upload u) {
        uploads.add(u);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<Upload>(uploads);
    }

    synchronized void addPocketRequest(Map<String, String> entry) {
        pocketRequests.add(entry);
    }

    public synchronized List<Map<String, String>> pocketRequests() {
        return new ArrayList<Map<String, String>>(pocketRequests);
    }

    synchronized void setTravel(String name, List<Map<String, Object>> categories) {
        travel.put(name, categories);
    }

    /** Travel categories uploaded for a user: maps with "country" and "visit_dt". */
    public synchronized List<Map<String, Object>> travel(String name) {
        List<Map<String, Object>> list = travel.get(name);
        return list == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(list);
    }

    synchronized void addClickLog(Map<String, String> entry) {
        clickLogs.add(entry);
    }

    public synchronized List<Map<String, String>> clickLogs() {
        return new ArrayList<Map<String, String>>(clickLogs);
    }

    // ---- servers

    /** A name the DNS stand-in answers with an A record. */
    public synchronized void putDnsRecord(String name, String ip) {
        dnsRecords.put(name.toLowerCase(), ip);
    }

    public synchronized String dnsRecord(String name) {
        return dnsRecords.get(name.toLowerCase());
    }

    /** SIP servers of the service; the server-update call moves an account only onto one of these. */
    public synchronized void addSipServer(String ip) {
        if (!sipServers.contains(ip)) sipServers.add(ip);
    }

    synchronized boolean isSipServer(String ip) {
        return sipServers.contains(ip);
    }
}
