/*
 * Uploads local files to a remote disk service over HTTP, reporting progress through a
 * DataTransDialog and recording one result per file in the inherited mTaskList. upload() runs
 * run() on a new thread, and run() checks the account and then hands each file to checkFile in
 * array order. For each file, checkFile tries three steps in turn: an MD5 search on the server,
 * then an upload-with-md5 form post, and only if both fail a multipart POST of the bytes. Text
 * files are zipped before that POST. Dialog updates and the final finishTrans are posted to the UI
 * thread. cancel() sets a volatile flag that both the file loop and the byte-copy loop read.
 */
package com.fenrora.synchro;

import android.app.Activity;
import android.text.TextUtils;

import com.fenrora.R;
import com.fenrora.core.DataTransDialog;
import com.fenrora.core.util.Md5Util;
import com.fenrora.util.Utility;
import com.fenrora.util.XZip;
import com.dravirio.util.PLog;
import com.tormedex.util.AssetUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 文件上传者
 */
public final class Uploader extends ADiskPort implements Runnable {

    static final String TAG = "Uploader";
    /**
     * Set only by upload(). When run() is called directly this stays null, so every progress call
     * and the final finishTrans are skipped, and success results are never recorded.
     */
    private DataTransDialog mUploadDialog;
    // 文件列表
    private File[] mFileList;
    private Activity mActivity;
    /**
     * Volatile because cancel() is called from a thread other than the upload worker. It is never
     * reset, so once an Uploader is cancelled it stays cancelled.
     */
    private volatile boolean mCancel = false;
    // 自定义上传名字
    private String fileName;

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes. checkFile rejects a longer file before any hashing or
     * network call, which also keeps the int byte counter in uploadFile far from overflow.
     */
    public static final long MAX_UPLOAD_SIZE = 1024 * 1024 * 10;

    /**
     * @param activity
     *            干净的activity引用。
     * @param path
     *            文件路径
     * @see #upload(DataTransDialog)
     */
    public Uploader(Activity activity, String path) {
        super(activity);
        // TextUtils.isEmpty rejects both null and "", so an empty path throws too.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The path must be non-null");
        }

        mActivity = activity;

