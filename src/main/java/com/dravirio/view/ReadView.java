/*
 * A custom View that draws book pages supplied by a PageController and turns touches into page
 * turns, text selection, link opening and auto-scroll reading. open() wires the controller, the
 * auto-scroller, the selection cover and the chosen page-turn animator; onSizeChanged then sizes
 * them and lays out five tap zones. onTouchEvent sends each event down one of three paths:
 * dismissing the first-run hint overlay, auto-read gestures, or the normal path, which feeds the
 * animator, a VelocityTracker and the selection handler according to touchMode. A UI-thread
 * Handler carries repaint, relayout-retry, long-press-timeout and 50 ms auto-read-tick messages,
 * and onDraw paints according to the controller's state.
 */
package com.dravirio.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.core.WebActivity;
import com.fenrora.core.util.ReadArgs;
import com.fenrora.data.AppPreferences;
import com.fenrora.synchro.SynchroApi;
import com.dravirio.ReadActivity;
import com.dravirio.bean.ContentBoxBean;
import com.dravirio.bean.ContentItemBean;
import com.dravirio.bean.ContentLineBean;
import com.dravirio.bean.CoverItemBean;
import com.dravirio.bean.PaperContentBean;
import com.dravirio.layout.PageConfig;
import com.dravirio.layout.PageController;
import com.dravirio.log.AppLog;

import java.util.ArrayList;

public class ReadView extends View {
    /**
     * MODE_ONE to MODE_FOUR, MODE_NORMAL and the literal 0 pick the page-turn animator in
     * setTurnPaperMode. MODE_NORMAL also serves as the default touchMode. SELECT_LINE, SELECT_BOX
     * and DRAG_HANDLE are further touchMode values.
     */
    public static final int MODE_ONE = 0x01;
    public static final int MODE_TWO = 0x02;
    public static final int MODE_THREE = 0x03;
    public static final int MODE_FOUR = 0x04;
    public static final int MODE_NORMAL = 0x05;
    public static final int MODE_SELECT_LINE = 0x06;
    public static final int MODE_SELECT_BOX = 0x07;
    public static final int MODE_DRAG_HANDLE = 0x08;
    /**
     * Decides what DOWN, MOVE and UP do on the normal path. A long press moves it to
     * MODE_SELECT_LINE. The following UP switches it to MODE_DRAG_HANDLE if a selection exists.
     * switchToNormal returns it to MODE_NORMAL.
     */
    public int touchMode = MODE_NORMAL;

    public boolean isAutoReading = false;
    /**
     * Both slops start in dp. open() overwrites them with squared pixel distances, so they can be
     * compared with squared distances and no square root is needed.
     */
    private float touchSlop = 1;
    private float tapSlop = 13;

    private PageController bookReader = null;
    private PageTurnView pageTurner = null;
    public AutoReadView autoScroller = null;
    private SelectionCover selectionHandler = null;

    private VelocityTracker velocityTracker = null;

    /**
     * These PointF objects are created once in initView and handed to the animators in open and
     * setTurnPaperMode. Touch handling only writes their x and y and never replaces the objects.
     */
    private PointF downPoint = null;
    private PointF prevPoint = null;
    private PointF currentPoint = null;

    /**
     * The content box under the last DOWN, or null if that point was outside the page content.
     * onLongPress reads it when the 700 ms timer fires.
     */
    private ContentBoxBean selectedBox = null;
    private PageConfig pageLayout = null;

    /**
     * Loaded from preferences in open(). While true, touches only dismiss the click-zone overlay,
     * and the first UP or CANCEL stores false.
     */
    private boolean hintVisible = false;
    private ReadCallback listener = null;

    //点击区域
    protected RectF centerRect = new RectF();
    /**
     * Set when a DOWN that is not on a link lands in centerRect. It is cleared by any move step
     * longer than tapSlop and at the end of every UP or CANCEL.
     */
    private boolean centerTapped = false;
    protected RectF leftRect = new RectF();
    protected RectF topRect = new RectF();
    protected RectF rightRect = new RectF();
    protected RectF bottomRect = new RectF();

