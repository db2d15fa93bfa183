/*
 * Upload proxy on AbstractProxyUploadImpl with the transaction name "uploadFile" and the GBK
 * charset. The transaction name is static and shared, while fileContent is a mutable field held by
 * each instance.
 */
package kd.ebg.aqap.banks.ksrcb.dc.utils;

import kd.ebg.aqap.business.proxy.AbstractProxyUploadImpl;

public class UploadFrontProxy extends AbstractProxyUploadImpl {

	private static String uploadFile = "uploadFile";

	private String fileContent;

	public String getUploadFile() {
		return uploadFile;
	}

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	@Override
	public String getCharSetName() {
		return "GBK";
	}
}
