/*
 * Stand-in for org.pjsip.pjsua.pjsua_acc_config of the native pjsua binding (no package registry
 * serves it): the account settings the SIP layer passes to pjsua.acc_add.
 */
package org.pjsip.pjsua;

public class pjsua_acc_config {
    private String id;
    private String reg_uri;
    private String proxy;
    private String realm;
    private String username;
    private String data;
    private int reg_timeout;
    private boolean register_on_acc_add = true;

    public void setId(String value) { id = value; }
    public String getId() { return id; }
    public void setReg_uri(String value) { reg_uri = value; }
    public String getReg_uri() { return reg_uri; }
    public void setProxy(String value) { proxy = value; }
    public String getProxy() { return proxy; }
    public void setRealm(String value) { realm = value; }
    public void setUsername(String value) { username = value; }
    public String getUsername() { return username; }
    public void setData(String value) { data = value; }
    public String getData() { return data; }
    public void setReg_timeout(int value) { reg_timeout = value; }
    public int getReg_timeout() { return reg_timeout; }
    public void setRegister_on_acc_add(boolean value) { register_on_acc_add = value; }
    public boolean getRegister_on_acc_add() { return register_on_acc_add; }
}