    Runnable syncRunnable = new Runnable() {

        @Override
        public void run() {
            SynchroApi.incrementReadPages();
        }
    };
    /**
     * Created with no Looper argument, so it runs on the thread that builds the view. open() also
     * gives it to the controller. Message 0x01 repaints, 0x02 lays out from the current paragraph,
     * 0x03 is the long-press timeout and 0x04 is the auto-read tick.
     */
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0x01:// 重画view
                    invalidate();
                    break;
                case 0x02:// 重排view;
                    if (bookReader.hasParagraph()) {
                        bookReader.layoutFromParagraph();
                    } else {
                        // The paragraph is not ready yet, so this retries in 50 ms. Removing any
                        // queued 0x02 first keeps at most one retry pending, however many times
                        // 0x02 was sent.
                        removeMessages(0x02);
                        sendEmptyMessageDelayed(0x02, 50);
                    }
                    break;
                case 0x03:
                    // 0x03 is posted 700 ms after a normal-mode DOWN and removed once a drag
                    // starts or at UP or CANCEL. It therefore fires only for a finger held still,
                    // and downPoint still holds that DOWN position.
                    onLongPress(downPoint);
                    break;
                case 0x04:
                    if (isAutoReading) {
                        AppLog.logVerbose("自动阅读即使暂停也一直被调用");
                        if (!autoScroller.paused) {
                            invalidate();
                            // The scroll position only advances while autoScroller.paused is
                            // false. A tap in auto-read mode flips that flag, so the tick keeps
                            // being rescheduled but does nothing until it is flipped back.
                            autoScroller.scrollY =
                                    autoScroller.scrollY + autoScroller.speedPixels;
                            // Once scrollY passes the view height the page has scrolled off. The
                            // next page is turned in; if the next page is STATUS_END or the turn
                            // fails, auto-read stops with a toast. That break skips the
                            // reschedule, which ends the tick chain. Example: with speedPixels 3
                            // and height 1920, one page takes 640 ticks, about 32 s.
                            if (autoScroller.scrollY > getHeight()) {
                                if (bookReader.pageNext.status == PaperContentBean.STATUS_END
                                        || !bookReader.turnToNextPage()) {
                                    isAutoReading = false;
                                    Toast.makeText(getContext(), R.string.read_view_auto_end,
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                } else {
                                    autoScroller.restartScroll();
                                }
                            }
                        }
                        // The tick is rescheduled even while paused. The chain only ends when
                        // isAutoReading is false on arrival or through the end-of-book break.
                        uiHandler.sendEmptyMessageDelayed(0x04, 50);

                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 拖动状态标记
    private boolean isDragging = false;
    float lastY = 0;
    /**
     * Auto-read gesture state. An auto-read DOWN sets allowScroll false. The normal path then
     * ignores events until an UP sets it true again, so a gesture that started during auto-read
     * cannot turn pages after auto-read ends.
     */
    boolean allowScroll = true;
    PointF downPos = new PointF();
    boolean tapCandidate;
    boolean slopExceeded = false;

    /**
     * Draws the first-run hint: a rounded centre box plus left, top, right and bottom zones, each
     * labelled. Each shared edge between zones is inset 10 px on one side only, so neighbouring
     * zones show a 10 px gap.
     */
    private void drawClickZones(Canvas canvas) {
        Paint boxPaint = new Paint();
        boxPaint.setStrokeCap(Paint.Cap.BUTT);
        boxPaint.setAntiAlias(true);
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setStrokeWidth(1);
        boxPaint.setColor(0xcc333333);

        RectF leftTemp = new RectF(leftRect);
        leftTemp.left = leftTemp.left + 10;
        leftTemp.bottom = leftTemp.bottom - 10;
        leftTemp.top = leftTemp.top + 10;
        leftTemp.right = leftTemp.right - 10;

        RectF topTemp = new RectF(topRect);
        topTemp.left = topTemp.left + 10;
        topTemp.bottom = topTemp.bottom - 10;
        topTemp.top = topTemp.top + 10;

        RectF rightTemp = new RectF(rightRect);
        rightTemp.left = rightTemp.left + 10;
        rightTemp.bottom = rightTemp.bottom - 10;
        rightTemp.top = rightTemp.top + 10;
        rightTemp.right = rightTemp.right - 10;

        RectF bottomTemp = new RectF(bottomRect);

        bottomTemp.bottom = bottomTemp.bottom - 10;
        bottomTemp.top = bottomTemp.top + 10;
        bottomTemp.right = bottomTemp.right - 10;

        // Both gradient stops use the same colour as boxPaint, so the side columns fill as flat as
        // the rounded boxes.
        GradientDrawable shap = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                0xcc333333, 0xcc333333
        });

        // 画中间框
        canvas.drawRoundRect(centerRect, 10, 10, boxPaint);
        drawZoneLabel(canvas, centerRect, R.string.read_view_click_menu);

        // 画左边框
        applyCornerRadii(shap, 10, 0, 10, 10);
        shap.setBounds((int) leftTemp.left, (int) leftTemp.top, (int) leftTemp.right,
                (int) leftTemp.bottom);
        shap.draw(canvas);

        // 画上边框
        canvas.save();
        // topRect spans the left column too. Clipping out leftTemp keeps the translucent fill from
        // being painted twice over that overlap. The bottom band does the same with the right
        // column.
        canvas.clipRect(topTemp);
        canvas.clipRect(leftTemp, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(topTemp, 10, 10, boxPaint);
        canvas.restore();
        drawZoneLabel(canvas, topTemp, R.string.read_view_click_read_previous);

        // 画右边框
        applyCornerRadii(shap, 10, 10, 10, 0);
        shap.setBounds((int) rightTemp.left, (int) rightTemp.top, (int) rightTemp.right,
                (int) rightTemp.bottom);
        shap.draw(canvas);

        // 画下边框
        canvas.save();
        canvas.clipRect(bottomTemp);
        canvas.clipRect(rightTemp, Region.Op.DIFFERENCE);
        canvas.drawRoundRect(bottomTemp, 10, 10, boxPaint);
        canvas.restore();
        drawZoneLabel(canvas, bottomTemp, R.string.read_view_click_read_next);

    }

    /**
     * Centres the label in the zone. labelY is the top of a box the height of the font. Adding
     * labelHeight minus descent moves it down to the baseline. Example: zone 0 to 100, ascent -30,
     * descent 8 gives height 38, labelY 31, baseline 61.
     */
    private void drawZoneLabel(Canvas canvas, RectF zone, int labelResId) {
        String label = getContext().getString(labelResId);
        Paint labelPaint = new Paint();
        labelPaint.setStrokeCap(Paint.Cap.BUTT);
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(1);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(ReadArgs.mediumTextSize);

        float labelWidth = labelPaint.measureText(label);
        float labelX = zone.left + (zone.right - zone.left - labelWidth) / 2f;

        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float labelHeight = (float) Math.ceil(fm.descent - fm.ascent);
        float labelY = zone.top + (zone.bottom - zone.top - labelHeight) / 2f;

        canvas.drawText(label, labelX, labelY + (labelHeight - fm.descent), labelPaint);
    }

    /**
     * GradientDrawable takes eight values, an x and y radius for each corner in the order TL, TR,
     * BR, BL. Each radius here is used for both axes.
     */
    private void applyCornerRadii(GradientDrawable shap, float radiusTL, float radiusTR,
            float radiusBR, float radiusBL) {
        shap.setCornerRadii(new float[] {
                radiusTL, radiusTL, radiusTR, radiusTR, radiusBR, radiusBR, radiusBL, radiusBL
        });
    }

    // Initialize this custom view
    private void initView() {
        setFocusable(true);
        setDrawingCacheEnabled(true);
        setFocusableInTouchMode(true);

        downPoint = new PointF();
        currentPoint = new PointF();
        prevPoint = new PointF();
    }

    // 设置实际的翻页方式
    private void setTurnPaperMode(int type) {
        if (MODE_FOUR == type)
        {
            pageTurner = new SlideView(getContext(), bookReader, downPoint, currentPoint);
        } else if (type == 0) {
            pageTurner = new NoAnimationView(getContext(), bookReader, downPoint, currentPoint);
        }
        else if (MODE_ONE == type) {
            pageTurner = new HorizontalCurlView(getContext(), bookReader, downPoint, currentPoint);
        } else if (MODE_NORMAL == type) {
            pageTurner = new VerticalCurlView(getContext(), bookReader, downPoint, currentPoint);
        }  else {
            pageTurner = new ShadowSlideView(getContext(), bookReader, downPoint, currentPoint);
        }
    }

    // Constructor
    public ReadView(Context context) {
        super(context);
        initView();
    }

    // Constructor
    public ReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    // Constructor
    public ReadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Checks the point against the content area, then shifts it into page coordinates by
     * subtracting the offsets before asking the current page. Example: with offsetX 40 and
     * restrictWithinPage false, x = 30 returns null, while x = 140 looks up page x = 100.
     */
    public ContentBoxBean findContentAt(PointF pointerPos, float offsetX, float offsetY,
            boolean restrictWithinPage) {
        final PointF clampedPos =
                clampPoint(pointerPos, offsetX, offsetY, restrictWithinPage);

        if (clampedPos == null) {
            return null;
        }

        return bookReader.pageCurrent.getPointContent(clampedPos.x - offsetX, clampedPos.y
                - offsetY);
    }

    /**
     * Runs from the 0x03 timeout using the box found at DOWN. It selects that box's whole line
     * only if the line holds content. The animator is reset so a page drag that had only just
     * begun is not left showing.
     */
    public void onLongPress(PointF position) {
        if (selectedBox != null) {
            ContentLineBean lineRef = selectedBox.parent;
            final int contentCount = lineRef.getContentSize();
            if (contentCount > 0) {
                touchMode = MODE_SELECT_LINE;
                pageTurner.resetState();
                selectionHandler.selectLine(lineRef, getPaddingLeft(), getPaddingTop());

                listener.onLongPressed();

                AppLog.logVerbose("长按");
                invalidate();
            }
        } else {
            AppLog.logVerbose("长按无效");
        }
    }

    // Attach the page controller and the activity and prepare to read
    public void open(PageController readerPager, ReadActivity activity,
            int turnpaperMode) {
        bookReader = readerPager;
        this.activity = activity;

        bookReader.uiHandler = uiHandler;
        autoScroller = new AutoReadView(getContext(), bookReader, downPoint, currentPoint);
        selectionHandler = new SelectionCover(getContext(), bookReader);

        pageLayout = bookReader.renderer;
        // Squares the slops in pixels. Example: density 2 gives touchSlop = 1·2·1·2 = 4, which is
        // 2 px, and tapSlop = 13·13·2·2 = 676, which is 26 px. A second call to open() would
        // square the already squared values again.
        touchSlop =
                touchSlop * pageLayout.getDensity() * touchSlop * pageLayout.getDensity();
        tapSlop = tapSlop * tapSlop * pageLayout.getDensity() * pageLayout.getDensity();

        listener = activity;
        hintVisible = AppPreferences.isShowHint(getContext());

        setTurnPaperMode(turnpaperMode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing is handled until the controller reports STATE_LOADED. The method still returns
        // true, so the view keeps receiving the gesture.
        if (bookReader.state == PageController.STATE_LOADED) {
            currentPoint.x = event.getX();
            currentPoint.y = event.getY();
            if (hintVisible) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    AppPreferences.setShowHint(getContext(), false);
                    hintVisible = false;
                    invalidate();
                }
            } else if (isAutoReading) {
                View autoReadPanel = (View) activity.coverPanel.autoReadLayout.getParent();// speedBar;
                int visibility = autoReadPanel.getVisibility();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    allowScroll = false;
                    lastY = event.getY();
                    downPos.x = event.getX();
                    downPos.y = event.getY();
                    tapCandidate = true;
                    slopExceeded = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!slopExceeded
                            && (downPos.x - event.getX()) * (downPos.x - event.getX())
                                    + (downPos.y - event.getY())
                                    * (downPos.y - event.getY()) > 20 * 20) {
                        slopExceeded = true;
                        tapCandidate = false;
                    } else if (slopExceeded) {
                        if (visibility != View.VISIBLE) {
                            AppLog.logVerbose(tapCandidate + "why");

                            // Dragging pauses the automatic advance. A tick could otherwise add
                            // speedPixels while the finger is also moving the page.
                            autoScroller.paused = true;
                            invalidate();
                            // scrollY never drops below 0. A move that would take it below is
                            // dropped but lastY still advances, so dragging back up simply stops
                            // at the top of the page.
                            if (autoScroller.scrollY + (event.getY() - lastY) >= 0) {
                                autoScroller.scrollY = autoScroller.scrollY + (event.getY() - lastY);
                                lastY = event.getY();
                            } else {
                                lastY = event.getY();
                            }

                            if (autoScroller.scrollY > getHeight()) {
                                if (bookReader.pageNext.status == PaperContentBean.STATUS_END
                                        || !bookReader.turnToNextPage()) {
                                    isAutoReading = false;
                                    Toast.makeText(getContext(), R.string.read_view_auto_end,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    autoScroller.restartScroll();
                                }
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    allowScroll = true;
                    // A tap toggles the pause. If paused, it resumes and hides the speed panel.
                    // Otherwise it reloads the speed from preferences, converts dp to pixels,
                    // pauses and reports speed × 10 to the listener, so 1.5 becomes 15.
                    if (tapCandidate) {
                        AppLog.logVerbose("是click");
                        if (autoScroller.paused) {
                            autoScroller.paused = false;
                            autoReadPanel.setVisibility(View.GONE);

                        } else {
                            autoScroller.speed = AppPreferences
                                    .getAutoReadSpeed(getContext());
                            autoScroller.speedPixels = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, autoScroller.speed,
                                    getResources().getDisplayMetrics());
                            autoScroller.paused = true;
                            listener.onAutoReadPaused((int) (autoScroller.speed * 10));
                        }
                    } else if (visibility == View.GONE) {// not a tap: the pause taken while dragging ends
                        autoScroller.paused = false;
                    }
                }
            } else {

                // 在自动阅读有触碰时会出现
                if (!allowScroll && event.getAction() == MotionEvent.ACTION_UP) {
                    // Swallows the UP that ends a gesture begun during auto-read and re-enables
                    // the normal path.
                    allowScroll = true;
                } else if (allowScroll || event.getAction() == MotionEvent.ACTION_UP) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if (velocityTracker == null) {
                                velocityTracker = VelocityTracker.obtain();
                            }

                            // Any running page animation is finished before a new gesture starts.
                            // The VelocityTracker is obtained once and then reused.
                            pageTurner.stopScroll();
                            resetTouchFlags();

                            prevPoint.x = currentPoint.x;
                            prevPoint.y = currentPoint.y;
                            downPoint.x = currentPoint.x;
                            downPoint.y = currentPoint.y;
                            if (touchMode == MODE_NORMAL) {
                                // Checks called for any touch event that occurs
                                // on the screen

                                // Starting a timer to capture a selection
                                uiHandler.sendEmptyMessageDelayed(0x03, 700);

                                // Getting the box (text box) pushed/clicked as
                                // per the screen coordinates
                                selectedBox =
                                        findContentAt(downPoint, getPaddingLeft(),
                                                getPaddingTop(), false);

                                // If it is a link, remember it as the link item
                                if (selectedBox != null && selectedBox.isLinked()) {
                                    // Records the link's part, href and the file positions of the
                                    // first and last items of its parent tag, so the whole link
                                    // can be covered. onClick reads this item back when the finger
                                    // lifts without dragging.
                                    CoverItemBean link = new CoverItemBean();
                                    link.partId =
                                            selectedBox.parent.parentParagraph.parentIndex;
                                    link.linkCoverHref = selectedBox.getPaint().link;
                                    final ArrayList<ContentItemBean> items =
                                            selectedBox.getContentItem().parentTag
                                                    .getContentItemList();
                                    if (items.size() > 0) {
                                        link.startFilePosition =
                                                items.get(0).filePosition;
                                        link.endFilePosition =
                                                items.get(items.size() - 1).filePosition;
                                    }
                                    selectionHandler.setLinkCoverItem(link);
                                } else if (centerRect.contains(currentPoint.x,
                                        currentPoint.y)) {
                                    centerTapped = true;
                                }

                                // Clearing drops samples from earlier gestures, so the fling
                                // velocity at UP covers only this gesture.
                                velocityTracker.clear();
                                velocityTracker.addMovement(event);
                                pageTurner.handleTouch(event);
                            } else if (touchMode == MODE_SELECT_LINE) {
                                // If currently high lighting a selection
                                // coverage
                                // Check if theres a Box present at this touch
                                // position
                                selectedBox =
                                        findContentAt(downPoint, getPaddingLeft(),
                                                getPaddingTop(), false);

                                if (selectedBox != null) {
                                    ContentLineBean lineRef = selectedBox.parent;
                                    pageTurner.resetState();
                                    selectionHandler.selectLine(lineRef, getPaddingLeft(),
                                            getPaddingTop());
                                }
                            } else if (touchMode == MODE_SELECT_BOX) {
                                // If currently select a single box
                                if (!selectionHandler.hasSelection()
                                        || !selectionHandler.startDrag(downPoint)) {
                                    selectedBox =
                                            findContentAt(downPoint, getPaddingLeft(),
                                                    getPaddingTop(), false);

                                    if (selectedBox != null) {
                                        pageTurner.resetState();
                                        selectionHandler.selectBox(selectedBox,
                                                getPaddingLeft(), getPaddingTop());
                                    }
                                }
                            } else if (touchMode == MODE_DRAG_HANDLE) {
                                // If currently drag select handles
                                selectionHandler.startDrag(downPoint);
                            }
                            invalidate();
                        }
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            // Checking for minimum finger movement from the
                            // previous point (prevPoint)
                            float distance =
                                    (prevPoint.x - currentPoint.x)
                                            * (prevPoint.x - currentPoint.x)
                                            + (prevPoint.y - currentPoint.y)
                                            * (prevPoint.y - currentPoint.y);

                            AppLog.logVerbose(distance + "distance");
                            // Mark as draggig
                            if (!isDragging) {
                                if (distance > tapSlop) {
                                    uiHandler.removeMessages(0x03);
                                    isDragging = true;
                                }
                            }
                            if (distance > tapSlop) {
                                centerTapped = false;
                            }
                            // Still it should be dragged more than a
                            // threshold amount in order to really go perform
                            // the move
                            if (!centerTapped) {
                                // Once dragging, each move more than touchSlop from the last
                                // handled point is forwarded. Smaller moves leave prevPoint where
                                // it is.
                                if (isDragging && distance > touchSlop) {

                                    // Keep storing current point as the
                                    // previous point
                                    prevPoint.x = currentPoint.x;
                                    prevPoint.y = currentPoint.y;

                                    // If just now mark as dragging, it means
                                    // the dialog should not be popup after
                                    // this
                                    if (!isDragging) {
                                        uiHandler.removeMessages(0x03);
                                        isDragging = true;
                                    }
                                    // Actual dragging is working
                                    if (isDragging) {
                                        // In normal mode the page follows the finger and velocity
                                        // is sampled, and the pending link is dropped because this
                                        // is a swipe. In the box and handle modes the selection
                                        // handle moves. MODE_SELECT_LINE moves nothing.
                                        if (touchMode == MODE_NORMAL) {
                                            velocityTracker.addMovement(event);
                                            pageTurner.handleTouch(event);
                                            // clear link item after scroll
                                            // screen
                                            selectionHandler.clearLinkCoverItem();
                                        } else if (touchMode == MODE_DRAG_HANDLE
                                                || touchMode == MODE_SELECT_BOX) {
                                            selectionHandler.dragHandle(currentPoint,
                                                    getPaddingLeft(), getPaddingTop());
                                        }
                                    }
                                    invalidate();
                                }
                            }
                        }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            // Removing any registered timer messages
                            uiHandler.removeMessages(0x03);
                            // The animator receives every UP or CANCEL, whatever the touch mode,
                            // so it can end its own drag state.
                            pageTurner.handleTouch(event);
                            // Checking if coming out of the marking mode on
                            // long press initiation
                            if (touchMode == MODE_SELECT_LINE) {
                                // if there is a selection, set into dragging
                                // selection handle
                                if (selectionHandler.hasSelection()) {
                                    touchMode = MODE_DRAG_HANDLE;
                                }
                            } // Checking if in drag handle select mode
                            else if (touchMode == MODE_DRAG_HANDLE) {
                                // stop drag selection handle
                                selectionHandler.reset();

                                // Marking mode should be launched
                                if (!isDragging && selectionHandler.isIdle()) {
                                    enterLongPressMode();
                                }
                            } // Checking if in marking mode
                            else if (touchMode == MODE_SELECT_BOX) {
                                // stop drag selection handle
                                selectionHandler.reset();
                            } // Normal mode
                            else if (touchMode == MODE_NORMAL) {
                                boolean keepCurrent = true;
                                // Not in dragging mode, reset current
                                // position and check for tap action
                                if (!isDragging) {
                                    // It was a tap
                                    onClick(downPoint);

                                } else {
                                    // tap or turn page, discard link item
                                    selectionHandler.clearLinkCoverItem();
                                    // If not in tapping mode, then slide to
                                    // the previous page
                                    final int SPEED_LIMIT = 100;
                                    // Velocity is in pixels per second. The direction comes from
                                    // the net move since DOWN. A flick back faster than 100 px/s
                                    // cancels the turn. Example: a finger ending to the right of
                                    // DOWN turns to the previous page unless vx ≤ -100.
                                    velocityTracker.computeCurrentVelocity(1000);
                                    float vx = velocityTracker.getXVelocity();

                                    if (currentPoint.x > downPoint.x) {
                                        if (vx > -SPEED_LIMIT && bookReader.turnToPrevPage()) {
                                            pageTurner.startScroll(false);
                                            keepCurrent = true;
                                        } else {
                                            keepCurrent = false;
                                        }
                                    } // Slide to the next page
                                    else {
                                        if (vx < SPEED_LIMIT && bookReader.turnToNextPage()) {
                                            pageTurner.startScroll(true);
                                            keepCurrent = true;
                                        } else {
                                            keepCurrent = false;
                                        }
                                    }
                                }
                                // If no turn happened, because there was no page or the flick went
                                // the other way, the animator is reset to show the current page
                                // again. Taps keep keepCurrent true.
                                if (!keepCurrent) {
                                    pageTurner.resetState();
                                }
                            }
                            centerTapped = false;
                            // Invalidating the current view
                            invalidate();
                        }
                            break;
                    }
                }

            }
        }
        return true;
    }

    /**
     * The content area runs from (offsetX, offsetY) to offsetX + contentWidth and offsetY + the
     * current page's contentHeight. Out-of-range coordinates are pinned to the nearest edge when
     * restricting; otherwise the first one found out of range returns null. The result is a new
     * PointF. Example: with width 1000 and offset 40, x = 1100 becomes 1040 or null.
     */
    protected PointF clampPoint(PointF pointerPos, float offsetX, float offsetY,
            boolean restrictWithinPage) {
        PointF p = new PointF();
        p.set(pointerPos);
        // Restricting the point to be with the page canvas
        if (offsetX > pointerPos.x) {
            if (restrictWithinPage) {
                p.x = offsetX;
            } else {
                return null;
            }
        }
        if (bookReader.contentWidth + offsetX < pointerPos.x) {
            if (restrictWithinPage) {
                p.x = bookReader.contentWidth + offsetX;
            } else {
                return null;
            }
        }
        if (offsetY > pointerPos.y) {
            if (restrictWithinPage) {
                p.y = offsetY;
            } else {
                return null;
            }
        }
        if (bookReader.pageCurrent.contentHeight + offsetY < pointerPos.y) {
            if (restrictWithinPage) {
                p.y = bookReader.pageCurrent.contentHeight + offsetY;
            } else {
                return null;
            }

        }
        return p;
    }

    /**
     * The running animation is stopped and the animator's pages and points are reset before the
     * controller turns. The slide animates only if the turn succeeded and animation was asked for;
     * otherwise the redraw shows the new page at once.
     */
    public void turnToNext(boolean needAnimate) {
        pageTurner.stopScroll();
        pageTurner.savePages();
        pageTurner.resetPoints();
        boolean result = bookReader.turnToNextPage();

        if (result && needAnimate) {
            pageTurner.startScroll(true);
        }
        invalidate();
    }

    public void turnToPrevious(boolean needAnimate) {
        pageTurner.stopScroll();
        pageTurner.savePages();
        pageTurner.resetPoints();
        boolean result = bookReader.turnToPrevPage();
        if (result && needAnimate) {
            pageTurner.startScroll(false);
        }
        invalidate();
    }

    /**
     * Unlike clearSelection, this also returns touch handling to page turning.
     */
    public void switchToNormal() {
        touchMode = MODE_NORMAL;
        selectionHandler.clearSelection();
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The framework calls this while drawing. postInvalidate keeps requesting frames for as
        // long as the animator reports it is still moving.
        if (pageTurner.computeScroll()) {
            postInvalidate();
        }
    }

    /**
     * Clears the selection but stays in line mode, so the next DOWN selects the line under the
     * finger.
     */
    public void enterLongPressMode() {
        selectionHandler.clearSelection();
        touchMode = MODE_SELECT_LINE;
        invalidate();
    }

    /**
     * Clears the mark set by setMark, leaving the selection as it is
     */
    public void clearMark() {
        selectionHandler.clearExtraCoverItem();
    }

    /**
     * Method to clear the current selection without changing the touch mode
     */
    public void clearSelection() {
        selectionHandler.clearSelection();
    }

    /**
     * Starts auto reading if the next page is ready
     */
    public boolean startAutoRead() {
        // Returns false and leaves auto-read off unless the next page is STATUS_OK. On success it
        // turns to that page, restarts the scroll and starts the 50 ms tick chain.
        pageTurner.stopScroll();
        if (bookReader.pageNext.status != PaperContentBean.STATUS_OK) {
            return false;
        } else {
            isAutoReading = true;
            bookReader.turnToNextPage();
            autoScroller.restartScroll();
            uiHandler.sendEmptyMessageDelayed(0x04, 50);
            return true;
        }
    }

    /**
     * Implemented by the activity passed to open(). onAutoReadPaused receives the speed × 10,
     * onLongPressed follows a line selection made by a long press, and onCenterTap follows a tap
     * in the centre zone.
     */
    public interface ReadCallback {
        boolean onAutoReadPaused(int speed);

        boolean isSelectable();

        void onLongPressed();

        boolean isAtEnd();

        void onCenterTap();
    }

    public boolean isCurlMode() {
        return pageTurner instanceof VerticalCurlView;
    }

    public String getSelectString() {
        return selectionHandler.getSelectedText();
    }

    /**
     * A pending link wins over tap zones and is cleared first so it is used once. An href starting
     * with "http" opens WebActivity; any other href is treated as an anchor inside the book.
     */
    public void onClick(PointF pointerPos) {
        String href = selectionHandler.getLinkHref();
        if (href != null) {
            selectionHandler.clearLinkCoverItem();
            AppLog.logVerbose("即将打开的网址：" + href);
            if (href.startsWith("http")) {
                Toast.makeText(getContext(),
                        getContext()
                                .getString(R.string.read_view_prompt_opening_webpage),
                        Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getContext(), WebActivity.class);
                i.putExtra("web_url", href);
                i.putExtra("web_title", "文章内连接");
                getContext().startActivity(i);
            } else {
                bookReader.gotoAnchor(href);
            }
        } else {
            // The centre tap reaches the listener only when the current page is STATUS_OK. The
            // right and bottom zones turn forward and the left and top zones turn back; where two
            // zones overlap, both give the same direction.
            if (centerTapped) {
                if (bookReader.pageCurrent.status == PaperContentBean.STATUS_OK) {
                    listener.onCenterTap();
                }
            } else {
                if (rightRect.contains(pointerPos.x, pointerPos.y)
                        || bottomRect.contains(pointerPos.x, pointerPos.y)) {
                    boolean result = bookReader.turnToNextPage();
                    if (result) {
                        pageTurner.startScroll(true);
                    }
                } else if (leftRect.contains(pointerPos.x, pointerPos.y)
                        || topRect.contains(pointerPos.x, pointerPos.y)) {
                    boolean result = bookReader.turnToPrevPage();
                    if (result) {
                        pageTurner.startScroll(false);
                    }
                }
            }

        }

    }

    public void resetTouchFlags() {
        // Called at each normal-path DOWN, so each gesture starts with no drag and no centre tap.
        isDragging = false;
        centerTapped = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With nothing animating, the current page's bitmap is drawn, then the selection at the
        // page margins. An uninitialised page shows the animator's prompt instead. The hint
        // overlay is drawn over everything, and the controller draws last in every state.
        switch (bookReader.state) {
            case PageController.STATE_IDLE: {
                String msg =
                        getContext().getString(R.string.read_view_prompt_initing_file);
                bookReader.drawCenteredText(canvas, msg, 0, 0);
                break;
            }
            case PageController.STATE_LOADED: {
                if (isAutoReading) {
                    autoScroller.drawPage(canvas, 0);
                } else {
                    if (pageTurner.isBusy()) {
                        pageTurner.draw(canvas);
                    } else {
                        if (bookReader.pageCurrent.status == PaperContentBean.STATUS_INIT) {
                            pageTurner.drawPrompt(canvas, 0, 0);
                        } else {
                            canvas.drawBitmap(bookReader.pageCurrent.bitmap, 0, 0, null);
                            selectionHandler.drawSelection(canvas, bookReader.pageCurrent,
                                    bookReader.pageCurrent.marginLeft,
                                    bookReader.pageCurrent.marginTop);
                        }
                    }
                }

                if (hintVisible) {
                    drawClickZones(canvas);
                }
            }
                break;
            case PageController.STATE_FAILED: {

                String msg = getContext().getString(R.string.reader_open_file_error);
                bookReader.drawCenteredText(canvas, msg, 0, 0);
            }
                break;
            default:
                break;
        }
        bookReader.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes where width or height is zero are ignored, so the controller and animators never
        // get an empty page size.
        if (w * h == 0) {
            return;
        }
        super.onSizeChanged(w, h, oldw, oldh);
        bookReader.onSizeChanged(w, h, pageLayout.getLeftPadding(),
                pageLayout.getTopPadding(), pageLayout.getLeftPadding(),
                pageLayout.getBottomPadding());
        // Left and right padding come from the layout. Top and bottom both use the current page's
        // top margin, and touch lookups use these paddings as content offsets.
        setPadding(pageLayout.getLeftPadding(), bookReader.pageCurrent.marginTop,
                pageLayout.getLeftPadding(), bookReader.pageCurrent.marginTop);
        autoScroller.setPageSize(w, h);
        pageTurner.setPageSize(w, h);

        // 重新设置各点击点
        float center = Math.min(w, h) / 2f;
        centerRect.left = (w - center) / 2f;
        centerRect.right = centerRect.left + center;
        centerRect.top = (h - center) / 2f;
        centerRect.bottom = centerRect.top + center;

        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.bottom = getHeight() - 0;
        leftRect.right = centerRect.left - 0;

        topRect.left = leftRect.left;
        topRect.top = leftRect.top;
        topRect.bottom = centerRect.top - 0;
        topRect.right = centerRect.right;

        rightRect.left = centerRect.right + 0;
        rightRect.right = getWidth() - 0;
        rightRect.top = 0;
        rightRect.bottom = getHeight() - 0;

        bottomRect.left = centerRect.left;
        bottomRect.top = centerRect.bottom + 0;
        bottomRect.right = rightRect.right;
        bottomRect.bottom = rightRect.bottom;
    }

    /**
     * Set by open(). During auto-read, the visibility of the parent of its auto-read layout
     * decides whether a drag scrolls the page.
     */
    ReadActivity activity;

    /**
     * The mark is kept separately from the user's selection, and clearMark removes only the mark.
     */
    public void setMark(CoverItemBean cover) {
        selectionHandler.setExtraCoverItem(cover);
    }
}
