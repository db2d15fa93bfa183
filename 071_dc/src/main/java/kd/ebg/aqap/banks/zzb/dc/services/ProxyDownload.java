/*
 * Supplies the proxy-mode download base class with a fixed download action name and the charset of
 * the current EB context.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;
import kd.ebg.egf.common.context.EBContext;

/**
 * Description: 代理模式下载
 */
public class ProxyDownload extends AbstractProxyDownloadImpl {

    @Override
    public String getDownloadFile() {
        return "downloadFile";
    }

    @Override
    public String getCharSetName() {
        return EBContext.getContext().getCharsetName();
    }
}
