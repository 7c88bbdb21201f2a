// Stand-in for the Facebook SDK's com.facebook.LoggingBehavior (facebook-core): kinds of SDK log output.
package com.facebook;

public enum LoggingBehavior {
    DEVELOPER_ERRORS
}
