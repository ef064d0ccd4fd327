/*
 * Reads the current page aloud: it splits the page's content lines into sentences, speaks them one
 * at a time through the TTS plugin, and highlights each sentence in the ReadView while it is
 * spoken. The plugin calls back through the ReaderAction methods. speak_finish moves readId
 * through sentenceList, and at the page end it turns the page, announces the end or waits,
 * depending on the next paper's status. setTTSPlugin must be called before startRead or stopRead,
 * because both use the plugin without a null check.
 */
package com.dravirio;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrora.R;
import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.CoverItemBean;
import com.dravirio.bean.SentenceBean;
import com.dravirio.read.Read;
import com.dravirio.view.ReadView;
import com.quararex.tts.service.TTSPlugin;

import java.util.ArrayList;

public class ReadListenerUtil implements TTSPlugin.ReaderAction {

    private Context mContext;
    private Read read;
    private ReadView readView;
    /**
     * Index of the sentence now spoken in sentenceList, also passed to the plugin as the utterance
     * id that comes back as userdata in the callbacks.
     */
    private int readId;

    private TTSPlugin ttsPlugin;

    /**
     * The same markCoverItems bean is reused for every sentence; each step overwrites its part id
     * and file range before handing it to the view.
     */
    public ReadListenerUtil(Context context, ReadView readView, Read read) {
        mContext = context;
        this.readView = readView;
        this.read = read;
        if (markCoverItems == null) {
            markCoverItems = new CoverItemBean();
        }
    }

    public void setTTSPlugin(TTSPlugin plugin) {
        this.ttsPlugin = plugin;
    }

