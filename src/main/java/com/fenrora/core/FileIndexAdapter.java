/*
 * Lists FileIndexHolder entries as rows and drives the per-file actions picked from a long-press
 * menu: delete, upload, share, rename, and switching the list into check mode. When notSearchitem
 * is true, the list is refilled from the shared Middleware on every notifyDataSetChanged, and
 * adapter positions run one above list indexes. Otherwise the list is kept locally and Middleware
 * entries are matched by path. showPopMenu stores selection, which onClick, the delete and rename
 * handlers and loginedAndShare read later, so the menu must be shown before they run. Upload and
 * share may detour through LoginActivity; onAccountLoginFinished and loginedAndShare then resume
 * with the stored pathOfUploadFile and selection.
 */
package com.fenrora.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrora.R;
import com.fenrora.adisk.LoginActivity;
import com.fenrora.api.core.AbsBaseAdapter;
import com.fenrora.api.core.BaseDialog;
import com.fenrora.api.core.HandlerActivity;
import com.fenrora.api.core.ShareDialog;
import com.fenrora.api.util.ViewerEntry;
import com.fenrora.core.util.FileIndexHolder;
import com.fenrora.core.util.Middleware;
import com.fenrora.networks.NetworkManager;
import com.fenrora.res.SkinBuilder;
import com.fenrora.synchro.ADiskPort;
import com.fenrora.synchro.ShareInfo;
import com.fenrora.synchro.ShareTask;
import com.fenrora.synchro.Uploader;
import com.fenrora.util.RandomFile;
import com.fenrora.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class FileIndexAdapter extends AbsBaseAdapter<FileIndexHolder> {

    /**
     * When true, rows mirror Middleware and every incoming position is shifted down by one; the
     * constructor's search argument sets it.
     */
    private boolean notSearchitem = true;

    /**
     * true:进入选择状态;
     */
    public boolean isCheckMode;

    /**
     * Waiting dialog shown while a share link is generated; getShareDialog builds it lazily and
     * MyCallback.endTask sets it back to null, so the next share builds a fresh one.
     */
    BaseDialog mShareDialog;

    Resources res;

    /**
     * Shared singleton holding the master file list; its index-based calls (setAddMark, delete)
     * take Middleware indexes, which equal list indexes only when notSearchitem is true.
     */
    protected Middleware middleware = Middleware.getInstance();

    /**
     * The search argument is stored unchanged in notSearchitem, so passing true makes this adapter
     * mirror Middleware and offset positions by one.
     */
    FileIndexAdapter(HandlerActivity activity, int resid,
                     boolean search) {
        super(activity, resid);
        res = activity.getResources();
        this.notSearchitem = search;
    }

    /*
       共享使用的接口
     */
    public ArrayList<FileIndexHolder> getHolders() {
        // Returns the adapter's own list reference, so callers see and change the very rows this
        // adapter draws.
        return mDataHolders;
    }

    /**
     * 消除check状态
     */
    public void clearChecked() {
        // Only resets the flags; rows keep their old checkbox images until notifyDataSetChanged or
        // getView runs again.
        for (int i = 0; i < getCount(); i++) {
            FileIndexHolder fih = mDataHolders.get(i);
            fih.isChecked = false;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // In mirror mode the local list is rebuilt from Middleware before the views refresh, so a
        // row added or removed only in mDataHolders is lost; in the other mode the list is left as
        // it is.
        if (notSearchitem) {
            mDataHolders.clear();
            ArrayList<FileIndexHolder> holders = middleware.getHolders();
            mDataHolders.addAll(holders);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows carry their ViewHolder in the tag; new rows are inflated, their child
        // views looked up once and skin colours applied once before the holder is stored.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(resid, null);
            holder = new ViewHolder(this);
            holder.cover = (TextView) convertView.findViewById(R.id.local_item_icon);
            holder.iv_checkbox = (ImageView) convertView.findViewById(R.id.iv_checkbox);
            holder.name = (TextView) convertView.findViewById(R.id.title);
            holder.mark = convertView.findViewById(R.id.item_update_mark);
            holder.describeText = (TextView) convertView.findViewById(R.id.book_descri);

            SkinBuilder.setTextViewLightColor(holder.describeText);
            SkinBuilder.setTextViewTitleColor(holder.name);
            convertView.setTag(holder);
        }
        // Binding runs for new and recycled rows alike, so all per-row state, including checkbox
        // visibility, is set again from the data.
        holder.update(mDataHolders.get(position), isCheckMode);
        return convertView;
    }

    @Override
    public void open(int position) {
        // Example in mirror mode: a tap at position 3 opens list index 2, and a tap at position 0
        // becomes -1 and is ignored.
        if (notSearchitem) {
            position--;
        }
        if (position >= 0) {
            // In check mode a tap toggles the row's flag and refreshes instead of opening the
            // file.
            if (isCheckMode) {
                FileIndexHolder holder = mDataHolders.get(position);
                holder.isChecked = !holder.isChecked;
                notifyDataSetChanged();
            } else {
                FileIndexHolder holder = mDataHolders.get(position);
                // Opening a newly added file clears its mark on the holder and in Middleware, then
                // marks Middleware changed and saves its cache before the viewer starts.
                if (holder.isAddMark()) {
                    holder.setAddMark(false);
                    // Middleware is indexed by list position only in mirror mode; otherwise the
                    // entry is found by path, and a -1 result skips the Middleware update.
                    int index = notSearchitem ? position : middlewareIndexOf(holder.getPath());
                    if (index >= 0) {
                        middleware.setAddMark(index, false);
                    }
                    middleware.setDataSetChanged(true);
                    middleware.saveHolderCache();
                }
                ViewerEntry.read(mActivity, holder.getPath());
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selection was set by showPopMenu, and which is the tapped item's index in the array
        // built there, so cases 0 to 4 follow that order; the shorter menu used when notSearchitem
        // is false only yields 0 and 1.
        String fullpath = mDataHolders.get(selection).getPath();

        BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);

        dialog.dismiss();
        switch (which) {
            // Delete and upload only fill the builder, so it is shown here; share and rename
            // handle their own dialogs.
            case 0://delete
                deleteFile(builder, fullpath);
                builder.show();
                break;
            case 1://upload
                uploadFile(builder, fullpath);
                builder.show();
                break;
            case 2://share
                share(fullpath);
                break;
            case 3://rename
                rename(builder, fullpath);
                break;
            case 4://check mode

                // Check mode is turned on only when the host is a LocalScannerActivity, which is
                // also asked to show its controls; any other host leaves the tap without effect.
                LocalScannerActivity activity = null;
                if (mActivity instanceof LocalScannerActivity) {
                    activity = (LocalScannerActivity) mActivity;
                }
                if (activity != null) {
                    isCheckMode = true;
                    activity.showControll();
                }
                break;
        }
    }


    @Override
    protected void showPopMenu(int position) {
        // Same offset as in open: in mirror mode menu position 1 maps to list index 0, and a
        // negative result shows no menu.
        if (notSearchitem) {
            this.selection = position - 1;
        } else {
            this.selection = position;
        }
        if (selection >= 0) {
            Activity activity = mActivity;
            BaseDialog.Builder builder = new BaseDialog.Builder(activity);
            String[] stringlist = null;
            if (notSearchitem) {
                stringlist = new String[]{
                        activity.getString(R.string.delete),
                        activity.getString(R.string.upload_file_to_a_disk),
                        activity.getString(R.string.share),
                        activity.getString(R.string.rename),
                        activity.getString(R.string.improtingTobookshelf),
                };
            } else {
                stringlist = new String[]{
                        activity.getString(R.string.delete),
                        activity.getString(R.string.upload_file_to_a_disk),
                };
            }

            builder.setItems(stringlist, this);
            BaseDialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(true);
            builder.show();
        }
    }

    private void deleteFile(BaseDialog.Builder builder, final String fullpath) {
        String str = this.mActivity.getString(R.string.delete_sure);
        // The cancel label sits on the positive button and the confirming action on the negative
        // one.
        builder.setTitle(str + Utility.getFileName(fullpath, true))
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Order: the file is removed from disk first, then from Middleware at the matching
                // index. In search mode mDataHolders is not reloaded from Middleware, so the row
                // is also removed locally.
                RandomFile.delete(new File(fullpath));
                int index = notSearchitem ? selection : middlewareIndexOf(fullpath);
                if (index >= 0) {
                    middleware.delete(index);
                }
                if (!notSearchitem) {
                    mDataHolders.remove(selection);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Linear scan returning the index of the first Middleware holder whose path equals the given
     * one, or -1 when none matches.
     */
    private int middlewareIndexOf(String path) {
        ArrayList<FileIndexHolder> holders = middleware.getHolders();
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    private void uploadFile(BaseDialog.Builder builder, final String fullpath) {
        String msg = mActivity.getString(R.string.upload_file_sure_fore);
        // The message is a prefix string, the full path and a suffix string joined together.
        msg = msg + fullpath + mActivity.getString(R.string.upload_file_sure_back);
        builder.setTitle(R.string.upload_file).setMessage(msg);
        // As with delete, the confirming action is on the negative button, and confirming starts
        // upload with the same path.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upload(fullpath);
            }
        });
    }

    /**
     * Path kept across a possible login detour so onAccountLoginFinished knows which file to send.
     */
    private String pathOfUploadFile = "";

    private void upload(String path) {
        pathOfUploadFile = path;
        // A true result from Uploader.checkAccount starts LoginActivity with request code 10; a
        // false one uploads at once.
        if (Uploader.checkAccount()) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(intent, 10);
        } else {
            onAccountLoginFinished();
        }
    }

    void onAccountLoginFinished() {
        // The progress dialog cannot be cancelled by the back key; any dismissal cancels the
        // uploader and clears mUploadDialog.
        final Uploader uploader = new Uploader(mActivity, pathOfUploadFile);
        mUploadDialog = new DataTransDialog(mActivity, 0);
        mUploadDialog.setCancelable(false);
        mUploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                uploader.cancel();
                mUploadDialog = null;
            }
        });
        mUploadDialog.show();
        // The dialog is shown before the upload starts and is handed to the uploader.
        uploader.upload(mUploadDialog);
    }

    /**
     * Current upload progress dialog, or null when none is showing.
     */
    private DataTransDialog mUploadDialog;


    private void share(String fullpath) {
        // Without a connection only a toast appears; otherwise the account is checked, and a
        // logged-in user gets the waiting dialog and a ShareTask whose callback carries the path,
        // while others go to LoginActivity with request code 15.
        if (!NetworkManager.isConnected(this.mActivity.getApplicationContext())) {
            Toast.makeText(this.mActivity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        } else {
            ADiskPort.checkAccount();

            if (ADiskPort.isLogin()) {
                BaseDialog dialog = getShareDialog();
                dialog.show();
                ShareTask task = new ShareTask();
                FileIndexAdapter.MyCallback callback = new FileIndexAdapter.MyCallback(fullpath);
                task.execute(callback);
            } else {
                Intent intent = new Intent(this.mActivity,
                        LoginActivity.class);
                this.mActivity.startActivityForResult(intent,
                        15);

            }
        }
    }

    /**
     * Resumes sharing after login by re-reading the path at selection, so selection and the list
     * must not have changed in the meantime.
     */
    void loginedAndShare() {
        share(mDataHolders.get(selection).getPath());
    }

    /**
     * 共享对话框
     */
    private BaseDialog getShareDialog() {
        // One waiting dialog is reused until endTask clears it.
        if (this.mShareDialog == null) {
            BaseDialog.Builder builder = new BaseDialog.Builder(mActivity);
            builder.setWaitingMessage("生成链接中...");
            this.mShareDialog = builder.create();
        }

        return this.mShareDialog;
    }

    /**
     * Per-row cache of child views plus the bound data, kept as the row view's tag.
     */
    static class ViewHolder {

        TextView cover;
        /**
         * 选择按钮 只在菜单模式下显示
         */
        ImageView iv_checkbox;
        /**
         * 新增加的标识
         */
        View mark;
        TextView name;
        TextView describeText;
        FileIndexHolder data;
        FileIndexAdapter mAdapter;

        public ViewHolder(FileIndexAdapter mAdapter) {
            this.mAdapter = mAdapter;
        }

        /*
            更新ViewHolder ： 布局上显示
         */
        void update(final FileIndexHolder data, boolean isCheckMode) {
            // Keeps the bound holder so changeCheckedState and the checkbox listener act on the
            // row's current data.
            this.data = data;
            if (isCheckMode) {
                // A checkbox tap toggles the flag and redraws only this row's image, without a
                // full refresh; outside check mode any listener set earlier stays, but the
                // checkbox is hidden.
                iv_checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data.isChecked = !data.isChecked;
                        changeCheckedState();
                    }
                });
                cover.setVisibility(View.GONE);
                iv_checkbox.setVisibility(View.VISIBLE);
            } else {
                cover.setVisibility(View.VISIBLE);
                iv_checkbox.setVisibility(View.GONE);
            }
            cover.setText(data.getChar());
            name.setText(Utility.getFileName(data.getPath(), true));
            describeText.setText(data.getDescribedInfo());
            if (data.isAddMark()) {
                //新增加的item
                if (mark.getVisibility() != View.VISIBLE) {
                    mark.setVisibility(View.VISIBLE);
                }
            } else {
                if (mark.getVisibility() != View.GONE) {
                    mark.setVisibility(View.GONE);
                }
            }
            changeCheckedState();
        }

        /*
        改变选中状态
         */
        void changeCheckedState() {
            // The checkbox image follows the flag even while the checkbox is hidden.
            if (data.isChecked) {
                iv_checkbox.setImageResource(R.drawable.icon_checkbox_press);
            } else {
                iv_checkbox.setImageResource(R.drawable.icon_checkbox_normal);
            }
        }
    }


    /**
     * An empty or unchanged name shows a failure toast and keeps the dialog open for another try.
     */
    private void onEditEntered(BaseDialog dialog, String fullpath, String oldfilename) {
        String newString = dialog.getEditOne();
        if ("".equals(newString) || oldfilename.equals(newString)) {
            Toast.makeText(mActivity, R.string.rename_faild, Toast.LENGTH_SHORT).show();
        } else {
            dialog.hideInputMethod();
            dialog.dismiss();
            File file = new File(fullpath);
            String path = fullpath.substring(0, fullpath.lastIndexOf("/") + 1);
            File tar = new File(path + newString);
            boolean rel = file.renameTo(tar);
            // On success the old entry at selection is removed from Middleware and the renamed
            // file inserted, then the list refreshes; a failed renameTo changes nothing and shows
            // a toast.
            if (rel) {
                middleware.delete(selection);
                middleware.insert(tar, false);
                notifyDataSetChanged();
            } else {
                Toast.makeText(mActivity, R.string.rename_faild, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void rename(BaseDialog.Builder builder, final String fullpath) {
        // The dialog is created first so both the keyboard's done action and the ok button can
        // call onEditEntered with it.
        final BaseDialog avDialog = builder.create();

        final String oldfilename = Utility.getFileName(fullpath, true);

        avDialog.setOnEditActionCompletedListener(new BaseDialog.OnEditActionCompletedListener() {
            @Override
            public void onEditCompleted(TextView editBoxOne, TextView editBoxTwo) {
                onEditEntered(avDialog, fullpath, oldfilename);
            }
        });
        builder.setTitle(R.string.rename)
                .setEditOneContent(1, oldfilename)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEditEntered(avDialog, fullpath, oldfilename);
                    }
                });
        // The keyboard is raised right after showing so the prefilled old name can be edited at
        // once.
        avDialog.show();
        avDialog.showInputMethod();
    }


    /**
     * 分享请求的回调
     */
    class MyCallback implements ShareTask.TaskCallback {
        /**
         * 需要分享的文件路径
         */
        String path;

        /**
         * Supplies ShareTask with the file path and the application context, and receives its
         * result in endTask.
         */
        MyCallback(String path) {
            this.path = path;
        }

        @Override
        public String getFilepath() {
            return path;
        }

        @Override
        public Context getContext() {
            return mActivity.getApplicationContext();
        }

        @Override
        public void endTask(final String name, final String link,
                            final long validTime) {
            // endTask may run off the UI thread, so all dialog work is posted to it; the waiting
            // dialog is dismissed and dropped, then a ShareDialog shows the link.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mShareDialog != null) {
                        mShareDialog.dismiss();
                        mShareDialog = null;
                    }
                    ShareInfo info = new ShareInfo(false, name, "");
                    // validTime is divided by 60 with integer division and labelled in minutes;
                    // for example, 7200 becomes 120 and 90 becomes 1.
                    info.setInfo(link, "有效时间: " + validTime / 60 + "分钟");
                    ShareDialog dialog = new ShareDialog(mActivity, info);
                    dialog.show();
                }
            });
        }
    }

    void improtingToShelf() {
    }
}
