/*
 * Runs on a background thread to deliver a LineTracker's queued conversion actions to the server.
 * It first blocks until the shared referrer latch is counted down or the referrer timeout passes.
 * It then works through the tracker's queue one head at a time with requestConversion, storing
 * each result with saveStatus. It reads and writes the tracker's fields directly (mReferrer,
 * mTasks, mRetryCount, isCancelled, mEnd), so startTracker must have set the tracker up first.
 */
package jp.quatenex.line.freecoins.sdk;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The Thread that send a conversion request to Line Free Coins server.
 */

class ConversionTask implements Runnable{
    final LineTracker lineTracker;
    
    ConversionTask(LineTracker lineTracker) {
    	this.lineTracker = lineTracker;
    }
    public void run() {
        CLog.d("ConversionTask referrer:" + lineTracker.mReferrer);
        synchronized(this) {
            try {
                // default referrer timeout: 120sec
                lineTracker.mReferrerLatch.await(lineTracker.getMetaInt("Line.ReferrerTimeout",120000), TimeUnit.MILLISECONDS);
                // mEnd marks when the wait ended, by countDown or by timeout; requestConversion
                // sends mEnd minus the construction time as reftime.
                lineTracker.mEnd  = System.currentTimeMillis();
            } catch (InterruptedException e) {
                CLog.d("interrupted");
                if(lineTracker.isDebug){
                    e.printStackTrace();
                }
                return;
            }
        }
         
        CLog.d("referrerLatch size end");
        try{
            // The head is only peeked, so a failed action stays first and is tried again; it
            // leaves the queue only through poll below.
            while (!lineTracker.isCancelled && lineTracker.mTasks.size()>0) {
                String action = (String) lineTracker.mTasks.peek();
                 
                // A timed-out wait leaves mReferrer null; storing "no_referrer" makes the next
                // startTracker cancel at once, and the action is saved as -1.
                if (lineTracker.mReferrer == null || lineTracker.mReferrer.equals("no_referrer")) {
                    CLog.ld("Event not sent. No valid referrer received within " + TimeUnit.MILLISECONDS.toSeconds(lineTracker.getMetaInt("Line.ReferrerTimeout",120000)) + " seconds.");
                    lineTracker.isCancelled = true;
                    lineTracker.setReferrer("no_referrer", lineTracker.mContext);
                    lineTracker.saveStatus(action, -1);
                    return;
                }
                
                CLog.ld("Sending event. action code=" + action);
                CLog.d("ConversionTask is called action="+action);
                Map refResult = lineTracker.requestConversion(action);
                // A null result (non-200 reply or caught exception) keeps RETRY; a missing or
                // non-numeric status under this action throws NumberFormatException, which the
                // outer catch turns into the end of the task.
                int status = LineTracker.RETRY;
                if(refResult != null){
                    status = Integer.parseInt((String) refResult.get(action));
                   
                }
                String logMsg = null;
                if(status == LineTracker.DONE){
                	logMsg = "Event sent successfully: " + "action code=" + action + ", status code=" + status + ", referrer=" + lineTracker.mReferrer;
                }
                else {
                    logMsg = "Failed to send event: " + "action code=" + action + ", status code=" + status + ", referrer=" + lineTracker.mReferrer;
                }
                CLog.ld(logMsg);
                // save the status of action to preferences
                lineTracker.saveStatus(action, status);
                
                // default max retry: 20 times
                CLog.d("retry count:" + lineTracker.mRetryCount + ", max retry:" + lineTracker.getMetaInt("Line.RetryNum", 20));
                // mRetryCount is shared by all actions and not reset on poll. With the default 20,
                // an action is tried 21 times, sleeping 1, 2 … 20 s (210 s in all) before it is
                // dropped. Its saved RETRY lets getUndoneTasks requeue it later.
                if(lineTracker.mRetryCount >= lineTracker.getMetaInt("Line.RetryNum", 20) || status != LineTracker.RETRY){
                    lineTracker.mTasks.poll();
                }else{
                    // incliment retry count
                    lineTracker.mRetryCount++;
                    try {
                        int time = 1000 * lineTracker.mRetryCount;
                        Thread.sleep(time);
                    } catch (InterruptedException e) {
                        if(lineTracker.isDebug){
                            e.printStackTrace();
                        }
                        // Ends like an interrupted referrer wait: the action stays saved as RETRY.
                        return;
                    }
                }
            }
        }catch(RuntimeException e){
            if(lineTracker.isDebug){
                e.printStackTrace();
                throw e;
            }
        }
    }
}
