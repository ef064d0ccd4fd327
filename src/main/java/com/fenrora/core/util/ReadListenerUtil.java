/*
 * Drives text-to-speech reading of a TextReader page by page, keeping one sentence queued ahead of
 * the one being spoken. startRead cuts the visible page into sentences with getCurrentPageContent
 * and starts the first two. The plugin then calls speak_begin, which highlights the spoken
 * sentence and scrolls, and speak_finish, which advances and refills the list from the reader when
 * it runs out. setTTSPlugin must be called before startRead; id -1 marks the closing announcement,
 * whose finish calls stopRead.
 */
package com.fenrora.core.util;

import android.content.Context;
import android.graphics.Point;

import com.fenrora.R;
import com.fenrora.reader.Reader;
import com.fenrora.reader.TextReader;
import com.fenrora.reader.bean.SentenceBean;
import com.fenrora.reader.bean.TextLineBean;
import com.fenrora.view.ReaderView;
import com.quararex.tts.service.TTSPlugin;

import java.util.ArrayList;

public class ReadListenerUtil implements  TTSPlugin.ReaderAction{

    private TTSPlugin ttsPlugin;

    private TextReader reader;

    private ReaderView readerView;

    /**
     * Sentences of the current batch; each id equals its index, which speak_finish uses to find
     * the next one, and getCurrentPageContent replaces the whole list.
     */
    private ArrayList<SentenceBean> sentenceList = new ArrayList<SentenceBean>();

    private Context mContext;

    private SentenceBean justSpeakSentence;

    private SentenceBean readySpeakSentence;

    /**
     * The page-turn animation saved by startRead and restored by stopRead.
     */
    private int lastPageAnimation = 0;

    /**
     * The line index just past the visible page; when a spoken sentence ends at or beyond it, the
     * view scrolls.
     */
    private int lastLineId;

    public ReadListenerUtil(Context mContext, ReaderView readerView) {
        this.mContext = mContext;
        this.readerView = readerView;
    }

    public void setTTSPlugin(TTSPlugin ttsPlugin, Reader reader) {
        this.ttsPlugin = ttsPlugin;
        this.reader = (TextReader) reader;
    }

    public void startRead() {
        lastPageAnimation = readerView.animateType;
        // 朗读期间使用滚动翻页
        readerView.animateType = 3;
        lastLineId = reader.getCurrentLine() + reader.getLineOfPage();
        getCurrentPageContent(reader.getCurrentLine(), 0, reader.getLineOfPage());
        if (sentenceList.size() > 0) {
            justSpeakSentence = sentenceList.get(0);
            if (ttsPlugin.startSpeak(justSpeakSentence.content.toString(), justSpeakSentence.id)) {
                // Queuing a second sentence right away keeps speech continuous. With only one
                // sentence, the list is first refilled from the character after that sentence's
                // end, reading lineOfPage - 3 lines.
                if (sentenceList.size() > 1) {
                    readySpeakSentence = sentenceList.get(1);
                } else if (getCurrentPageContent(justSpeakSentence.endY, justSpeakSentence.endX + 1,
                        reader.getLineOfPage() - 3)) {
                    // A single sentence: the next batch starts after it, at index 0.
                    readySpeakSentence = sentenceList.get(0);
                } else {
                    readySpeakSentence = null;
                    ttsPlugin.startSpeak(mContext.getString(R.string.tts_read_end), -1);
                }
                if (readySpeakSentence != null) {
                    ttsPlugin.startSpeak(readySpeakSentence.content.toString(), readySpeakSentence.id);
                }
            }
        }
    }

    public void stopRead() {
        readerView.animateType = lastPageAnimation;
        if (ttsPlugin.isReading) {
            ttsPlugin.stopSpeak();
        }
        // Clearing the helper removes the highlight; speak_begin only highlights while the helper
        // is set.
        reader.selectTextHelper = null;
        readerView.repaint();
    }

    public void spead_stopped_manually(long lastSpeakId) {
        stopRead();
    }

    public void spead_stopped_by_phone(long lastSpeakId) {
        stopRead();
    }

    public void speak_begin(long newSpeakId) {
        if (newSpeakId == -1) {
            reader.selectTextHelper = null;
            readerView.repaint();
        } else if (justSpeakSentence != null && justSpeakSentence.id == newSpeakId
                && reader.selectTextHelper != null) {
            reader.selectTextHelper.setMarkText(justSpeakSentence.startX, justSpeakSentence.startY,
                    justSpeakSentence.endX, justSpeakSentence.endY);
            readerView.repaint();
            if (lastLineId <= justSpeakSentence.endY) {
                lastLineId = justSpeakSentence.startY + reader.getLineOfPage();
                int tempLines = justSpeakSentence.startY - reader.getCurrentLine();
                readerView.startScrollAnimation(tempLines);
            }
        }
    }

