/*
 * Forwards MyListener's send and cancel callbacks to two native methods, each call passing the
 * long handle held in mDelegate, which the constructor sets and setmDelegate can replace.
 */
package jp.co.ixdera.millionsaga;

public class MyNativeListener implements MyListener {

    private static final String TAG = MyNativeListener.class.getSimpleName();

    private long mDelegate;

    public long getmDelegate() {
        return mDelegate;
    }

    public void setmDelegate(long mDelegate) {
        this.mDelegate = mDelegate;
    }


    public MyNativeListener(long plugin) {
        mDelegate = plugin;
    }

    private native void pressedSend(long delegate, String text);
    private native void pressedCancel(long delegate);

    @Override
    public void onMailCancel() {
        pressedCancel(mDelegate);

    }

    @Override
    public void onMailSend(String text) {
        pressedSend(mDelegate, text);

    }

}
