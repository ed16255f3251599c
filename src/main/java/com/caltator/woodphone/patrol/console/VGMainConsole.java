/*
 * Single shared text log: callers append timestamped lines to a capped string buffer, and flushOut
 * copies the buffer into the bound TextView and scrolls to the bottom. buildInstance must bind the
 * views before the first flush. The activity's timer calls flushOut on the UI thread, and a pair
 * of timestamps lets a flush skip redrawing when nothing was added since the last one.
 */
package com.caltator.woodphone.patrol.console;

import android.widget.ScrollView;
import android.widget.TextView;

import com.caltator.woodphone.patrol.util.VGUtils;

import java.util.Calendar;
import java.util.HashMap;

public class VGMainConsole {
    public enum CON_TYPE {
        CONFIG, BT;
    }

    private static HashMap<String, VGMainConsole> consoleMap = new HashMap<String, VGMainConsole>();
    private static VGMainConsole console = null;

    private TextView mTextStatus;
    /**
     * Cap in characters; once a new line would push the text past it, all older text is dropped.
     */
    private int maxSize = 5*1024;
    private String stringInConsole = "";
    private String nline = "> ";
    private ScrollView mScrollView;

    public static void buildInstance(TextView mTextStatus, ScrollView mScrollView ) {
        if (console == null) {
            console = new VGMainConsole();
        }
        console.mScrollView = mScrollView;
        console.mTextStatus = mTextStatus;
    }
    private VGMainConsole() {
    }

    public static VGMainConsole getInstance() {
        if (console == null) {
            console = new VGMainConsole();
        }
        return console;
    }
    private String getNL( ) {
        Long time = Calendar.getInstance().getTimeInMillis();
        return VGUtils.formateTimeDate(time) + nline;
    }

    private boolean isEmpty( ) {
        return stringInConsole.isEmpty();
    }

    public void clear() {
        stringInConsole = "";
        out(" console is cleared");
        System.gc();
    }

    /**
     * When false, out and flushOut only buffer, and nothing reaches the views.
     */
    private boolean isOut = true;
    public void addWithoutOut(String addingString) {
        String nl = getNL();

        synchronized (VGMainConsole.class) {

            // when the buffer would overflow, start it anew with the new line
            if ((stringInConsole.length() + addingString.length()) > maxSize) {
                // Example: 5000 chars held plus a 200-char line exceeds 5120, so the buffer
                // restarts as just the timestamp and that line.
                stringInConsole = nl + addingString;
            } else
                stringInConsole = stringInConsole + "\n" + nl + addingString;
            // Any add time that differs from lastFlushTime makes the next flushOut redraw; a line
            // added in the same millisecond as the last flush is counted one millisecond later.
            lastAddOutDataTime = Math.max(Calendar.getInstance().getTimeInMillis(), lastFlushTime + 1);
        }
    }

    public void out(String addingString) {
        addWithoutOut(addingString);
        if (!isOut)
        {
            return;
        }
        flushOut();
    }

    long lastFlushTime =0;
    long lastAddOutDataTime =0;
    public void flushOut() {

        if (!isOut)
        {
            return;
        }
        synchronized (VGMainConsole.class) {
            if (lastAddOutDataTime == lastFlushTime) {
                return ;
            }
            mTextStatus.setText(stringInConsole);
            // Posted so that it runs once the new text is laid out and the scroll reaches its last line.
            mScrollView.post(new Runnable() {
                public void run() {
                    mScrollView.smoothScrollTo(0, mTextStatus.getBottom());
                }
            });

            // Both are set to the same instant, so timer ticks with no new lines return early at
            // the check above.
            lastAddOutDataTime = lastFlushTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public void setIsOut(boolean isOut) {
        this.isOut = isOut;
    }
}