    public void speak_finish(long lastSpeakId) {
        if (lastSpeakId == -1) {
            stopRead();
        } else {
            if (readySpeakSentence != null) {
                justSpeakSentence = readySpeakSentence;
                // When the batch is used up, a new one starts after the sentence now being spoken,
                // and its first entry has id 0.
                if (justSpeakSentence.id + 1 < sentenceList.size()) {
                    readySpeakSentence = sentenceList.get(justSpeakSentence.id + 1);
                } else {
                    if (getCurrentPageContent(justSpeakSentence.endY, justSpeakSentence.endX + 1,
                            reader.getLineOfPage() - 3)) {
                        readySpeakSentence = sentenceList.get(0);
                    } else {
                        readySpeakSentence = null;
                    }
                }
                if (readySpeakSentence != null) {
                    ttsPlugin.startSpeak(readySpeakSentence.content.toString(),
                            readySpeakSentence.id);
                } else {
                    // With nothing left, the end message is queued in place of a sentence.
                    ttsPlugin.startSpeak(mContext.getString(R.string.tts_read_end), -1);
                }
            }
        }
    }

    public boolean getCurrentPageContent(int lineIndex, int sentenceIndex, int lineNum) {
        sentenceList.clear();
        SentenceBean currentSence = null;
        // Reads lineNum + 1 lines from lineIndex. Each line's str is split on "\n", and each piece
        // is one unit, whose index i serves as its x position.
        TextLineBean currentTextLine[] = reader.getTextLine(lineIndex, lineNum + 1);
        Point endPoint = new Point();
        for (TextLineBean temp : currentTextLine) {
            if (temp != null) {
                String testContents[] = temp.str.split("\n");
                for (int i = sentenceIndex; i < testContents.length; i++) {
                    if (currentSence == null) {
                        // A "\r" unit ends the paragraph, and the rest of this line is skipped.
                        if ("\r".equals(testContents[i])) {
                            break;
                        }
                        // Leading marks are skipped, so a sentence never starts with punctuation.
                        // This also drops the mark that closed the previous batch, since the next
                        // batch starts one unit after that sentence's last letter.
                        if (isPunctuation(testContents[i], false)) {
                            continue;
                        }
                        currentSence = new SentenceBean();
                        currentSence.startX = i;
                        currentSence.startY = lineIndex;
                        endPoint.x = i;
                        endPoint.y = lineIndex;
                        currentSence.content.append(testContents[i]);
                    } else {
                        if ("\r".equals(testContents[i])) {
                            if (currentSence.content.length() > 0) {
                                currentSence.endX = endPoint.x;
                                currentSence.endY = endPoint.y;
                                currentSence.id = sentenceList.size();
                                sentenceList.add(currentSence);
                            }
                            currentSence = null;
                            break;
                        }
                        // Commas split a sentence only once it holds 60 or more characters.
                        boolean isPunc = isPunctuation(testContents[i],
                                currentSence.content.length() >= 60);
                        if (isPunc) {
                            // Fragments shorter than 3 characters swallow the mark and continue;
                            // endPoint is not moved, so the highlight stops before the mark.
                            if (currentSence.content.length() >= 3) {
                                currentSence.endX = endPoint.x;
                                currentSence.endY = endPoint.y;
                                currentSence.id = sentenceList.size();
                                sentenceList.add(currentSence);
                                currentSence = null;
                            } else {
                                currentSence.content.append(testContents[i]);
                            }
                        } else {
                            currentSence.content.append(testContents[i]);
                            // endPoint follows the last non-mark unit, so the marked range leaves
                            // out closing punctuation.
                            endPoint.x = i;
                            endPoint.y = lineIndex;
                        }

                    }
                }
            }
            sentenceIndex = 0;
            lineIndex++;
        }
        // An unfinished trailing sentence is kept only when nothing else was found. Otherwise it
        // is dropped and read again in the next batch, which starts after the last kept sentence.
        if (sentenceList.size() == 0 && currentSence != null) {
            currentSence.endX = endPoint.x;
            currentSence.endY = endPoint.y;
            currentSence.id = sentenceList.size();
            sentenceList.add(currentSence);
        }
        if (sentenceList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否为断句用的标点；comma为true时逗号也算作断句标点
     */
    public boolean isPunctuation(String word, boolean comma) {
        // Only one-character units can be marks: ASCII marks and space, plus a set of full-width
        // and CJK counterparts. The empty unit, which split leaves between adjacent newlines,
        // counts as a mark too.
        if (word.length() == 1) {
            char codepoint = word.charAt(0);
            return '!' == codepoint || '"' == codepoint || '\'' == codepoint || '?' == codepoint
                    || ';' == codepoint || ':' == codepoint || ' ' == codepoint || '\u3002' == codepoint
                    || '\uff01' == codepoint || '\u201c' == codepoint || '\u201d' == codepoint
                    || '\u2018' == codepoint || '\u22ef' == codepoint || '\u2019' == codepoint
                    || '\uff1f' == codepoint || '\uff1b' == codepoint || '\uff1a' == codepoint
                    || '\u3000' == codepoint || comma && (',' == codepoint || '\uff0c' == codepoint);
        } else if (word.length() == 0) {
            return true;
        }
        return false;
    }
}
