// Stand-in for the Renren connect SDK (host sign-in/share service): the answer to a posted status.
package com.renren.api.connect.android.status;

public class StatusSetResponseBean {
}
