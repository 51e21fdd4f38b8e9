package com.quaririo.data.remote.entity.fcm;

/**
 * Marks a push holding a "msg" object (an SMS/LMS); Fcm reads its fields from the JSON itself.
 */
public class FcmMessage {
}
