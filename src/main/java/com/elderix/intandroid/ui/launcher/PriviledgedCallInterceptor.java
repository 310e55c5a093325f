package com.elderix.intandroid.ui.launcher;

/**
 * Takes the system's CALL_PRIVILEGED intents for tel: numbers, handing them on as
 * OutgoingCallInterceptor does; IntegrationSettings turns both on and off together.
 */
public class PriviledgedCallInterceptor extends OutgoingCallInterceptor {
}
