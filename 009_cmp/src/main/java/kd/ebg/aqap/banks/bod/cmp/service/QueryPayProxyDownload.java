/*
 * Supplies proxy download parameters: the fixed field name "downloadFile" and UTF-8 as the
 * charset.
 */
package kd.ebg.aqap.banks.bod.cmp.service;

import kd.ebg.aqap.business.proxy.AbstractProxyDownloadImpl;

public class QueryPayProxyDownload extends AbstractProxyDownloadImpl {

    @Override
    public String getDownloadFile() {
        return "downloadFile";
    }

    @Override
    public String getCharSetName() {
        return "UTF-8";
    }
}
