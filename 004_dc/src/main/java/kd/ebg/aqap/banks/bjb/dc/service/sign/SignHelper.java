/*
 * Signs an outbound message through the inherited doBiz. The static sign method stores the
 * payload's byte length as the running parameter "length", puts the payload on a new instance and
 * runs doBiz. pack returns that payload unchanged, and getHttpHeader reads "length" back as
 * Content-Length, so sign must run first. parse takes the text between <sign> and </sign> in a
 * response and URL-encodes it in GBK.
 */
package kd.ebg.aqap.banks.bjb.dc.service.sign;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.sign.AbstractSignImpl;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.commons.lang3.StringUtils;

public class SignHelper extends AbstractSignImpl {
	private static EBGLogger logger = EBGLogger.getInstance().getLogger(SignHelper.class);
	private String signDate;

	public String getSignDate() {
		return signDate;
	}

	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}

	public static String sign(String data) {
		String encoding = RequestContextUtils.getCharset();
		try {
			// The length counts bytes in the request charset, not characters, so in a two-byte
			// charset a two-character Chinese string counts as 4.
			int length = data.getBytes(encoding).length;
			RequestContextUtils.setRunningParam("length", Integer.toString(length));
		} catch (Exception e) {
			throw new EBServiceException(
					ResManager.loadKDString("报文字节长度取值异常。", "SignHelper_0", "ebg-aqap-banks-bjb-dc", new Object[0]));
		}

		SignHelper dcsignhelper = new SignHelper();
		dcsignhelper.setSignDate(data);
		return dcsignhelper.doBiz();
	}

	private static String getSignDate(String signData) {
		String sign;
		try {
			Preconditions.checkArgument(StringUtils.isNoneBlank(new CharSequence[]{signData}),
					ResManager.loadKDString("签名失败，签名内容为空。", "SignHelper_1", "ebg-aqap-banks-bjb-dc",
							new Object[0]));

			String startTag = "<sign>";
			String endTag = "</sign>";
			// Only the first <sign> and the first </sign> are used. If </sign> comes before the
			// end of the start tag, substring throws, and the generic catch rethrows that
			// exception.
			int start = signData.indexOf(startTag);
			int end = signData.indexOf(endTag);

			Preconditions.checkArgument((start >= 0) && (end >= 0),
					ResManager.loadKDString("签名失败，签名返回报文<sign>节点不存在或不完整。", "SignHelper_2", "ebg-aqap-banks-bjb-dc",
							new Object[0]));

			String data = signData.substring(start + startTag.length(), end);

			Preconditions.checkArgument(StringUtils.isNoneBlank(new CharSequence[]{data}),
					ResManager.loadKDString("签名失败，<sign>节点内容为空。", "SignHelper_3", "ebg-aqap-banks-bjb-dc",
							new Object[0]));
			// GBK URL-encoding turns characters such as "+" and "=" into %2B and %3D.
			sign = URLEncoder.encode(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析签名失败",
							"SignHelper_4", "ebg-aqap-banks-bjb-dc", new Object[0]), e);
		} catch (Exception e) {
			// Failed preconditions land here as IllegalArgumentException and keep their localized
			// message.
			throw EBExceiptionUtil.serviceException(e.getMessage(), e);
		}
		return sign;
	}

	public String pack() {
		return this.signDate;
	}

	public String parse(String responseStr) {
		return getSignDate(responseStr);
	}

	public String getConnectionURI() {
		return "";
	}

	public Map<String, String> getHttpHeader() {
		Map<String, String>headMap=Maps.newHashMapWithExpectedSize(16);
		headMap.put("User-Agent", "API");
		// This value is stored only by the static sign method.
		headMap.put("Content-Length", RequestContextUtils.getRunningParam("length"));
		headMap.put("Content-Type", "INFOSEC_SIGN/1.0");
		return headMap;
	}
}
