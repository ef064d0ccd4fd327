/*
 * Registration screen hosted by LoginActivity. submitRegister checks the account name, password
 * and email in turn, and stops at the first failure with a toast. It then hides the keyboard,
 * shows a non-cancelable wait dialog and posts the three fields as JSON to SIGNUP_URL. A response
 * carrying "token" stores the session and profile in SynchroApi globals and BackupStore, then
 * sends message 0. Any other parsed or unparsed body sends 1. The handler closes the wait dialog
 * for any message. Only message 0 sets the activity result and finishes LoginActivity.
 */
package com.fenrora.adisk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.adisk.ModifyMyInfomationActivity;
import com.fenrora.adisk.bean.User;
import com.fenrora.adisk.net.HttpHelper;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.data.BackupStore;
import com.fenrora.res.ThemeManager;
import com.fenrora.synchro.SynchroApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    EditText nameEdit;
    EditText passwordEdit;
    EditText emailEdit;
    /**
     * Built in onCreateView and made non-cancelable, so only the handler or the failure callback
     * closes it.
     */
    private BaseDialog waitDialog;
    /**
     * Host cast to LoginActivity in onCreateView; any other host type fails that cast.
     */
    LoginActivity loginActivity;

    /**
     * Message 1 only closes the wait dialog, leaving the form on screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            switch (msg.what) {
                case 0:
                    // When this returns true, the result is RESULT_CANCELED with no extras and no
                    // profile screen is opened.
                    if (SynchroApi.tryLoadSession()) {
                        loginActivity.setResult(Activity.RESULT_CANCELED);
                    } else {
                        // 注册成功就直接返回
                        Intent intent = new Intent();
                        // The name is read again from the field, not from the response.
                        intent.putExtra("username", nameEdit.getText().toString());
                        loginActivity.setResult(Activity.RESULT_OK, intent);
                        loginActivity.startActivity(new Intent(loginActivity, ModifyMyInfomationActivity.class));
                    }
                    // Runs in both branches.
                    loginActivity.finish();
                    break;

                default:
                    break;
            }
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isValidAccount(String account) {
        // Length must be 5 to 20. For example "abcd" is rejected and "ab_12" passes.
        if (account == null || account.length() <= 4 || account.length() > 20) {
            return false;
        } else {
            // With matches() the pattern must cover the whole string, so only letters, digits and
            // underscore are allowed.
            Pattern pattern = Pattern.compile("[0-9A-Za-z_]*");
            Matcher matcher = pattern.matcher(account);
            return matcher.matches();
        }
    }

    void submitRegister() {
        String account = nameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String email = emailEdit.getText().toString();

        if (!isValidAccount(account)) {
            Toast.makeText(getActivity(), R.string.account_name_illegal, Toast.LENGTH_LONG).show();
            return;
        }

        // Password length must be 6 to 16; any characters are accepted.
        if (TextUtils.isEmpty(password) || password.length() < 6
                || password.length() > 16) {
            Toast.makeText(getActivity(), R.string.account_password_illegal, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isValidEmail(email)) {
            Toast.makeText(getActivity(), "邮箱格式不对", Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only after all three checks pass.
        hideKeyboard();
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
        JSONObject request = null;
        try {
            request = new JSONObject();
            request.put("account", account);
            request.put("password", password);
            request.put("email", email);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        HttpHelper.SuccessCallback success = new HttpHelper.SuccessCallback() {

            @Override
            public void onSuccess(String content) {
                JSONObject response = null;
                try {
                    response = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a "token" key the response counts as failed, even if it parsed.
                if (response != null && response.has("token")) {
                    SynchroApi.accessToken = response.optString("token");
                    JSONObject userJson = response.optJSONObject("profile");
                    SynchroApi.currentUser = User.parseUser(userJson);
                    SynchroApi.currentUserId = SynchroApi.currentUser.id;
                    SynchroApi.currentAccount = SynchroApi.currentUser.account;
                    // Stores the raw profile JSON, not the parsed User.
                    BackupStore.saveAccount(userJson.toString());
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        // Only closes the dialog; no message is shown, and the fields keep their input for another
        // try.
        HttpHelper.FailureCallback failure = new HttpHelper.FailureCallback() {
            @Override
            public void onFailure(int statusCode) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        };
        HttpHelper.postJson(loginActivity, SIGNUP_URL, request.toString(), success, failure);
    }

    boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Built once when the class loads, so later changes to SynchroApi.baseUrl do not reach it.
     */
    private static String SIGNUP_URL = SynchroApi.baseUrl + "v1/account/signup";

    /**
     * Registered only on the register button.
     */
    public void onClick(View view) {
        submitRegister();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_register, null);
        ThemeManager.setBackgroundAppBg(view);
        Button registerButton = (Button) view.findViewById(R.id.main_register_button);
        registerButton.setOnClickListener(this);
        nameEdit = (EditText) view.findViewById(R.id.main_register_name);
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
        passwordEdit = (EditText) view.findViewById(R.id.main_register_password);
        emailEdit = (EditText) view.findViewById(R.id.main_register_email);
        // Only the email field submits from the keyboard.
        emailEdit.setOnEditorActionListener(this);

        waitDialog = new BaseDialog.Builder(getActivity()).setWaitingMessage(getString(R.string.dialog_wait))
                .getDialog();
        waitDialog.setCancelable(false);
        loginActivity = (LoginActivity) getActivity();

        return view;
    }

    /**
     * Reacts only to Enter key events. A null event, as sent by some soft-keyboard actions,
     * returns false. Submission happens on ACTION_DOWN, but both down and up are consumed by
     * returning true.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    submitRegister();
                }
                result = true;
            }
        }
        return result;
    }

}
