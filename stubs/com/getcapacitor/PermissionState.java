// Stand-in for Capacitor's PermissionState (the host's Android runtime cannot be built here).
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED }
