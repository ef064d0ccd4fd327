/*
 * Dialog whose whole content is a DialogView inflated at construction, with a day or night
 * background. All setters write into that view right away, and the view becomes the content only
 * in onCreate, on first show. Builder creates the dialog up front and forwards each call to it, so
 * building and showing act on one instance. Buttons report to a DialogInterface.OnClickListener
 * with fixed which values. Enter or Done in either edit box is routed to an EditActionListener.
 */
package com.fenrora.api.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.res.ThemeManager;
import com.fenrora.view.DialogView;
import com.dravirio.log.AppLog;

public class BaseDialog extends Dialog implements TextView.OnEditorActionListener {

  /**
   * 对话框的构建器
   */
  public static class Builder {
    private Context context;
    public BaseDialog dialog;

    /**
     * The dialog exists from here on, so getDialog, create and show all return this same instance.
     * Reusing a Builder keeps changing that one dialog.
     */
    public Builder(Activity context) {
      this.context = context;

      dialog = new BaseDialog(context, R.style.dialog);
    }

    public Builder setCancelable(boolean cancelable) {
      dialog.setCancelable(cancelable);
      return this;
    }

    public Builder setCheckTip(String msg) {
      dialog.setCheckTip(msg);
      return this;
    }

    public Builder setChoiceItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      dialog.setChoiceItems(items, listener);
      return this;
    }

    public Builder setItem(int which, String text) {
      dialog.setItem(which, text);
      return this;
    }

    public Builder setItemMessage(int which, String message) {
      dialog.setItemMessage(which, message);
      return this;
    }

    public Builder setMessage(CharSequence message) {
      dialog.setMessage(message);
      return this;
    }

    public Builder setMessage(int messageId) {
      // Resource ids are resolved through the Activity before forwarding, because the dialog's
      // button and message setters take text.
      dialog.setMessage(context.getString(messageId));

      return this;
    }

    public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
      dialog.setNegativeButton(text, listener);

