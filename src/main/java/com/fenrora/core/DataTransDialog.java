/*
 * Shows a progress dialog for sync work (upload, download, delete or dump), where the type given
 * at construction picks the title, hint and button labels. Callers report progress through start,
 * next and update, which only store fields. run copies that stored state into the views, and since
 * it is a Runnable it can be posted to the UI thread. show resets state through recover before
 * displaying, and finishTrans swaps the hint for per-task results, fills the bar and relabels the
 * button.
 */
package com.fenrora.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrora.R;
import com.fenrora.synchro.TaskResult;
import com.dravirio.util.PLog;

import java.util.List;

public class DataTransDialog extends Dialog implements Runnable, android.view.View.OnClickListener{
    

    static final String TAG = "DataTransDialog";
    public  static final int TYPE_UPLOAD = 0; 
    public  static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_DELETE = 2 ;
    public  static final int TYPE_DUMP = 3; 
    
    
    private int mProgress =0;
    private int mTotalCount =1;
    private ProgressBar mBar;

    private TextView mTextCount;
    private TextView mTextSize;
    private TextView mTextName;
    private String name;
    private String text;
    private String percent  ="0%";
    private int mType;
    
    public DataTransDialog(Context context, int type) {
        super(context, R.style.dialog);
        mType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_progress_for_sync);
        
        
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.y = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_aligment_middle);

        mTextCount = (TextView)findViewById(R.id.files_count);
        mTextSize = (TextView)findViewById(R.id.progress_size);
        mTextName = (TextView)findViewById(R.id.file_name);
        mBar = (ProgressBar)findViewById(R.id.data_trans_progress);
        
        findViewById(R.id.sync_cancel_data_trans).setOnClickListener(this);

        TextView title = (TextView)findViewById(R.id.dialog_title);
        TextView hintView = (TextView)findViewById(R.id.sync_data_trans_finish_hint);
        hintView.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        // Any unknown type falls into the default branch grouped with TYPE_DOWNLOAD, so it gets
        // the download title.
        switch(mType){
        case TYPE_UPLOAD:
            title.setText(R.string.synchro_upload_dialog_title);
            break;
        case TYPE_DOWNLOAD:
        default:
            title.setText(R.string.synchro_download_dialog_title);
            break;
        case TYPE_DELETE:
            title.setText(R.string.synchro_delete_dialog_title);
            break;
        case TYPE_DUMP:
            title.setText(R.string.synchro_dump_dialog_title);
            break;
        }        

        // recover returns early if the views cannot be found yet, so it runs again here after
        // setContentView so the labels and reset progress are applied.
        recover();
    }
    
    public void finishTrans(List<TaskResult> results){
        // Once results are in, the back key can also close the dialog.
        setCancelable(true);

        PLog.v(TAG, "result count: "+results.size() + "results:"+results);

        ((Button)findViewById(R.id.sync_cancel_data_trans)).setText(R.string.close);
        TextView hintView = (TextView)findViewById(R.id.sync_data_trans_finish_hint);
        StringBuffer buffer = new StringBuffer();
        
        // Each result gets a leading newline that is stripped afterwards, so results A/ok and
        // B/fail give "A： ok\nB： fail". An empty list leaves the hint blank.
        for(TaskResult task : results){
            buffer.append("\n");
            buffer.append(task.getName());
            buffer.append("： ");
            buffer.append(task.getMsg());
        }
        String res = buffer.toString();
        // 去掉开头多余的换行
        if(results.size() > 0){
            res = res.substring(1);
        }
        hintView.setText(res);
        
        // The bar is forced to full whatever the last update value was.
        mBar.setProgress(100);
        mTextSize.setText("100%");
        
        // Upload and download keep the last file name shown in mTextName.
        if(mType == TYPE_DELETE)
        {
            mTextName.setText(R.string.synchro_delete_dialog_finish);
        }else if(mType == TYPE_DUMP){
            mTextName.setText(R.string.synchro_dump_dialog_finish);
        }
    }

    
    private void recover(){
        mProgress = 0;
        percent = "0%";
        mTotalCount = 1;

        TextView hintView = (TextView)findViewById(R.id.sync_data_trans_finish_hint);
        Button button = (Button)findViewById(R.id.sync_cancel_data_trans);
        // The null check keeps recover from reaching run and writing to views before they are
        // found.
        if(hintView == null || button == null) return;
        
        switch(mType){
        case TYPE_UPLOAD:
            hintView.setText(R.string.synchro_upload_dialog_hint);
            button.setText(R.string.synchro_upload_dialog_cancel);
            break;
        case TYPE_DOWNLOAD:
        default:
            button.setText(R.string.synchro_download_dialog_cancel);
            hintView.setText(R.string.synchro_download_dialog_hint);
            break;
        case TYPE_DELETE:
            hintView.setText(R.string.synchro_delete_dialog_hint);
            button.setText(R.string.synchro_delete_dialog_close);
            // Only delete and dump reset name, so upload and download keep any name from an
            // earlier start; text is not reset either.
            name = getContext().getString(R.string.synchro_delete_dialog_progress_hint);
            break;
        case TYPE_DUMP:
            hintView.setText(R.string.synchro_dump_dialog_hint);
            button.setText(R.string.synchro_dump_dialog_close);
            name = getContext().getString(R.string.synchro_dump_dialog_progress_hint);
            break;
        }
        
        run();
    }

    @Override
    public void run()
    {
        // This touches views, so it must run on the UI thread, for example by posting this object
        // to a handler.
        mTextName.setText(name);
        mTextCount.setText(text);
        mTextSize.setText(percent);
        mBar.setProgress(mProgress);
    }

    @Override
    public void onClick(View v)
    {
        // Both the cancel and close labels lead here; the dialog only dismisses itself.
        dismiss();
    }
    
    @Override
    public void show()
    {
        recover();
        super.show();
    }

    public void start(int sum,String name){
        // mTotalCount holds the total file count. For example, start(5, name) shows "(1/5)".
        mTotalCount = sum;
        mProgress = 0;
        this.name = name;
        // The counter always begins at 1 regardless of name.
        text = "(1/"+sum+")";
    }
    
    public void next(int nextIndex,String name){
        mProgress = 0;
        this.name = name;
        // nextIndex is shown as given and not checked against the total, so next(3, "b") after
        // start(5, ...) shows "(3/5)".
        text = "("+ nextIndex +"/" + mTotalCount + ")";
    }
    
    public void update(double progress){
        // progress is expected as a fraction; 0.456 becomes 45 after truncation and is shown as
        // "45%".
        mProgress = (int)(progress * 100);
        percent = mProgress + "%";
    }
}
