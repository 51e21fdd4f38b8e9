/*
 * Handles Firebase Cloud Messaging pushes by reading their data payload. Each message with a
 * non-empty data map is first enqueued to PushJobIntentService. Its "msg" string is then parsed
 * with FcmResponse.parseFcmData and handled by message type: call pushes start or stop
 * InBoundCallMediaService, bridge pushes start or stop InBoundBridgeMediaService, type 3 is only
 * logged, and MTO pushes are rebroadcast. These decisions read the App.isDialMainForeground flag
 * and the CallStatus singleton, and a call that arrives during another one has its CID added to
 * WaitingStatus.callWaitQueue. A token refresh resets and re-registers through Fcm.
 */
package com.quaririo.service;

import android.content.ComponentName;
import android.content.Intent;

import com.quaririo.App;
import com.quaririo.data.remote.entity.fcm.FcmBridge;
import com.quaririo.data.remote.entity.fcm.FcmCall;
import com.quaririo.data.remote.entity.fcm.FcmMTO;
import com.quaririo.data.remote.entity.fcm.FcmMessage;
import com.quaririo.data.remote.entity.fcm.FcmResponse;
import com.quaririo.status.CallStatus;
import com.quaririo.status.WaitingStatus;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DebugLog.d( "FCM From: " + remoteMessage.getFrom());
        long currentTime = System.currentTimeMillis();
        DebugLog.d( "FCM currentTime: " + currentTime);

        // Only a non-empty data map is acted on; a notification-only message skips straight to the
        // notification log at the end.
        if(remoteMessage.getData().size() > 0) {
            DebugLog.d("FCM  payload exist.");
            DebugLog.d("FCM payload : " + remoteMessage.getData());

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The explicit component pins the work to PushJobIntentService in this package. The
            // push job is enqueued before the type dispatch below and does not depend on its
            // outcome.
            ComponentName cn = new ComponentName(
                    getPackageName(),
                    PushJobIntentService.class.getName()
            );
            Intent intent = new Intent(MyFirebaseMessagingService.this, PushJobIntentService.class);
            intent.putExtra("msg",remoteMessage.getData().get("msg"));
            intent.putExtra("from","FCM");
            PushJobIntentService.enqueueWork(this,
                    intent.setComponent(cn));

            // The same "msg" value sent to the job is parsed here. Only message types 2, 1, 3 and
            // 6 are handled; any other type does nothing beyond this log line.
            FcmResponse fcmResponse = FcmResponse.parseFcmData(remoteMessage.getData().get("msg"));
            DebugLog.d( "fcmResponse message Type --> " + fcmResponse.getMessageType());
            if(fcmResponse.getMessageType() == 2) {
                // call
                if(fcmResponse.getFcmType() == null) {
                    DebugLog.d( "fcmResponse FcmType is null");
                    return;
                } else {
                    if (fcmResponse.getFcmType() instanceof FcmCall) {

                        DebugLog.d( "fcmResponse FcmType --> FcmCall");
                        FcmCall FcmCall = (FcmCall) fcmResponse.getFcmType();
                        DebugLog.d( "fcmResponse Fcm CID --> " + FcmCall.getCid());
                        // An empty or missing status marks a new call, "BYE" stops the media
                        // service, and any other status falls through with no action. While
                        // App.isDialMainForeground is true, a new call starts nothing here.
                        if (FcmCall.getStatus() == null || FcmCall.getStatus().equals("")) {
                            if (!App.isDialMainForeground) {
                                // When CallStatus already reports 2 or 3, the CID is queued in
                                // WaitingStatus.callWaitQueue and no media service is started for
                                // this push.
                                if (CallStatus.INSTANCE.getCurrentStatus() == 2 || CallStatus.INSTANCE.getCurrentStatus() == 3) {
                                    DebugLog.d( "fcm Response is invisible mode && in previous call exist");
                                    Intent inBoundMediaService = new Intent(MyFirebaseMessagingService.this, InBoundCallMediaService.class);
                                    // A missing CID is passed as an empty string, so the "cid"
                                    // extra is never null.
                                    if (FcmCall.getCid() == null) {
                                        inBoundMediaService.putExtra("cid", "");
                                    } else {
                                        inBoundMediaService.putExtra("cid", FcmCall.getCid());
                                    }
                                    WaitingStatus.callWaitQueue.add(FcmCall.getCid());
                                } else {
                                    DebugLog.d("fcm Response is invisible mode --> ");
                                    Intent inBoundMediaService = new Intent(MyFirebaseMessagingService.this, InBoundCallMediaService.class);
                                    if (FcmCall.getCid() == null) {
                                        inBoundMediaService.putExtra("cid", "");
                                    } else {
                                        inBoundMediaService.putExtra("cid", FcmCall.getCid());
                                    }
                                    // A new call that arrives while the dialer is not in the
                                    // foreground and no call in state 2 or 3 exists starts
                                    // InBoundCallMediaService directly.
                                    startService(inBoundMediaService);
                                }
                            }
                            return;
                        } else if (FcmCall.getStatus().equals("BYE")) {
                            // A call BYE only stops the service and sends no broadcast, unlike the
                            // bridge BYE below.
                            stopService(new Intent(MyFirebaseMessagingService.this, InBoundCallMediaService.class));
                            return;
                        }
                    }
                }
            } else if(fcmResponse.getMessageType() == 1) {
                // bridge
                if(fcmResponse.getFcmType() == null) {
                    DebugLog.d( "fcmResponse FcmType is null");
                    return;
                } else {
                    if (fcmResponse.getFcmType() instanceof FcmBridge) {
                        DebugLog.d( "fcmResponse FcmType --> FcmBridge");
                        FcmBridge FcmBridge = (FcmBridge) fcmResponse.getFcmType();
                        // A new bridge starts InBoundBridgeMediaService only when CallStatus is
                        // neither 2 nor 3 and getNativeStatus() is 0. Otherwise the push is
                        // dropped, not queued.
                        if (FcmBridge.getStatus() == null || FcmBridge.getStatus().equals("")) {
                            Intent inBoundMediaService = new Intent(MyFirebaseMessagingService.this, InBoundBridgeMediaService.class);
                            if (FcmBridge.getCid() == null) {
                                inBoundMediaService.putExtra("cid", "");
                            } else {
                                inBoundMediaService.putExtra("cid", FcmBridge.getCid());
                            }
                            // only start when no call is ringing or connected
                            if (CallStatus.INSTANCE.getCurrentStatus() != 2 && CallStatus.INSTANCE.getCurrentStatus() != 3
                                    && CallStatus.INSTANCE.getNativeStatus() == 0) {
                                startService(inBoundMediaService);
                            }
                            return;
                        } else if (FcmBridge.getStatus().equals("BYE")) {
                            DebugLog.d( "fcmResponse getStatus BYE in Bridge");
                            Intent inBoundMediaService = new Intent(MyFirebaseMessagingService.this, InBoundBridgeMediaService.class);
                            // The "in_bridge_call_received_bye" broadcast goes out before
                            // InBoundBridgeMediaService is stopped, and it carries no extras.
                            Intent intvts = new Intent("in_bridge_call_received_bye");
                            sendBroadcast(intvts);
                            MyFirebaseMessagingService.this.stopService(inBoundMediaService);
                            return;
                        }
                    }
                }
            } else if(fcmResponse.getMessageType() == 3) {
                // message
                if(fcmResponse.getFcmType() == null) {
                    DebugLog.d( "fcmResponse FcmType is null");
                    return;
                } else {
                    if (fcmResponse.getFcmType() instanceof FcmMessage) {
                        DebugLog.d( "fcmResponse FcmType --> FcmMessage");
                        FcmMessage FcmMessage = (FcmMessage) fcmResponse.getFcmType();

                        // Type 3 pushes only log the aps alert text; no service or broadcast
                        // follows.
                        DebugLog.d( "message --> " + fcmResponse.getAps().getAlert());
                    }
                }
            } else if(fcmResponse.getMessageType() == 6) {
                // MTO
                if(fcmResponse.getFcmType() == null) {
                    return;
                } else {
                    if (fcmResponse.getFcmType() instanceof FcmMTO) {
                        // MTO pushes become a bare "mto_msg_received" broadcast with no extras
                        // attached.
                        Intent intentZone = new Intent("mto_msg_received");
                        sendBroadcast(intentZone);
                    }
                }
            }

        } else {
            DebugLog.d("FCM  payload not exist.");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // This is reached only when no branch above returned early, and the notification body
            // is logged, not displayed.
            DebugLog.d("FCM Message Notification Body(From FCM): " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        // On token refresh, Fcm.Reset runs before Fcm.Register with this service as the context,
        // and then the new token is passed to sendRegistrationToServer.
        Log.d(TAG, "Refreshed token: " + token);
        DebugLog.d("FCM Refreshed token: " + token);

        Fcm.Reset(this);
        Fcm.Register(this);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

    }


}
