/*
 * Writes the current time in 24-hour HH:MM form, such as 09:05, into the title and asks the
 * activity to schedule the next update, so each run arranges the one after it.
 */
package com.tortevik.reader.booklib;

import java.util.Date;

/**
 * 时间更新线程描述
 */
final class TitleClockUpdater implements Runnable {

    private ReaderActivity activity;
    
    TitleClockUpdater(ReaderActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.titleTime.setText(String.format("%tR", new Date()));
        activity.scheduleTimeUpdate();
    }
}
