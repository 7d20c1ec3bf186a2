/*
 * Adapts an RxJava Subscriber to success, failure and finish callbacks, holding the last emitted
 * value until the stream completes. On completion the value is checked for the not-logged-in
 * return code before onSuccess runs; on error only onFailure runs. onFinish is called last on both
 * paths.
 */
package com.midero.novel.callback;

import com.midero.novel.bean.Base;
import com.midero.novel.manager.UserManager;
import com.midero.novel.utils.ToastUtils;

import rx.Subscriber;

public abstract class ResultSubscriber<T> extends Subscriber<T> {

    protected T result = null;

    @Override
    public abstract void onStart();

    @Override
    public void onNext(T ret) {
        // Only the last emitted value is kept; earlier ones are overwritten, and result stays null
        // if nothing is emitted.
        this.result = ret;
    }

    @Override
    public void onCompleted() {
        // A login-state exception or any exception thrown by onSuccess goes to onFailure, and
        // onFinish below still reports true with the stored result.
        try {
            checkLoginState(result);
            onSuccess(result);
        } catch (Exception e) {
            onFailure(e.getMessage());
            e.printStackTrace();
        }
        onFinish(true, result, null);
    }

    @Override
    public void onError(Throwable e) {
        // Exceptions thrown by onFailure are swallowed so that onFinish always runs.
        try {
            onFailure(e.getMessage());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        onFinish(false, null, e);
    }

    /**
     * 返回码为209且本地仍处于登录状态时，退出登录并提示重新登录
     *
     * @throws IllegalStateException 当前未登录时抛出
     */
    private void checkLoginState(T t) {
        if (!(t instanceof Base)) {
            return;
        }
        if (((Base) t).code == 209) {
            //当前未登录
            if (UserManager.INSTANCE.isLogin()) {
                UserManager.INSTANCE.logout();
                ToastUtils.show("请先登录");
                throw new IllegalStateException("当前未登录，请先登录");
            }
        }
    }

    public abstract void onSuccess(T t);

    public abstract void onFailure(String err);

    /**
     * 无论开始请求之后是否成功，都会有一个结束的回调
     * @param result 是否请求成功
     * @param t 返回值，请求出错时为空
     * @param throwable 若有错误，则返回给定的错误信息
     */
    public abstract void onFinish(boolean result, T t, Throwable throwable);
}
