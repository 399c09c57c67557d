/*
 * Builds the app's server URLs as static strings at class load time, most by appending a path to a
 * shared host. The server() method lets a system property redirect a URL's scheme, host and port.
 * Static fields initialize in textual order, so Host must stay above the fields that concatenate
 * it. The property is read only during class initialization, so setting it afterwards does not
 * change these values.
 */
package com.valsano.efamily.Util;

public class Uri {
    /**
     * Every Host-based endpoint below inherits whatever server() returns here, so redirecting Host
     * redirects all of them at once.
     */
    private static String Host = server("http://api.signapp.example:16602");
    public static String CheckCode = "YOUR_CHECK_CODE";
    public static String UPDATE_VERSION = server("http://update.signapp.example/appupdate.ashx?appname=zgtqianyue");

    public static String Register = Host + "/PalmarEFamily/API/register";//注册
    public static String GetValidateCode = Host + "/CodeImg/SecurityCode.aspx";//验证码
    public static String SendPhoneCode = Host + "/Api/SendCode";//手机验证
    public static String ImgLoadUrl = Host + "/Api/PostFiles";//图片上传
    public static String BindPhone = Host + "/PalmarEFamily/API/subMobile";//绑定手机
    public static String CheckUserCard = Host + "/PalmarEFamily/API/checkUserCard";//查询人脸账号列表
    public static String FaceSwiping = Host + "/PalmarEFamily/API/faceSwiping";//人脸登录
    public static String LoginUser = Host + "/PalmarEFamily/API/Login";//账号登录
    public static String GetUserMobile = Host + "/PalmarEFamily/API/GetUserMobile";//根据用户名查询手机号
    public static String SetNewPwd = Host + "/PalmarEFamily/API/BackPwd";//重设密码
    public static String CheckSms = Host + "/PalmarEFamily/API/CheckSms";//短信登录验证
    public static String SmsLogin = Host + "/PalmarEFamily/API/SmsLogin";//短信登录
    public static String CheckPhone = Host + "/PalmarEFamily/API/CheckMobile";//验证手机


    public static String LoadUpSign = Host + "/PalmarEFamily/API/ContractSignNode";//上传签约信息
    public static String ContractPdf = Host + "/PalmarEFamily/API/GetNewContract";//合同下载
    /**
     * Uses its own host rather than Host, so only its own server() call redirects it.
     */
    public static String UpVideo = server("http://files.signapp.example/mydata/postFileData.ashx");//上传视频
    /**
     * The path is appended to Host exactly as written, with no URL encoding of the file name.
     */
    public static String Sign_Miss_Url = Host + "/files/遗失合同声明.pdf";
    public static String No_Sign__Url = Host + "/files/未签合同声明.pdf";
    public static String Remove_Sign_Url = Host + "/files/解除合同承诺函.pdf";


    public static String GetBindingUser = Host + "/PalmarEFamily/API/GetBindingUser";//我的绑定账号
    public static String PostFiles = Host + "/Api/PostFiles";//上传文件（以\分割）
    public static String AddBusinessUser = Host + "/PalmarEFamily/API/AddBusinessUser";//绑定账号
    public static String ContractFirstNode = Host + "/PalmarEFamily/API/ContractFirstNode";//签约流程（第一步）
    public static String GetSignHome = Host + "/PalmarEFamily/API/GetSignHome";//签约首页（进度、状态）
    public static String ContractNode = Host + "/PalmarEFamily/API/ContractNode";//签约流程（二到六）
    public static String GetDataItem = Host + "/PalmarEFamily/API/GetDataItem";//获取省市区信息
    public static String GetSignNewContract = Host + "/PalmarEFamily/API/GetSignNewContract";//获取最新合同动画

    public static String GetNotice = Host + "/Api/GetNotice";//获取通知公告数量

    // the system property efamily.server (e.g. http://127.0.0.1:16602) takes the place of the url's scheme, host and port when set
    public static String server(String url) {
        // The property is read on every call, but all callers here run during static
        // initialization.
        String s = System.getProperty("efamily.server");
        return s == null ? url : s + url.replaceFirst("^\\w+://[^/]*", "");
    }

}
