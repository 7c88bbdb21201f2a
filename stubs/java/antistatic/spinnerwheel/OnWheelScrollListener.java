/*
 * Stand-in for android-spinnerwheel's OnWheelScrollListener (antistatic.spinnerwheel): told when the wheel starts
 * moving and when it has come to rest on an item. Written from this app's calls only.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