      return this;
    }

    public Builder setNegativeButton(int textId, OnClickListener listener) {
      dialog.setNegativeButton(context.getString(textId), listener);

      return this;
    }

    public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
      dialog.setNeutralButton(text, listener);
      return this;
    }

    public Builder setNeutralButton(int textId, OnClickListener listener) {
      dialog.setNeutralButton(context.getString(textId), listener);

      return this;
    }

    public Builder setOnCancelListener(OnCancelListener listener) {
      dialog.setOnCancelListener(listener);
      return this;
    }

    public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
      dialog.setPositiveButton(text, listener);

      return this;
    }

    public Builder setPositiveButton(int textId, OnClickListener listener) {
      dialog.setPositiveButton(context.getString(textId), listener);

      return this;
    }

    public Builder setTitle(int title) {
      // An int goes to the setTitle(int) overload, which this class overrides to pass the id on to
      // DialogView.
      dialog.setTitle(title);
      return this;
    }

    public Builder setTitle(CharSequence title) {
      dialog.setTitle(title);
      return this;
    }

    public Builder setWaitingMessage(String message) {
      dialog.setWaitingText(message);
      return this;
    }

    public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      // The alias methods map items to choice items, left to positive and right to negative.
      return setChoiceItems(items, listener);
    }

    public Builder setLeftButton(CharSequence text, OnClickListener listener) {
      return setPositiveButton(text, listener);
    }

    public Builder setLeftButton(int textId, OnClickListener listener) {
      return setPositiveButton(textId, listener);
    }

    public Builder setRightButton(CharSequence text, OnClickListener listener) {
      return setNegativeButton(text, listener);
    }

    public Builder setRightButton(int textId, OnClickListener listener) {
      return setNegativeButton(textId, listener);
    }

    public BaseDialog getDialog() {
      return dialog;
    }

    public BaseDialog create() {
      return dialog;
    }

    public BaseDialog show() {
      // The first show triggers onCreate, which attaches the prepared view as content.
      dialog.show();
      return dialog;
    }
  }

  /**
   * 编辑框触发回车或完成动作时，把两个编辑框交给监听者处理
   */
  public static interface EditActionListener {
    /**
     * From the first box, two is the second box even when that box is null or hidden.
     */
    public void onEditAction(TextView one, TextView two);
  }

  /**对话框的布局*/
  public DialogView view;
  /**
   * When null, onEditorAction still consumes the action but notifies no one.
   */
  private EditActionListener editListener;

  public BaseDialog(Activity context) {
    this(context, R.style.dialog);
  }

  /**
   * 初始化对话框的布局文件
   * @param context上下文，由这个activity提供
   * @param themeResId设置对话框的主题
   */
  public BaseDialog(Activity context, int themeResId) {
    super(context, themeResId);

    // Inflated with no parent and not attached until onCreate, so setters called before show fill
    // in this detached view.
    view = (DialogView) context.getLayoutInflater().inflate(R.layout.dialog_layout, null);
    // The background follows nightMode as it stands at construction; a later theme switch does not
    // restyle an existing dialog.
    if (!ThemeManager.nightMode) {
      view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background));
    }
    else {
      view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_background_night));
    }
  }

  private boolean shouldShowIme() {
    return false;
  }

  /**
   * 显示软键盘
   */
  public void showSoftInput() {
    // Show the keyboard
    if (shouldShowIme()) {
      TextView editBoxOne = view.getEditBoxOne();

      // Toggles the keyboard only when the first box is visible and not already the active input
      // target.
      if ((editBoxOne != null) && (editBoxOne.getVisibility() == View.VISIBLE)) {
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null && !mgr.isActive(editBoxOne)) {
          mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    }
  }

  /**
   * 配置对话框中的第一个编辑框
   * @param which配置值
   * @param text显示具体的文本
   */
  public void setItem(final int which, String text) {
    // which is passed through unchanged; its meaning is defined by DialogView.configureEditOne.
    view.configureEditOne(this, which, text);
  }

  /**
   * 设置监听对话框的监听器
   * @param listener监听器对象
   */
  public void setEditActionListener(EditActionListener listener) {
    editListener = listener;
  }

  /**
   * 设置对话框中的信息内容
   * @param message要显示的信息文本
   */
  public void setMessage(CharSequence message) {
    view.setMessage(message);
  }

  /**
   * 当用户点击了对话框的某一个按钮时作出反应。这个应答决定了点击了哪一个按钮
   * @param text，对话框中按钮的名字
   * @param listener，该对话框对应的监听器
   */
  public void setPositiveButton(CharSequence text, final OnClickListener listener) {
    Button button = view.getPositive();

    button.setText(text);
    button.setVisibility(View.VISIBLE);
    // The button reports which = 0 for positive, 1 for neutral and 2 for negative. These are not
    // the DialogInterface.BUTTON_ constants (-1, -3, -2). listener is used only on click, so a
    // null listener fails on the first tap, not here. Calling a button setter again replaces the
    // earlier listener.
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onClick(BaseDialog.this, 0);
      }
    });
  }

  /**
   * 既然有POSITIVE和NEGATIVE按钮，也就有三个按钮NEUTRAL
   */
  public void setNeutralButton(CharSequence text, final OnClickListener listener) {
    Button button = view.getNeutral();

    button.setText(text);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onClick(BaseDialog.this, 1);
      }
    });
  }

  public void setNegativeButton(CharSequence text, final OnClickListener listener) {
    Button button = view.getNegative();

    button.setText(text);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onClick(BaseDialog.this, 2);
      }
    });
  }

  /**
   * 设置复选框的提示信息
   */
  public void setCheckTip(String info) {
    view.setCheckTip(info);
  }

  /**
   * 设置对话框中的这些选项
   */
  public void setChoiceItems(CharSequence[] items, OnClickListener listener) {
    view.showItems(this, items, listener);
  }

  /****
   *  关闭输入软键盘，根据输入框是否有效进行分类
   */
  public void hideSoftInput() {
    TextView editBoxTwo = view.getEditBoxTwo();
    TextView editBoxOne = view.getEditBoxOne();

    TextView tmp = editBoxOne;
    // The second box takes precedence when it is visible; otherwise the first box is used.
    if ((editBoxTwo != null) && (editBoxTwo.getVisibility() == View.VISIBLE)) {
      tmp = editBoxTwo;
    }

    if ((tmp != null) && (tmp.getVisibility() == View.VISIBLE)) {
      InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides the keyboard only when the chosen box is visible and is the active input target.
      if (mgr != null && mgr.isActive(tmp)) {
        AppLog.logWarn("BaseDialog", "hide input method");

        mgr.hideSoftInputFromWindow(tmp.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
    }
  }

  public void setItemMessage(int which, String message) {
    view.configureEditTwo(this, which, message);
  }

  public void setWaitingText(final String msg) {
    view.setWaitingMessage(msg);
  }

  /**
   * 返回对话框中的复选框
   * @return
   */
  public CheckBox getCheckBox() {
    return view.getCheckBox();
  }

  public String getInputOne() {
    return view.getEditOne();
  }

  public String getInputTwo() {
    return view.getEditTwo();
  }

  public void resetView() {
    view.inflateEdit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Attaches the view prepared since construction, so content set before show appears at once.
    setContentView(view);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // Sets the window's vertical offset to the dialog_aligment_middle dimension, in pixels.
    lp.y = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);
  }

  /**
   * 编辑框中按下回车键或完成动作时
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // false leaves the action to default handling. Actions other than Enter or Done, and views
    // other than the two boxes, always return false.
    boolean result = false;

    // 有按键事件时看是否为回车键，否则看是否为完成动作
    boolean triggered = (event != null)
        ? (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        : (actionId == EditorInfo.IME_ACTION_DONE);

    if (triggered) {
      TextView editBoxTwo = view.getEditBoxTwo();

      // From the first box, the action is consumed only when the second box is absent or hidden.
      // With the second box visible, false is returned and default handling goes on.
      if (v.getId() == R.id.dialog_edit_one) {
        // 判断是否有第二个用于输入的编辑框
        if ((editBoxTwo != null) && (editBoxTwo.getVisibility() == View.VISIBLE)) {}
        else {
          if (editListener != null) {
            editListener.onEditAction(v, editBoxTwo);
          }

          result = true;
        }
      }
      else if (v.getId() == R.id.dialog_edit_two) {
        // The second box always consumes the action and reports both boxes.
        if (editListener != null) {
          editListener.onEditAction(view.getEditBoxOne(), v);
        }

        result = true;
      }
    }

    return result;
  }

  @Override
  public void setTitle(CharSequence title) {
    // Titles go to DialogView's own title area instead of the window title.
    view.setTitle(title);
  }

  @Override
  public void setTitle(int titleId) {
    view.setTitle(titleId);
  }
}
