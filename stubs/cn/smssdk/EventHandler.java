package cn.smssdk;

/* Stand-in for MobTech's SMS SDK event handler (cn.smssdk, not served): told each event's result. */

public class EventHandler {
    /** data: the event's result on success, the Throwable on failure. */
    public void afterEvent(int event, int result, Object data) {
    }
}
