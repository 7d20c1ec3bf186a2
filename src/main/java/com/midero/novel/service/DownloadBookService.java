/*
 * Downloads book archives one at a time and unpacks each into its book's directory. start records
 * the book in the cache stores and starts the service with the book's id and URL. onStartCommand
 * and EventBus posts both feed addToDownloadQueue, which rejects duplicates and starts the head of
 * the static queue when nothing is running. startDownload runs downloadBook on the io scheduler
 * and handles the result on the main thread. There the entry is removed, the flag is cleared and
 * an empty queue event is posted to start the next book. Progress and results reach listeners as
 * DownloadMessage events.
 */
package com.midero.novel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.support.BookCacheRecord;
import com.midero.novel.bean.support.DownloadMessage;
import com.midero.novel.bean.support.DownloadQueue;
import com.midero.novel.cache.BookCacheRecordManager;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.callback.EmptyResultSubscriber;
import com.midero.novel.utils.FileUtils;
import com.midero.novel.utils.LogUtils;
import com.midero.novel.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DownloadBookService extends Service {
    private static final String TAG = "DownloadBookService";
    private static final String EXTRA_BOOK_ID = "BOOK_ID";
    private static final String EXTRA_DOWNLOAD_URL = "DOWNLOAD_URL";
    /**
     * Shared static FIFO queue. While downloading is true, the entry at index 0 is the one being
     * downloaded, and it stays in the list until its download finishes.
     */
    public static List<DownloadQueue> downloadQueue = new ArrayList<>();
    /**
     * Prevents a second download from starting. It is set just before startDownload and cleared
     * only in onFinish.
     */
    public boolean downloading = false;

    public static void start(Context context, Books.Book book,String url){
       try {
           // A null book starts nothing and saves nothing.
           if(null == book){
               return;
           }
           Intent intent = new Intent(context,DownloadBookService.class);
           intent.putExtra(EXTRA_BOOK_ID,book.book_id);
           intent.putExtra(EXTRA_DOWNLOAD_URL,url);
           // The catch swallows any exception from starting the service, so the cache record and
           // the download store entry below are still written.
           context.startService(intent);
       } catch (Exception e) {
       }
        //保存书籍信息
        BookCacheRecordManager.INSTANCE.saveOrInsert(new BookCacheRecord(book.book_id,0, book.book_name, book.author, book.cover, book.intro, book.cate_name, book.status, "0B"));
        //记录书籍状态
        BookDownloadStore.INSTANCE.add(book);
    }

    /**
     * 书籍是否已在下载队列中
     */
    public static boolean isInDownloadQueue(Integer bookId){
        for (DownloadQueue queue : downloadQueue) {
            // Checks every queued entry, including the one currently downloading.
            if (queue.bookId == bookId.intValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent adds nothing. Ids of 0 or below are also ignored later by
        // addToDownloadQueue.
        if(null != intent) {
            int bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
            String downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
            addToDownloadQueue(new DownloadQueue(bookId, downloadUrl));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public static void postQueueEvent(DownloadQueue event){
        EventBus.getDefault().post(event);
    }

    private void postMessage(DownloadMessage message) {
        EventBus.getDefault().post(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void addToDownloadQueue(DownloadQueue event){
        if(event != null && event.bookId >0){
            boolean found = false;
            for(int i=0;i<downloadQueue.size();i++){
                // A second request for a book already in the queue is rejected with a toast before
                // the start check runs.
                if(downloadQueue.get(i).bookId == event.bookId){
                    found = true;
                    break;
                }
            }
            if(found){
                ToastUtils.show("当前缓存任务已存在,等待下载中");
                return;
            }
            postMessage(new DownloadMessage(event.bookId,"等待下载",false));
            downloadQueue.add(event);
            ToastUtils.show("成功加入缓存队列");
        }

        // Always starts the queue head, so books download in the order they were added.
        if(downloadQueue.size()>0 && !downloading){
            downloading = true;
            startDownload(downloadQueue.get(0));
        }
    }
    /**
     * 开启下载任务
     */
    public synchronized void startDownload(final DownloadQueue event) {
        if (null == event) {
            return;
        }
        postMessage(new DownloadMessage(event.bookId,"开始下载", false));
        // The first observeOn(io) moves the map, and with it the blocking download and unzip, off
        // the main thread. The second observeOn brings the callbacks back to the main thread for
        // toasts and queue updates.
        Observable.just(event).observeOn(Schedulers.io())
                .map(new Func1<DownloadQueue, Boolean>() {
                    @Override
                    public Boolean call(DownloadQueue downloadQueue) {
                        return downloadBook(downloadQueue);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EmptyResultSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        if (success){
                            ToastUtils.show("缓存完成");
                            postMessage(new DownloadMessage(event.bookId,"缓存完成", true));
                        }else{
                            ToastUtils.show("下载失败,请重试");
                            postMessage(new DownloadMessage(event.bookId,"下载失败,请重试", true));
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show("下载失败,请重试");
                        postMessage(new DownloadMessage(event.bookId,"下载失败,请重试", true));
                    }

                    @Override
                    public void onFinish(boolean success, Boolean result, Throwable throwable) {
                        // Removing the finished entry before posting the empty event lets
                        // addToDownloadQueue pick the next book at index 0.
                        event.isFinish = true;
                        downloadQueue.remove(event);
                        downloading = false;
                        DownloadBookService.postQueueEvent(new DownloadQueue());
                    }
                });
    }
    /**
     * 下载书籍
     */
    boolean downloadBook(DownloadQueue event){
        if (null == event){
            return false;
        }
        String url = event.url;
        // Exceptions while fetching the body happen before the try, so they propagate out of the
        // map call instead of reaching cancelDownload.
        ResponseBody responseBody = NovelApi.getInstance().downloadFile(url);
        File dest = FileUtils.getBookZipFile(event.bookId);
        // Used for the percentage. A value of 0 makes the division below throw, and the catch
        // turns that into a cancelled download.
        long lengthOfFile = responseBody.contentLength();
        long total = 0;
        byte[] data = new byte[4096];
        try (InputStream inputStream = responseBody.byteStream();
             OutputStream output = new FileOutputStream(dest)) {
            int count;
            while ((count = inputStream.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                // For example, with 8192 bytes declared, the first 4096-byte read gives 50 and the
                // second gives 100. Readings above 100, which occur when more bytes arrive than
                // were declared, are not posted.
                int percent = (int) (total * 100 / lengthOfFile);
                if (percent <= 100) {
                    postMessage(new DownloadMessage(event.bookId,"下载进度："+percent+"%", false));
                }
            }
            output.flush();
            // Progress messages are posted from the io thread, and EventBus delivers them
            // according to each subscriber's thread mode.
            postMessage(new DownloadMessage(event.bookId,"开始解压...", false));
            //解压下载的文件
            FileUtils.unzip(dest.getAbsolutePath(), FileUtils.getBookDir(event.bookId).getAbsolutePath());
            // The zip is deleted only after a successful unzip. If unzipping throws, the file
            // stays at its zip path.
            dest.delete();
            postMessage(new DownloadMessage(event.bookId,"解压完成", false));
            return  true;
        }catch (Exception e){
            LogUtils.e(TAG, e.toString());
            // Marks the entry cancelled and posts a network error message before false is
            // returned.
            cancelDownload(event);
            return false;
        }
    }

    void cancelDownload(DownloadQueue event){
       if(event==null){
           return;
       }
        // The flag is set on the queue entry itself, and removing the entry from the queue is left
        // to onFinish.
        event.isCancel = true;
        postMessage(new DownloadMessage(event.bookId,"网络异常，取消下载", true));
    }
}
