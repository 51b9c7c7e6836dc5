package cn.smssdk;
// SKELETON: to be written for real (issue 9)
public class EventHandler {
    public void afterEvent(int event, int result, Object data) {}
}
