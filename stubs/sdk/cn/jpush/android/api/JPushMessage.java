/*
 * Stand-in for JPush's JPushMessage (no registry serves the Android SDK): the result of an alias
 * operation as JPushMessageReceiver hands it over.
 */
package cn.jpush.android.api;

public class JPushMessage {

    private final int sequence;
    private final String alias;
    private final int errorCode;

    public JPushMessage(int sequence, String alias, int errorCode) {
        this.sequence = sequence;
        this.alias = alias;
        this.errorCode = errorCode;
    }

    public int getSequence() {
        return sequence;
    }

    public String getAlias() {
        return alias;
    }

    /** 0 when the operation succeeded. */
    public int getErrorCode() {
        return errorCode;
    }
}