        // Existence is not checked here. A missing file becomes a per-file result in checkFile.
        mFileList = new File[1];
        mFileList[0] = new File(path);
    }

    /**
     * 上传
     * 
     * @param activity
     *            干净的activity对象
     * @param path
     *            文件路径
     * @param name
     *            自定义名字
     * @see #upload(DataTransDialog)
     */
    public Uploader(Activity activity, String path, String name) {
        super(activity);

        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The path must be non-null");
        }

        mActivity = activity;

        mFileList = new File[1];
        mFileList[0] = new File(path);

        // When non-empty, this name replaces the derived name for every file in the list. It also
        // decides the .txt compression check and the zip name.
        fileName = name;
    }

    /**
     * @param activity
     *            干净的activity对象
     * @param list
     *            全部使用绝对路径
     * @see #upload(DataTransDialog)
     */
    public Uploader(Activity activity, File[] list) {
        super(activity);
        // Only the array itself is checked. Its elements are used as they are.
        if (list == null || list.length == 0) {
            throw new IllegalArgumentException(
                    "The list of upload files must be non-null");
        }

        mFileList = list;
        mActivity = activity;
    }

    @Override
    public void run() {

        // A true result here triggers one loadAccount() attempt. The second check below then
        // decides whether to continue.
        if (checkAccount()) {
            loadAccount();
        }

        // checkAccount() still being true after loadAccount() is treated as having no account. The
        // exception leaves run() before any dialog call; upload() catches it and finishes the dialog.
        if (checkAccount()) {
            throw new IllegalArgumentException("no account");
        }

        int length = mFileList.length;

        if (mUploadDialog != null) {
            mUploadDialog.start(length, "");
        }

        // Cancel is checked only before each file starts, so the file in progress finishes its
        // current step. uploadFile checks the same flag inside its copy loop.
        for (int i = 0; i < length; i++) {

            if (mCancel) {
                break;
            }

            String filename;

            // With no custom name, the display name comes from each file's absolute path.
            if (TextUtils.isEmpty(fileName)) {
                filename = Utility.getFileName(
                        mFileList[i].getAbsolutePath(), true);
            } else {
                filename = fileName;
            }

            if (mUploadDialog != null) {
                // The index passed to next() is 1-based. The dialog itself is the Runnable, so its
                // new state is applied on the UI thread.
                mUploadDialog.next(i + 1, filename);
                mActivity.runOnUiThread(mUploadDialog);
            }

            // This runs synchronously on the worker thread, so files are handled strictly one
            // after another.
            checkFile(mFileList[i], filename);
        }

        if (mUploadDialog != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The list is cleared after finishTrans, inside the same UI-thread task, so
                    // the clear cannot run before finishTrans receives the list.
                    mUploadDialog.finishTrans(mTaskList);
                    mTaskList.clear();
                }
            });
        }
    }

    /**
     * 启动上传
     * 
     * @param dialog
     *            上传显示框，不能为空
     */
    public void upload(DataTransDialog dialog) {
        // A non-null dialog lets the error path below call finishTrans without a null check.
        if (dialog == null) {
            throw new IllegalArgumentException("dialog must be non-null");
        }
        mUploadDialog = dialog;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Only IllegalArgumentException is handled, such as the no-account case. The
                    // dialog is then still closed with whatever results were collected so far.
                    Uploader.this.run();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mUploadDialog.finishTrans(mTaskList);
                            mTaskList.clear();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 取消文件上传
     */
    public void cancel() {
        // The loops read this flag without locking; the volatile field is what makes the write
        // visible to them.
        synchronized (mFileList) {
            mCancel = true;
        }
    }

    /**
     * The parameter fileName shadows the field and is the display name used in results. For
     * example, a 12 MB file gets the size error with no request. A 3 MB notes.txt that is on
     * neither server path is zipped and then uploaded with the compressed flag.
     */
    private void checkFile(File file, String fileName) {

        if (file.exists()) {

            // 判断文件大小,防止oom
            if (file.length() > MAX_UPLOAD_SIZE) {
                mTaskList.add(new TaskResult(fileName, "文件大于10M"));
                return;
            }

            // A failed request or a non-200 status comes back false, so this branch is taken
            // then too. Success results are recorded only when a dialog is attached.
            if (!getCheckFile(file)) {
                // 服务器上没有该文件,使用md5秒传
                if (postByMD5(file, fileName)) {

                    if (mUploadDialog != null) {
                        mUploadDialog.update(1.0);
                        mActivity.runOnUiThread(mUploadDialog);
                        mTaskList.add(new TaskResult(fileName, "上传成功"));
                    }
                } else {
                    // The check uses the display name, not the file on disk. A custom name ending
                    // in .txt therefore compresses any file, and a .txt file given another name is
                    // sent raw.
                    if (fileName.endsWith(".txt")) {
                        // 首先进行压缩然后上传
                        File target = compress(file, fileName);
                        if (target != null) {
                            // Passing true adds the compressed form field and deletes the
                            // temporary zip once the upload attempt ends.
                            uploadFile(target, fileName, true);
                        } else {
                            mTaskList.add(new TaskResult(fileName, "压缩文件失败"));
                        }
                    } else {
                        uploadFile(file, fileName, false);
                    }
                }
            } else {
                // 秒传成功
                if (mUploadDialog != null) {
                    mUploadDialog.update(1.0);
                    mActivity.runOnUiThread(mUploadDialog);
                    mTaskList.add(new TaskResult(fileName, "上传成功"));
                }
            }
        } else {
            mTaskList.add(new TaskResult(fileName, "文件不存在"));
        }
    }

    /**
     * 验证服务器是否已经存在
     * 
     * @param file
     * @return 如果服务器返回已存在，就返回true,否则返回false
     */
    public static boolean getCheckFile(File file) {
        // The whole file is hashed on the calling thread before the request is sent.
        String md5 = Md5Util.getMD5(file);
        return checkFileByMd5(md5);
    }

    /**
     * For callers that already hold the MD5, so the hash is not computed again.
     */
    public static boolean getCheckFile(String md5) {
        return checkFileByMd5(md5);
    }

    /**
     * Static, so mUserId and getToken() come from static members of the superclass. The URL has
     * the form A_DISK_PORT + userId + "/files/search/md5/" + md5; for user 42 that is
     * "42/files/search/md5/<md5>".
     */
    private static boolean checkFileByMd5(String md5) {
        String checkFileMd5Url = A_DISK_PORT + mUserId
                + "/files/search/md5/" + md5;
        // A new client is made for each call, and finally shuts its connection manager down on
        // every path, including the early return.
        HttpClient mHttpClient = new DefaultHttpClient();
        try {
            HttpGet mCheckGet = new HttpGet(checkFileMd5Url);
            mCheckGet.setHeader("Authorization", "token " + getToken());
            HttpParams sParams = new BasicHttpParams();
            sParams.setParameter("md5", md5);
            sParams.setParameter("user_id", mUserId);
            mCheckGet.setParams(sParams);
            HttpResponse checkResponse = mHttpClient.execute(mCheckGet);

            if (checkResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(checkResponse.getEntity());
                PLog.i("Uploader", "result:"
                        + result);
                // Only an exact "[]" body means absent. A non-200 status or an exception
                // yields false.
                return !"[]".equals(result);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * 文件压缩
     * 
     * @param srcfile
     * @param fileName
     * @return 返回压缩文件，压缩失败就返回null
     */
    private File compress(File srcfile, String fileName) {

        PLog.v(TAG, "start compress file: " + srcfile.getAbsolutePath());

        File file = null;
        try {

            // dotIndex > 0 keeps a leading-dot name whole. "notes.txt" becomes "notes.zip", while
            // ".txt" becomes ".txt.zip".
            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            }
            fileName = fileName + ".zip";

            file = new File(srcfile.getParentFile(), fileName);

            // An existing zip of that name gets a "temp_" prefix instead, so a user's existing
            // file is not the target. The prefixed name itself is not checked.
            if (file.exists()) {
                file = new File(srcfile.getParentFile(), "temp_" + fileName);
            }

            XZip.ZipFolder(srcfile.getAbsolutePath(), file.getAbsolutePath());

            PLog.v(TAG,"file compressed");
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
            PLog.v(TAG, "file compress fail");
        }
        return file;
    }

    /**
     * 验证md5值，并作上传
     * 
     * @param file
     * @param fileName
     * @return
     */
    private boolean postByMD5(File file, String fileName) {

        // 0.2 marks the start of the upload. uploadFile only shows progress above this value.
        if (mUploadDialog != null) {
            mUploadDialog.update(0.2);
            mActivity.runOnUiThread(mUploadDialog);
        }

        boolean isSend = false;

        // An empty MD5 skips the request and returns false, which makes checkFile fall through to
        // the full upload.
        String md5 = Md5Util.getMD5(file);

        if (!TextUtils.isEmpty(md5)) {
            PLog.v(TAG,"md5: " + md5);

            StringBuilder urlSb = new StringBuilder(A_DISK_PORT);
            urlSb.append(mUserId);
            urlSb.append("/files/upload-with-md5");

            HttpPost httpPost = new HttpPost(urlSb.toString());
            PLog.v(TAG,"post by md5 uri: " + urlSb.toString());

            urlSb.delete(0, urlSb.length());
            urlSb = null;

            httpPost.setHeader("Authorization", "token " + getToken());

            ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
            param.add(new BasicNameValuePair("md5", md5));
            // The server receives the display name, not the on-disk name.
            param.add(new BasicNameValuePair("file_name", fileName));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
                // A true result requires the response to parse as a JSON object with a true
                // "success". An empty or unparsable reply gives false.
                String result = getResultBy(httpPost);
                PLog.e("验证md5返回的数据是：" + result);

                isSend = handle(result);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return isSend;
    }

    /**
     * A static form of postByMD5 that sends the same upload-with-md5 request with only the md5
     * field. It makes no dialog updates and returns the same success flag.
     */
    public static boolean isExistFile(File file) {
        boolean isSend = false;

        String md5 = Md5Util.getMD5(file);

        if (!TextUtils.isEmpty(md5)) {
            PLog.v(TAG,"md5: " + md5);

            StringBuilder urlSb = new StringBuilder(A_DISK_PORT);
            urlSb.append(mUserId);
            urlSb.append("/files/upload-with-md5");

            HttpPost httpPost = new HttpPost(urlSb.toString());
            PLog.v(TAG,"post by md5 uri: " + urlSb.toString());

            urlSb.delete(0, urlSb.length());

            httpPost.setHeader("Authorization", "token " + getToken());

            ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
            param.add(new BasicNameValuePair("md5", md5));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
                String result = getResultBy(httpPost);
                PLog.e("验证md5返回的数据是：" + result);

                isSend = handle(result);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return isSend;
    }

    /**
     * Null or empty input returns false without parsing. {"success":true} gives true, while a
     * reply without "success" or one that is not a JSON object gives false.
     */
    private static boolean handle(String result) {
        boolean success = false;

        if (!TextUtils.isEmpty(result)) {
            JSONTokener jTokener = new JSONTokener(result);
            try {
                JSONObject jsobj = new JSONObject(jTokener);
                success = jsobj.optBoolean("success", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return success;
    }

    /**
     * 用post请求以multipart表单上传文件
     * 
     * @param file
     *            要上传的文件
     * @param fileName
     *            结果列表中显示的名字
     * @param iscompressed
     *            文件是否为压缩后的临时文件，是则上传后删除
     */
    private void uploadFile(File file, String fileName,
            boolean iscompressed) {

        // This stays "" only when the copy finishes, the flag is clear and the response is never
        // read. Every other path sets a message before finally records it.
        String resultMsg = "";
        HttpURLConnection http = null;
        OutputStream os = null;
        InputStream in = null;

        try {
            // A fixed boundary, so it must not appear inside the form text written before the file
            // bytes.
            String boundary = "----anyviewforandroidfileupload";
            String lineEnd = "\r\n";

            StringBuilder bodysb = new StringBuilder();
            // 第一行
            bodysb.append("--" + boundary + lineEnd);
            // The optional compressed=true part comes before the file part.
            if (iscompressed) {
                bodysb.append("Content-Disposition: form-data; name=\""
                        + "compressed" + "\"" + lineEnd + lineEnd);
                bodysb.append("true" + lineEnd);
                bodysb.append("--" + boundary + lineEnd);
            }
            bodysb.append("Content-Disposition: form-data; name=\""
                    + "file_to_upload" + "\"; filename=\"");
            PLog.i("Uploader", "file_to_upload:" + file.getName());
            // The multipart filename is the real file's name (for example notes.zip after
            // compression). The fileName parameter is only used in the results list.
            bodysb.append(file.getName() + "\"" + lineEnd);
            bodysb.append("Content-Type: " + getMimeType(file.getAbsolutePath())
                    + lineEnd + lineEnd);

            PLog.v(TAG,"post data struct:\r\n" + bodysb.toString());

            // Lengths are taken from the encoded bytes, not from characters, so non-ASCII file
            // names still give a correct Content-Length.
            byte[] headNormalData = bodysb.toString().getBytes("UTF-8");

            bodysb = null;

            bodysb = new StringBuilder();
            // 最后一个属性
            bodysb.append(lineEnd);
            bodysb.append("--" + boundary + "--" + lineEnd);

            byte[] headEndData = bodysb.toString().getBytes("UTF-8");

            bodysb.delete(0, bodysb.length());
            bodysb = null;

            URL url = new URL(A_DISK_PORT +
                    mUserId + "/files/upload");
            http = (HttpURLConnection) url.openConnection();

            http.setRequestMethod("POST");
            http.setRequestProperty("Authorization", "token " + getToken());// 验证
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundary);
            // Header bytes + file bytes + trailer bytes. The trailer is 2 + 2 + 31 + 2 + 2 = 39
            // bytes, so a 180-byte header and a 1000-byte file give 1219.
            http.setRequestProperty("Content-Length", String.valueOf(headNormalData.length
                    + file.length()
                    + headEndData.length));

            // Without doOutput, getOutputStream() cannot be used to send a request body.
            http.setDoOutput(true);// 发送POST请求必须设置允许输出
            os = http.getOutputStream();

            // 开始准备数据
            in = new FileInputStream(file);

            os.write(headNormalData); // 表单头部数据

            byte[] b = new byte[1024 * 4];
            int len = 0;

            int totalLen = 0;
            double filelength = file.length();

            while ((len = in.read(b)) != -1) {
                os.write(b, 0, len);// 上传文件内容

                // 更新上传进度
                totalLen += len;
                if (mUploadDialog != null) {
                    // Only values in (0.2, 0.98] are shown. This keeps the bar above the 0.2 set
                    // in postByMD5 and leaves 1.0 for a success the server confirms. For a
                    // 1,000,000-byte file, the first 4096-byte chunk gives about 0.004 and is
                    // skipped, while 400,000 bytes gives 0.4.
                    double temp = totalLen / filelength;
                    if (temp > 0.2 && temp <= 0.98) {
                        mUploadDialog.update(temp);
                        mActivity.runOnUiThread(mUploadDialog);
                    }
                }

                // Checked after each chunk is written, so at most one more 4 KiB chunk is sent
                // after cancel().
                if (mCancel) {
                    resultMsg = "用户中断上传";
                    break;
                }

            }

            os.write(headEndData);// 结束表单数据

            in.close();
            os.flush();
            os.close();

            // After a cancel the response is not read, and the result is the interrupted message
            // set above.
            if (!mCancel) {

                // 将返回数据转化
                InputStream is = http.getInputStream();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] bf = new byte[1024];
                int n;
                while ((n = is.read(bf)) != -1) {
                    bos.write(bf, 0, n);
                }

                is.close();
                is = null;

                // This uses the platform default charset, which on Android is UTF-8.
                String jsonResult = new String(bos.toByteArray());
                PLog.v(TAG,"upload result: " + jsonResult);

                JSONTokener jTokener = new JSONTokener(jsonResult);
                JSONObject jsobj = new JSONObject(jTokener);

                if (jsobj.optBoolean("success", false)) {
                    resultMsg = mActivity.getString(R.string.sync_upload_success);

                    if (mUploadDialog != null) {
                        mUploadDialog.update(1.0);
                        mActivity.runOnUiThread(mUploadDialog);
                    }

                } else {
                    // A failure with no "message" field records an empty string.
                    resultMsg = jsobj.optString("message", "");
                }
            }
            http.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            resultMsg = "未连接网络";
        } catch (IOException e) {
            e.printStackTrace();
            resultMsg = "文件读写异常";
        } catch (JSONException e) {
            e.printStackTrace();
            resultMsg = "结果解析异常";
        } finally {
            AssetUtils.closeQuietly(in);
            AssetUtils.closeQuietly(os);
            if (http != null) {
                http.disconnect();
            }
            // Runs on every path, so each uploadFile call adds exactly one result.
            mTaskList.add(new TaskResult(fileName, resultMsg));

            // Only the temporary zip is deleted, whether or not the upload succeeded. The user's
            // original file is never removed.
            if (iscompressed) {
                file.delete();
            }
        }
    }

    /**
     * 根据您指定的文件路径获得相应地MIME类型。
     * 
     * @param filepath
     * @return
     */
    private String getMimeType(String filepath) {

        String mimeType = "";

        // The extension is taken from the last dot of the whole path, and the comparison is
        // case-sensitive. "a.TXT" maps to application/octet-stream, and so does
        // "/data/my.dir/file", because the dot there is in a directory name.
        int lastDot = filepath.lastIndexOf(".");
        String temp = "";
        if (lastDot > 0) {
            temp = filepath.substring(lastDot);
        }

        if (".txt".equals(temp)) {
            mimeType = "text/plain";
        } else if (".zip".equals(temp)) {
            mimeType = "application/x-zip-compressed";
        } else if (".rar".equals(temp)) {
            mimeType = "application/x-rar-compressed";
        } else if (".epub".equals(temp)) {
            mimeType = "application/epub+zip";
        } else if (".umd".equals(temp)) {
            mimeType = "application/x-umd";
        } else if (".jpeg".equals(temp)) {
            mimeType = "image/jpeg";
        }else if (".jpg".equals(temp)) {
            mimeType = "image/jpeg";
        } else {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }

    /**
     * A callback with three hooks: a 1-based next(index, path), a fractional update(value), and
     * endUpdate(isSuccess, message) for the final state.
     */
    public interface UploaderCallback {
        void endUpdate(boolean isSuccess, String message);

        void next(int index, String path);

        void update(double value);
    }
}
