/*
 * Sends page views, sessions, custom events and network timings to MobclickAgent from one place.
 * Every method that records data first calls isDisabled, which reads a flag from AppPrefs, and
 * returns without reporting when the flag is set. Event methods add the channel code from
 * DeviceUtils to their attributes, plus an "svn" entry when SvnInfo gives a non-empty value, so
 * reports can be split by those values. Page tracking expects startPage and endPageView, or
 * startNamedPage and endPage with the same name, to be called in pairs.
 */
package com.tormedex.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计使用
 */
public class AnalyticsUtils {
            private static String netSuccessKey = "ok_net_success";
            public static void setSessionContinueMillis(long millis) {
                        MobclickAgent.setSessionContinueMillis(millis);
            }
            /**
             * Closing half of startPage: ends the page under the activity's simple class name and
             * pauses the session, so it needs the same activity class that startPage received.
             */
            public static void endPageView(Activity activity) {
                        if (isDisabled(activity))
                                    return;

                        String className = activity.getClass().getSimpleName();
                        MobclickAgent.onPageEnd(className);
                        MobclickAgent.onPause(activity);
            }
            public static void pauseSession(Context context) {
                        if (isDisabled(context))
                                    return;
                        MobclickAgent.onPause(context);
            }
            /**
             * Ends a page started by startNamedPage; the name must match exactly for the two calls
             * to form one page view.
             */
            public static void endPage(Context context, String name) {
                        if (isDisabled(context))
                                    return;
                        MobclickAgent.onPageEnd(name);
            }
            public static void recordEventValue(Context context, String eventId, int value) {
                        if (isDisabled(context))
                                    return;
                        // Builds a fresh map on each call, holding channelCode and, when present,
                        // svn as event attributes next to the numeric value.
                        Map paraMap = new HashMap();
                        paraMap.put("channelCode", DeviceUtils.getChannelCode(context));
                        SvnInfo svn = SvnInfo.getInstance(context);
                        if (svn != null && !TextUtils.isEmpty(svn.getSvn())) {
                                    paraMap.put("svn", svn.getSvn());
                        }
                        MobclickAgent.onEventValue(context, eventId, paraMap, value);
            }
            /**
             *
             * @param callName 接口名称
             * @param timeSpent 请求耗时
             * @param contentLen 返回数据的长度
             * @param isOkHttpUtils OkHttpUtils请求
             * @param exception 异常
             */
            public static void recordNetResult(Context context, String callName, long timeSpent, int contentLen, boolean isOkHttpUtils, Exception exception) {
                        if (isDisabled(context))
                                    return;
                        // Attributes are channelCode, the call name, an optional svn, exception
                        // and length; String.valueOf turns a null call name into "null".
                        Map paraMap = new HashMap();
                        paraMap.put("channelCode", DeviceUtils.getChannelCode(context));
                        paraMap.put("call", String.valueOf(callName));
                        SvnInfo svn = SvnInfo.getInstance(context);
                        if (svn != null && !TextUtils.isEmpty(svn.getSvn())) {
                                    paraMap.put("svn", svn.getSvn());
                        }
                        // The exception attribute is the simple class name, plus the localized
                        // message when there is one, e.g. a SocketTimeoutException with message
                        // "timeout" gives "SocketTimeoutException: timeout".
                        if (exception != null) {
                                    String exname = exception.getClass().getSimpleName();
                                    String exmsg = exception.getLocalizedMessage();
                                    if (exmsg != null) {
                                                exname = exname + ": " + exmsg;
                                    }
                                    paraMap.put("exception", exname);
                        }
                        // A length of zero or less adds no length attribute.
                        if (contentLen > 0) {
                                    paraMap.put("length", String.valueOf(contentLen));
                        }

                        // Clamps the duration to 0..3,600,000 ms so the int cast below cannot
                        // overflow: -20 becomes 0 and 5,000,000 becomes 3,600,000.
                        long millis = Math.max(timeSpent, 0L);
                        millis = Math.min(millis, 3600000);

                        // Each result is reported twice: once under a per-call id made of a prefix
                        // plus callName (e.g. okhttp_success_login), and once under the bare
                        // prefix id. The okhttp_ or dz_net_ prefix follows isOkHttpUtils, and
                        // success or fail follows whether exception is null.
                        if (isOkHttpUtils) {
                                    if (exception == null) {
                                                MobclickAgent.onEventValue(context, "okhttp_success_" + callName, paraMap, (int) millis);
                                                MobclickAgent.onEventValue(context, "okhttp_success", paraMap, (int) millis);
                                    } else {
                                                MobclickAgent.onEventValue(context, "okhttp_fail_" + callName, paraMap, (int) millis);
                                                MobclickAgent.onEventValue(context, "okhttp_fail", paraMap, (int) millis);
                                    }
                        } else {
                                    if (exception == null) {
                                                MobclickAgent.onEventValue(context, "dz_net_success_" + callName, paraMap, (int) millis);
                                                MobclickAgent.onEventValue(context, "dz_net_success", paraMap, (int) millis);
                                    } else {
                                                MobclickAgent.onEventValue(context, "dz_net_fail_" + callName, paraMap, (int) millis);
                                                MobclickAgent.onEventValue(context, "dz_net_fail", paraMap, (int) millis);
                                    }
                        }
            }
            /**
             * Same as recordEventValue with one more attribute, "code", which is put first and
             * kept as given.
             */
            public static void recordEventWithCode(Context context, String eventId, String code, int value) {
                        if (isDisabled(context))
                                    return;
                        Map paraMap = new HashMap();
                        paraMap.put("code", code);
                        paraMap.put("channelCode", DeviceUtils.getChannelCode(context));
                        SvnInfo svn = SvnInfo.getInstance(context);
                        if (svn != null && !TextUtils.isEmpty(svn.getSvn())) {
                                    paraMap.put("svn", svn.getSvn());
                        }
                        MobclickAgent.onEventValue(context, eventId, paraMap, value);
            }
            /**
             * Writes channelCode and svn into the caller's own map, replacing any entries under
             * those keys, so the caller's map is changed after the call.
             */
            public static void recordEventWithParams(Context context, String eventId, Map paraMap, int value) {
                        if (isDisabled(context))
                                    return;
                        // A null map is accepted; the new map then carries only the channel and
                        // svn attributes.
                        if (paraMap == null) {
                                    paraMap = new HashMap();
                        }
                        paraMap.put("channelCode", DeviceUtils.getChannelCode(context));
                        SvnInfo svn = SvnInfo.getInstance(context);
                        if (svn != null && !TextUtils.isEmpty(svn.getSvn())) {
                                    paraMap.put("svn", svn.getSvn());
                        }
                        MobclickAgent.onEventValue(context, eventId, paraMap, value);
            }
            public static void setDebugMode(boolean enable) {
                        MobclickAgent.setDebugMode(enable);
            }
            /**
             * Starts a page named by the activity's simple class name and resumes the session;
             * endPageView must get the same activity class for the page to close.
             */
            public static void startPage(Activity activity) {
                        if (isDisabled(activity))
                                    return;
                        String className = activity.getClass().getSimpleName();
                        MobclickAgent.onPageStart(className);
                        MobclickAgent.onResume(activity);
            }
            public static void resumeSession(Context context) {
                        if (isDisabled(context))
                                    return;
                        MobclickAgent.onResume(context);
            }
            /**
             * Starts a page under an explicit name rather than an activity class; end it with
             * endPage and the same name.
             */
            public static void startNamedPage(Context context, String pageName) {
                        if (isDisabled(context))
                                    return;
                        MobclickAgent.onPageStart(pageName);
            }
            public static void openDurationTrack(boolean enable) {
                        MobclickAgent.openActivityDurationTrack(enable);
            }
            /**
             * Plain event with no attributes and no value; unlike the other event methods it adds
             * neither channelCode nor svn.
             */
            public static void recordEvent(Context context, String eventKey) {
                        if (isDisabled(context))
                                    return;
                        MobclickAgent.onEvent(context, eventKey);
            }
            /**
             * The flag is read on each call, so changing it in AppPrefs takes effect at the next
             * report.
             */
            public static boolean isDisabled(Context context) {
                        AppPrefs prefs = AppPrefs.getInstance(context);
                        return prefs.isGxbPaused();
            }
}
