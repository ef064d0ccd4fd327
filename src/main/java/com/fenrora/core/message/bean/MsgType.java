/*
 * Kinds of message; SystemMessaage parcels one by its name and restores it with valueOf.
 */
package com.fenrora.core.message.bean;

public enum MsgType
{
    ADDPOINT,
    NOTE_SQUAURE_COMMENT,
    BOOK_BLUB_COMMENT,
    BOOK_MY_TOPIC_COMMENT,
    SYSTEM_MSG,
    REQUEST_FOLLOW_APPLICATION,
    RESULT_FOLLOW_FOR_REQUEST,
    RESULT_FOR_DIRECTORY
}
