package cn.smssdk;
// SKELETON: to be written for real (issue 9)
public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static void registerEventHandler(EventHandler handler) {}
    public static void getVerificationCode(String country, String phone) {}
    public static void submitVerificationCode(String country, String phone, String code) {}
}
