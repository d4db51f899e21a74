/*
 * Completion callback for one picture download started by MRAIDBridge.downloadImage. On failure
 * and on success alike, it only removes itself from the bridge's listener list, which kept it
 * referenced while the download ran.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.internal.mraidtools.DownloadImageHandler.DownloadImageHandlerListener;

class DownloadListener implements DownloadImageHandlerListener
{
    final MRAIDBridge bridge;
    
    DownloadListener(MRAIDBridge bridge) {
        super();
        
        this.bridge = bridge;
    }
    
    @Override
    public void onFail(String message) {
        bridge.removeDownloadListener(this); 
    }

    @Override
    public void onCompleted(String path) {
        bridge.removeDownloadListener(this);
    }

}
