package com.tormedex.bean;

import com.iss.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 书城频道
 */
public class ChannelTypeResBeanInfo implements Serializable {
    public PublicResBean publicBean;
    public List<Channel> channelList;

    public PublicResBean getPublicBean() {
        return publicBean;
    }

    public List<Channel> getChannelList() {
        return channelList;
    }

    public class Channel extends BaseBean {
        public String channelTypeNo;
        public String channelTypeName;
        public String channelImage;
        public String status;
        public String defaul;
        public String must;

        public String getChannelTypeNo() {
            return channelTypeNo;
        }

        public String getChannelTypeName() {
            return channelTypeName;
        }

        public String getChannelImage() {
            return channelImage;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public String getDefaul() {
            return defaul;
        }

        public String getMust() {
            return must;
        }
    }
}
