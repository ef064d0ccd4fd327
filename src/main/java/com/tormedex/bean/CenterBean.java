package com.tormedex.bean;

import java.io.Serializable;

/**
 * 活动中心
 */
public class CenterBean implements Serializable {

    public static class CenterInfo implements Serializable {
        public String activityName;
        public String activitySummary;
        public String activityImage;

        public String getActivityName() {
            return activityName;
        }

        public String getActivitySummary() {
            return activitySummary;
        }

        public String getActivityImage() {
            return activityImage;
        }
    }
}
