/*
 * Runs the factory content checks on the demo partition in a fixed order and returns the outcome
 * of the last one. checkContent starts FactoryUtils, runs the ADF and mount tests, rebuilds the
 * shared MyModelData1 model, and then runs the content and access tests and the HTML and video
 * tests, the last two taking the model. Each test that returns 0 adds one to
 * FactoryUtils.mResultFailedCount. Every step is timed for debug logging, and the demo content can
 * optionally be saved at the end.
 */
package com.teltario.livedemoservice.tool;

import android.content.Context;

import com.teltario.livedemoservice.tool.data.MyModelData1;

public class ContentUtils {
    /**
     * This is Const.LOG_TAG_PREFIX plus "ContentUtils" written out in full, so changing the prefix
     * in Const leaves this tag unchanged.
     */
    private static final String LOG_TAG = "LiveDemoSrv3:ContentUtils";
    
    /**
     * Kept across calls so the previous model can be cleared before a new one replaces it.
     */
    private static MyModelData1 modelData;
    
    /**
     * Returns only testAPDVideo's result; failures of the earlier tests show up solely as
     * increments of FactoryUtils.mResultFailedCount. For example, if the ADF test returns 0 and
     * the video test returns a nonzero value, the method returns that value while the counter has
     * risen by one.
     */
    public static int checkContent(Context context,boolean isSave) {
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent) isSave = ["+isSave+"]");
        
        // Runs on every call, before any test updates mResultFailedCount.
        FactoryUtils.init();
        
        long startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-ADF) FactoryUtils.testADF();");
        
        if(FactoryUtils.testADF() == 0){
            FactoryUtils.mResultFailedCount++;
        }
        long endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-ADF) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_mount) FactoryUtils.testMountAPD();");
        
        if(FactoryUtils.testAPDMount() == 0){
            FactoryUtils.mResultFailedCount++;
        }
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_mount) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-MyModelData1) MyModelData1.getInstance();");
        
        // Skipped on the first call, when modelData is still null; otherwise the old model is
        // cleared before getInstance replaces it.
        if (modelData != null) {
            modelData.clear();
        }
        
        // Built before the HTML and video tests, because both take this model as an argument.
        modelData = MyModelData1.getInstance(context,true);
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-MyModelData1) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_content) FactoryUtils.testAPDContent();");
        
        if(FactoryUtils.testAPDContent() == 0){
            FactoryUtils.mResultFailedCount++;
        }
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_content) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_access) FactoryUtils.testPermissionAPD();");
        
        if(FactoryUtils.testAPDAccess() == 0){
            FactoryUtils.mResultFailedCount++;
        }
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_access) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_html) FactoryUtils.testHtml(modelData.mFactoryFeaturesMap);");
        
        if(FactoryUtils.testAPDHtml(modelData) == 0){
            FactoryUtils.mResultFailedCount++;
        }
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_html) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        startTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_video) FactoryUtils.testAPDVideo(modelData);");
        
        int result = FactoryUtils.testAPDVideo(modelData);
        
        if(result == 0){
            FactoryUtils.mResultFailedCount++;
        }
        endTime = System.currentTimeMillis();
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-APD_video) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        
        // Saving runs however many tests failed, and the return value of saveDemoContent is not
        // used.
        if(isSave) {
            startTime = System.currentTimeMillis();
            
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-save) FactoryUtils.saveDemoContent();");
            
            FactoryUtils.saveDemoContent();
            endTime = System.currentTimeMillis();
            
            if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent-save) time-Start:["+startTime+"],End:["+endTime+"]-Total:["+(endTime-startTime)+"]ms.");
        }
        
        if (ZLogger.isDebug) ZLogger.d(LOG_TAG,"(checkContent) result : ["+result+"]");
        
        return result;
    }
}