    /**
     * 开始朗读
     */
    public void startRead() {
        // Reading always restarts at the first sentence of the current page; getCurrentPageContent
        // rebuilds sentenceList and reports whether anything is speakable, so get(0) never runs on
        // an empty list.
        readId = 0;
        if (getCurrentPageContent()) {
            SentenceBean sentence = sentenceList.get(readId);
            markCoverItems.partId = read.curPaper.webPageId;
            markCoverItems.startFilePosition = sentence.startPosition;
            markCoverItems.endFilePosition = sentence.endPosition;
            readView.setMarkMode(markCoverItems);
            readView.invalidate();
            ttsPlugin.startSpeak(sentence.content.toString(), readId);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.tts_read_no_content_to_read), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 停止朗读
     */
    public void stopRead() {
        // stopSpeak is called only while the plugin reports it is reading, but the highlight is
        // cleared either way.
        if (ttsPlugin.isReading) {
            ttsPlugin.stopSpeak();
        }
        readView.exitMarkMode();
        readView.invalidate();
    }

    @Override
    public void spead_stopped_manually(long userdata) {
        stopRead();
    }

    @Override
    public void spead_stopped_by_phone(long userdata) {
        stopRead();
    }

    /**
     * Id -1 is used only for the end message, so its start removes the sentence highlight.
     */
    @Override
    public void speak_begin(long userdata) {
        if (userdata == -1) {
            readView.exitMarkMode();
        }
    }

    @Override
    public void speak_finish(long userdata) {
        if (userdata == -1) {
            stopRead();
        } else {
            // Example: with three sentences, finishing id 1 moves readId to 2 and speaks the last
            // one; finishing id 2 makes readId 3, past the list, so the next paper's status
            // decides what follows.
            readId = readId + 1;
            if (readId < sentenceList.size()) {
                SentenceBean sentence = sentenceList.get(readId);
                markCoverItems.partId = read.curPaper.webPageId;
                markCoverItems.startFilePosition = sentence.startPosition;
                markCoverItems.endFilePosition = sentence.endPosition;
                readView.setMarkMode(markCoverItems);
                readView.invalidate();
                ttsPlugin.startSpeak(sentence.content.toString(), readId);
            } else if (read.nexPaper.status == 3) {
                sentenceList.clear();
                readView.exitMarkMode();
                readView.invalidate();
                ttsPlugin.startSpeak(mContext.getString(R.string.tts_read_end), -1);
            } else if (read.nexPaper.status == 1) {
                sentenceList.clear();
                ttsPlugin.startSpeak(mContext.getString(R.string.tts_read_prepareing_content_to_read), 0);
            } else if (read.nexPaper.status == 0) {
                // Status 0: turn the page, then rebuild sentences from the new current paper; if
                // it has nothing to speak, the prompt with id 0 finishes on an empty list and this
                // check runs again.
                readView.startTurnNext(false);
                readId = 0;
                if (getCurrentPageContent()) {
                    SentenceBean sentence = sentenceList.get(readId);
                    markCoverItems.partId = read.curPaper.webPageId;
                    markCoverItems.startFilePosition = sentence.startPosition;
                    markCoverItems.endFilePosition = sentence.endPosition;
                    readView.setMarkMode(markCoverItems);
                    readView.invalidate();
                    ttsPlugin.startSpeak(sentence.content.toString(), readId);
                } else {
                    ttsPlugin.startSpeak(mContext.getString(R.string.tts_read_no_content_turn_next), 0);
                }
            }
        }
    }

    /**
     * Shared highlight handed to ReadView.setMarkMode, holding the paper's web page id and the
     * spoken sentence's start and end file positions.
     */
    private CoverItemBean markCoverItems = null;
    private ArrayList<SentenceBean> sentenceList = new ArrayList<SentenceBean>();

    /**
     * 获取当前页内容
     * <p/>
     * 原则： 图片单独朗读 标点符号处断句 新段落处断句
     *
     * @return 是否有可朗读的内容
     */
    public boolean getCurrentPageContent() {
        // Punctuation boxes close a sentence and are not spoken. Example: boxes "H", "i", "，",
        // "y", "o" give the sentences "Hi" and "yo", spanning the file positions of H to i and y
        // to o.
        sentenceList.clear();

        SentenceBean currentSence = null;

        ArrayList<ContentLineBean> contentLines = read.curPaper.getAllContentLines();
        for (ContentLineBean line : contentLines) {
            // A line with a left margin starts a paragraph, so any open sentence is closed before
            // its boxes are read.
            if (line.marginLeft > 0) { // 新段落
                if (currentSence != null && currentSence.content.length() > 0) {
                    sentenceList.add(currentSence);
                    currentSence = null;// 断句
                }
            }
            ArrayList<ContentBoxBean> boxList = line.getContentBoxList();
            for (ContentBoxBean box : boxList) {
                ContentItemBean temp = box.getContentItem();

                // An image becomes a sentence of its own holding the image prompt text, with start
                // and end at the image's file position; the open sentence is closed first.
                if (box.isImage()) {
                    if (currentSence != null && currentSence.content.length() > 0) {
                        sentenceList.add(currentSence);// 断句
                    }
                    currentSence = new SentenceBean();
                    currentSence.startPosition = temp.filePosition;
                    currentSence.endPosition = temp.filePosition;
                    currentSence.content.append(mContext.getString(R.string.tts_read_image));
                    sentenceList.add(currentSence);
                    currentSence = null;
                } else if (!TextUtils.isEmpty(temp.contentString)) {
                    // Only a box whose whole text is one listed character counts as punctuation;
                    // longer box text is always appended as words.
                    if (isPunctuation(temp.contentString)) {
                        // 标点符号处断句
                        if (currentSence != null && currentSence.content.length() > 0) {
                            sentenceList.add(currentSence);// 断句
                            currentSence = null;
                        }
                    } else {
                        // A new sentence takes its start from its first non-punctuation box; each
                        // later box moves the end forward.
                        if (currentSence == null) {
                            currentSence = new SentenceBean();
                            currentSence.startPosition = temp.filePosition;
                        }
                        currentSence.endPosition = temp.filePosition;
                        currentSence.content.append(temp.contentString);
                    }
                }

            }

        }
        // Text after the last break would otherwise be lost, so the open sentence is flushed here.
        if (currentSence != null && currentSence.content.length() > 0) {
            sentenceList.add(currentSence);// 断句
        }
        return sentenceList.size() != 0;
    }

    /**
     * Returns true for an empty string or a single character from the listed ASCII and full-width
     * marks, spaces included; any string of two or more characters returns false.
     */
    public boolean isPunctuation(String content) {
        boolean isPunctuation = true;

        if (content.length() == 1) {
            char tempChar = content.charAt(0);
            if ('!' == tempChar || '?' == tempChar || ';' == tempChar || ':' == tempChar || ' ' == tempChar
                    || '。' == tempChar || '！' == tempChar || '？' == tempChar || '；' == tempChar || '：' == tempChar
                    || '　' == tempChar || ',' == tempChar || '，' == tempChar || '、' == tempChar) {
            } else {
                isPunctuation = false;
            }

        } else if (content.length() == 0) {
        } else {
            isPunctuation = false;
        }
        return isPunctuation;
    }
}
