package com.tormedex.activity;

/**
 * 活动中心详情网页
 */
public class CenterDetailActivity extends H5WebActivity {
}
