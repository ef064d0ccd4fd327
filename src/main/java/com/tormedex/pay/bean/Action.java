/*
 * Enumerates login, purchase, recharge, monthly-subscription and upload actions, each with a fixed
 * numeric code from actionCode(). getByOrdinal maps a plain position number back to a constant.
 * The codes do not follow declaration order: login kinds use 11 to 16, single-chapter and
 * single-book purchases use 2 and 1, batch purchases use 3 and 4, recharges use 41 to 43, monthly
 * operations use 51 to 53, chapter updates use 60, uploads use 70 and 71, and NONE uses 80.
 */
package com.tormedex.pay.bean;

public enum Action {
    /**
     * 隐式登录
     */
    IMPLICIT {
        @Override
        public int actionCode() {
            return 11;
        }
    },
    /**
     * 一键登录
     */
    ONEKEY {
        @Override
        public int actionCode() {
            return 12;
        }
    },
    /**
     * 第三方登录
     */
    OSLOGIN {
        @Override
        public int actionCode() {
            return 13;
        }
    },
    /**
     * 帐号登录
     */
    ACCOUNT {
        @Override
        public int actionCode() {
            return 14;
        }
    },
    /**
     * 重试一键登录
     */
    RETRY_ONKEY {
        @Override
        public int actionCode() {
            return 15;
        }
    },
    /**
     * Cookie登录
     */
    LOGIN_WITH_COOKIE {
        @Override
        public int actionCode() {
            return 16;
        }
    },
    /**
     * 一章
     */
    SINGLECHAPTER {
        @Override
        public int actionCode() {
            return 2;
        }
    },
    /**
     * 一本
     */
    SINGLEBOOK {
        @Override
        public int actionCode() {
            return 1;
        }
    },
    /**
     * TENCHAPTERS and TWEENTYCHAPTERS extend the purchase range after SINGLEBOOK (1) and
     * SINGLECHAPTER (2) with codes 3 and 4.
     */
    TENCHAPTERS {
        @Override
        public int actionCode() {
            return 3;
        }
    },
    TWEENTYCHAPTERS {
        @Override
        public int actionCode() {
            return 4;
        }
    },
    /**
     * 支付宝充值
     */
    ALIPAYRECHARGE {
        @Override
        public int actionCode() {
            return 43;
        }
    },
    /**
     * 联通充值
     */
    UNICOMRECHARGE {
        @Override
        public int actionCode() {
            return 41;
        }
    },
    /**
     * 电信充值
     */
    TELECOMRECHARGE {
        @Override
        public int actionCode() {
            return 42;
        }
    },
    /**
     * 上传Cookie
     */
    UPLOAD_COOKIES {
        @Override
        public int actionCode() {
            return 70;
        }
    },
    /**
     * 更新章节
     */
    UPDATE_CHAPTERS {
        @Override
        public int actionCode() {
            return 60;
        }
    },
    /**
     * 包月订购
     */
    MONTHLY_PAY {
        @Override
        public int actionCode() {
            return 51;
        }
    },
    /**
     * 包月退订
     */
    MONTHLY_CANCEL {
        @Override
        public int actionCode() {
            return 52;
        }
    },
    /**
     * 包月详情
     */
    MONTH_DETAIL {
        @Override
        public int actionCode() {
            return 53;
        }
    },
    /**
     * 上传日志
     */
    UPLOAD_LOG {
        @Override
        public int actionCode() {
            return 71;
        }
    },
    /**
     * NONE is the fallback that getByOrdinal returns for unmatched numbers, and its code 80 lies
     * outside every other range.
     */
    NONE {
        @Override
        public int actionCode() {
            return 80;
        }
    };

    /**
     * Each constant overrides this with its own code, and no two constants share a code. When
     * passed as the actionCode argument of ErrType.setErrCode, it becomes the prefix of the error
     * code string: for example ACCOUNT (14) with error 5 gives "1405".
     */
    public abstract int actionCode();

    /**
     * Cases 0 to 18 follow declaration order, so for those values getByOrdinal(n) equals
     * values()[n]. Any other number falls through to NONE, including 19 (NONE's own ordinal) and
     * negatives. A constant added or moved without a matching case here would no longer
     * round-trip.
     */
    public static Action getByOrdinal(int number) {
        Action action = NONE;
        switch (number){
        case 0:
            action =IMPLICIT;
            break;
        case 1:
            action =ONEKEY;
            break;
        case 2:
            action =OSLOGIN;
            break;
        case 3:
            action =ACCOUNT;
            break;
        case 4:
            action =RETRY_ONKEY;
            break;
        case 5:
            action =LOGIN_WITH_COOKIE;
            break;
        case 6:
            action =SINGLECHAPTER;
            break;
        case 7:
            action =SINGLEBOOK;
            break;
        case 8:
            action =TENCHAPTERS;
            break;
        case 9:
            action =TWEENTYCHAPTERS;
            break;
        case 10:
            action =ALIPAYRECHARGE;
            break;
        case 11:
            action =UNICOMRECHARGE;
            break;
        case 12:
            action =TELECOMRECHARGE;
            break;
        case 13:
            action =UPLOAD_COOKIES;
            break;
        case 14:
            action =UPDATE_CHAPTERS;
            break;
        case 15:
            action =MONTHLY_PAY;
            break;
        case 16:
            action =MONTHLY_CANCEL;
            break;
        case 17:
            action =MONTH_DETAIL;
            break;
        case 18:
            action =UPLOAD_LOG;
            break;
        }
        return action;
    }
}
