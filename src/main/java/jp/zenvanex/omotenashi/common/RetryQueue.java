/*
 * Keeps a persistent FIFO of RetryData as one serialized LinkedList in a private app file. Every
 * enqueue and dequeue loads the whole list, changes it and writes it back, so the file is the only
 * copy and survives process restarts. The methods are synchronized, so one instance's loads and
 * saves do not interleave.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * 再送待ちのリクエストを保持するキュー。アプリのファイル領域に保存する。
 */
public class RetryQueue {

    /** 保存ファイル名. */
    private static final String FILE_NAME = "omotenashi_retry_queue";

    private static RetryQueue sInstance;

    private Context context;

    private RetryQueue(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RetryQueue getInstance(Context context) {
        // The instance is rebuilt whenever the caller's application context differs from the one
        // held, so the file is always opened through the current application context.
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new RetryQueue(context);
        }
        return sInstance;
    }

    /**
     * 末尾に追加する.
     * 
     * @param data 再送用データ
     */
    public synchronized void enqueue(RetryData data) {
        LinkedList<RetryData> queue = load();
        queue.add(data);
        save(queue);
    }

    /**
     * 先頭を取り出す.
     * 
     * @return 再送用データ、空なら null
     */
    public synchronized RetryData dequeue() {
        LinkedList<RetryData> queue = load();
        RetryData data = queue.poll();
        // The file is rewritten only when an element was removed; an empty queue leaves it
        // untouched.
        if (data != null) {
            save(queue);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private LinkedList<RetryData> load() {
        try {
            ObjectInputStream ois = new ObjectInputStream(context.openFileInput(FILE_NAME));
            try {
                return (LinkedList<RetryData>) ois.readObject();
            } finally {
                ois.close();
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            OmoteLog.w("omote_sdk", e.toString());
        }
        // A missing file means nothing is queued. Any other read error is logged and also yields
        // an empty list, which the next save writes over the old file.
        return new LinkedList<RetryData>();
    }

    private void save(LinkedList<RetryData> queue) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            oos.writeObject(queue);
            oos.close();
        } catch (Exception e) {
            OmoteLog.w("omote_sdk", e.toString());
        }
    }
}
