package com.quaririo.data.remote.entity.fcm;

/**
 * Marks a push holding an "mto" object; Fcm reads its fields from the JSON itself.
 */
public class FcmMTO {
}
