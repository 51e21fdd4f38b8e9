package com.quaririo.sip.api;

/**
 * A SIP account as ServicePrefs.buildAccount fills it in; SipService registers it with the stack.
 * transport: 1 UDP, 2 TCP, 3 TLS. data holds the password (datatype 0: plain text).
 */
public class SipProfile {
    public int id;
    public String display_name;
    public String acc_id;
    public String reg_uri;
    public String[] proxies;
    public String realm;
    public String username;
    public String data;
    public String scheme;
    public int datatype;
    public int reg_timeout;
    public int use_srtp;
    public int transport;
}
