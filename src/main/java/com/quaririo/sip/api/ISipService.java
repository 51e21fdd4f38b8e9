package com.quaririo.sip.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The interface SipService hands out on bind, written the way the AIDL tool shapes its output:
 * Stub.asInterface gives the Stub itself for a binder of this process and a Proxy, which
 * marshals each call through transact, for a remote one.
 */
public interface ISipService extends IInterface {
    /** Every call the stack knows, newest state; null when there is none. */
    SipCallSession[] getCalls() throws RemoteException;

    /** Registration state of the account, null when there is no such account. */
    SipProfileState getSipProfileState(int accountId) throws RemoteException;

    /** Calls a number (or SIP URI) from the account; PJ_SUCCESS when the INVITE went out. */
    int makeCall(String callee, int accountId) throws RemoteException;

    /** Transfers the remote party of callId onto the one of destCallId (REFER with Replaces). */
    int xferReplace(int callId, int destCallId, int options) throws RemoteException;

    /** Hangs up a call; -1 hangs up every call. */
    int hangup(int callId, int status) throws RemoteException;

    /** Answers an incoming call with a status: 200 takes it, 486/603 decline it. */
    int answer(int callId, int status) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    int reinvite(int callId, boolean unhold) throws RemoteException;

    int hold(int callId) throws RemoteException;

    /** Sends one dialpad key (a KeyEvent key code) as DTMF. */
    int sendDtmf(int callId, int keyCode) throws RemoteException;

    /** Sends a string of DTMF digits. */
    int sendDtmf2(int callId, String digits) throws RemoteException;

    /** Volume keys: raise or lower the call volume, or silence the ringing of an incoming call. */
    void adjustVolume(SipCallSession call, int direction, int flags) throws RemoteException;

    /** Restarts the SIP stack and registration on a worker thread. */
    void askThreadedRestart() throws RemoteException;

    abstract class Stub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "com.quaririo.sip.api.ISipService";

        static final int TRANSACTION_getCalls = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSipProfileState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_makeCall = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_xferReplace = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_hangup = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_answer = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setMicrophoneMute = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setSpeakerphoneOn = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_reinvite = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_hold = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_sendDtmf2 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_adjustVolume = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_askThreadedRestart = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISipService) {
                return (ISipService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getCalls || code > TRANSACTION_askThreadedRestart) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getCalls: {
                    SipCallSession[] result = getCalls();
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSipProfileState: {
                    SipProfileState result = getSipProfileState(data.readInt());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_makeCall: {
                    String callee = data.readString();
                    int result = makeCall(callee, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_xferReplace: {
                    int callId = data.readInt();
                    int destCallId = data.readInt();
                    int result = xferReplace(callId, destCallId, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_hangup: {
                    int callId = data.readInt();
                    int result = hangup(callId, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_answer: {
                    int callId = data.readInt();
                    int result = answer(callId, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setMicrophoneMute:
                    setMicrophoneMute(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSpeakerphoneOn:
                    setSpeakerphoneOn(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_reinvite: {
                    int callId = data.readInt();
                    int result = reinvite(callId, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_hold: {
                    int result = hold(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendDtmf: {
                    int callId = data.readInt();
                    int result = sendDtmf(callId, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendDtmf2: {
                    int callId = data.readInt();
                    int result = sendDtmf2(callId, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_adjustVolume: {
                    SipCallSession call = data.readInt() != 0 ? SipCallSession.CREATOR.createFromParcel(data) : null;
                    int direction = data.readInt();
                    adjustVolume(call, direction, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: // TRANSACTION_askThreadedRestart
                    askThreadedRestart();
                    reply.writeNoException();
                    return true;
            }
        }

        private static class Proxy implements ISipService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the arguments, runs the transaction and hands back the checked reply (to recycle). */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel args() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private int callForInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public SipCallSession[] getCalls() throws RemoteException {
                Parcel reply = call(TRANSACTION_getCalls, args());
                try {
                    return reply.createTypedArray(SipCallSession.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public SipProfileState getSipProfileState(int accountId) throws RemoteException {
                Parcel data = args();
                data.writeInt(accountId);
                Parcel reply = call(TRANSACTION_getSipProfileState, data);
                try {
                    return reply.readInt() != 0 ? SipProfileState.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int makeCall(String callee, int accountId) throws RemoteException {
                Parcel data = args();
                data.writeString(callee);
                data.writeInt(accountId);
                return callForInt(TRANSACTION_makeCall, data);
            }

            @Override
            public int xferReplace(int callId, int destCallId, int options) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeInt(destCallId);
                data.writeInt(options);
                return callForInt(TRANSACTION_xferReplace, data);
            }

            @Override
            public int hangup(int callId, int status) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeInt(status);
                return callForInt(TRANSACTION_hangup, data);
            }

            @Override
            public int answer(int callId, int status) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeInt(status);
                return callForInt(TRANSACTION_answer, data);
            }

            @Override
            public void setMicrophoneMute(boolean on) throws RemoteException {
                Parcel data = args();
                data.writeInt(on ? 1 : 0);
                call(TRANSACTION_setMicrophoneMute, data).recycle();
            }

            @Override
            public void setSpeakerphoneOn(boolean on) throws RemoteException {
                Parcel data = args();
                data.writeInt(on ? 1 : 0);
                call(TRANSACTION_setSpeakerphoneOn, data).recycle();
            }

            @Override
            public int reinvite(int callId, boolean unhold) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeInt(unhold ? 1 : 0);
                return callForInt(TRANSACTION_reinvite, data);
            }

            @Override
            public int hold(int callId) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                return callForInt(TRANSACTION_hold, data);
            }

            @Override
            public int sendDtmf(int callId, int keyCode) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeInt(keyCode);
                return callForInt(TRANSACTION_sendDtmf, data);
            }

            @Override
            public int sendDtmf2(int callId, String digits) throws RemoteException {
                Parcel data = args();
                data.writeInt(callId);
                data.writeString(digits);
                return callForInt(TRANSACTION_sendDtmf2, data);
            }

            @Override
            public void adjustVolume(SipCallSession call, int direction, int flags) throws RemoteException {
                Parcel data = args();
                if (call != null) {
                    data.writeInt(1);
                    call.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeInt(direction);
                data.writeInt(flags);
                call(TRANSACTION_adjustVolume, data).recycle();
            }

            @Override
            public void askThreadedRestart() throws RemoteException {
                call(TRANSACTION_askThreadedRestart, args()).recycle();
            }
        }
    }
}
