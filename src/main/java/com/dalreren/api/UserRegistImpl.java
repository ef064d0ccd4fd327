package com.dalreren.api;

import android.content.Context;
import android.text.TextUtils;

import com.tormedex.pay.bean.Action;
import com.dalreren.config.ConfValues;
import com.dalreren.constants.K;
import com.dalreren.logic.CallResult;
import com.dalreren.logic.core.UploadConnectUrlImpl;
import com.dalreren.net.HttpDownloader;
import com.dalreren.net.HttpLoader;
import com.dalreren.net.HttpMethod;
import com.dalreren.parse.PageParser;
import com.dalreren.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class UserRegistImpl  {
    private static UserRegistImpl ins = new UserRegistImpl();
    
    private Context mContext = null;
    HttpLoader mHttp;
    HttpDownloader mHttpDl;
    
    String urlRegEntry;
    String urlVerify;
    String urlCommit;
    
    private UserRegistImpl() {
        mHttp = new HttpLoader("USER_REG");
        mHttpDl = new HttpDownloader();

        urlRegEntry = "https://wap.cmread.com/sso/p/no_msisdn_register.jsp?layout=1";
        urlVerify = "https://wap.cmread.com/sso/vc?layout=1&ln=221_46285___";
        urlCommit = "https://wap.cmread.com/sso/oauth2/register?layout=1&ln=221_46285___";
    }
    
    public static UserRegistImpl getInstance(Context context) {
        if (null != ins) {
            ins.mContext = context;
        }
        
        return ins;
    }
    
    public boolean init () {
        boolean bRes = false;
        if (null == mContext) {
            return bRes;
        }

        //url
        ConfValues conf = new ConfValues(mContext);
        String url = conf.getRegistEntryUrl();
        if (!TextUtils.isEmpty(url)) {
            urlRegEntry = url;
        }
        
        url = conf.getRegistVerifyImgUrl();
        if (!TextUtils.isEmpty(url)) {
            urlVerify = url;
        }
        
        url = conf.getRegistCommitUrl();
        if (!TextUtils.isEmpty(url)) {
            urlCommit = url;
        }

        UploadConnectUrlImpl.connect(mContext, urlRegEntry, null);

        bRes = true;
        return bRes;
    }
    
    //验证码图片的下载
    public void downloadVerifyImg(String path, Object listener) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            mHttpDl.download(mContext, urlVerify, HttpMethod.GET, null, path, "");
            
            // 回调
            map.put("path", path);
            CallResult.onSuccess(listener, 0, map);
        }catch (Exception e) {
            map.put("errdes", "Exception:" + e);
            CallResult.onFail(listener, map);
        }
    }
    
    //获得系统用户名
    public String getStoreUserName() {
        return PreferenceUtils.getPrefString(mContext, "cm.user.name", "");
    }
    //获得系统用户密码
    public String getStoreUserPwd() {
        return PreferenceUtils.getPrefString(mContext, "cm.user.password", "");
    }
    
    //网络--------------------------------------------------------------------------------
    public void commitRegist(Map userParams, Object listener) {
        try {
            String uname = (String)userParams.get("uname");
            String passwd = (String)userParams.get("passwd");
            String verifyNum = (String)userParams.get("verifyNum");
            List <BasicNameValuePair>postvars = new ArrayList<BasicNameValuePair>();
            postvars.add(new BasicNameValuePair("redirect_uri", ""));
            postvars.add(new BasicNameValuePair("uname", uname));
            postvars.add(new BasicNameValuePair("passwd", passwd));
            postvars.add(new BasicNameValuePair("verifyNum", verifyNum));
            postvars.add(new BasicNameValuePair("checkreg", "1"));
            
            // 开始连接网络---------------------
            mHttp.setCallback(null);
            mHttp.load(mContext, urlCommit,  HttpMethod.POST, postvars, false, null);
            
            //解析内容，并回调------------------------------------------------
            if (!TextUtils.isEmpty(mHttp.getContent())) {
                PageParser page = PageParser.getdefault(mContext);
                
                K.PageType type = null;
                //注册成功
                if (page.isPageType(mHttp.getContent(), "type_regist_success")) {
                    type = K.PageType.E_PAGE_TYPE_REGIST_SUCCESS;
                } else if (page.isPageType(mHttp.getContent(), "type_regist_uname_err")) {//用户名有误
                    type = K.PageType.E_PAGE_TYPE_REGIST_UNAME_ERR;
                } else if (page.isPageType(mHttp.getContent(), "type_regist_uname_inv")) {//用户名无效
                    type = K.PageType.E_PAGE_TYPE_REGIST_UNAME_INV;
                } else if (page.isPageType(mHttp.getContent(), "type_regist_pwd_err")) {//密码错误
                    type = K.PageType.E_PAGE_TYPE_REGIST_PWD_ERR;
                } else if (page.isPageType(mHttp.getContent(), "type_regist_verify_err")) {//验证码错误
                    type = K.PageType.E_PAGE_TYPE_REGIST_VERIFY_ERR;
                }
                
                switch (type) {
                    case E_PAGE_TYPE_REGIST_SUCCESS://注册登陆成功
                        //本地存储
                        PreferenceUtils.setPrefString(mContext, "cm.user.name", uname);
                        PreferenceUtils.setPrefString(mContext, "cm.user.password", passwd);
                        //成功回调----------------------
                        CallResult.onSuccess(listener, Action.NONE.ordinal(), userParams);
                        return;
                    case E_PAGE_TYPE_REGIST_UNAME_INV:
                        userParams.put("errdes", "此用户名已被注册，请重新输入");
                        break;
                    case E_PAGE_TYPE_REGIST_UNAME_ERR:
                        userParams.put("errdes", "您输入的用户名有误，请重新输入");
                        break;
                    case E_PAGE_TYPE_REGIST_PWD_ERR:
                        userParams.put("errdes", "您设置的密码有误，请重新输入");
                        break;
                    case E_PAGE_TYPE_REGIST_VERIFY_ERR:
                        userParams.put("errdes", "请输入正确的验证码。");
                        break;
                    default:
                        break;
                }
                
                //返回错误信息----------------------
                userParams.put("page_content", mHttp.getContent());
            }
        } catch (Exception e) {
            userParams.put("errdes", "当前网络不给力,请稍后再试!");
            userParams.put("err_stack", "Exception:" + e);
        }
        
        //失败回调----------------------
        CallResult.onFail(listener, userParams);
    }
    
    
    
}
